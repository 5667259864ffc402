/*
 * Translates the console's user-visible texts. The keys are the English texts themselves, so a
 * text that has no translation, or any text while no language is set, is shown as it is.
 * setLanguage loads the resource i18n_LANG.properties beside this class.
 */
package app.remoteconsole;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class I18n
{
    private static Properties texts = new Properties();

    /** Returns the translation of the English text key, or the key when there is none. */
    public static String translate(String key)
    {
        return texts.getProperty(key, key);
    }

    /** Selects the language by its ISO code, such as "de"; an unknown one keeps English. */
    public static void setLanguage(String lang)
    {
        Properties p = new Properties();
        try
        {
            InputStream in = I18n.class.getResourceAsStream("i18n_" + lang + ".properties");
            if (in != null)
            {
                p.load(new InputStreamReader(in, "UTF-8"));
                in.close();
            }
        }
        catch (Exception e)
        {
            System.out.println("I18n: " + e);
        }
        texts = p;
    }
}
