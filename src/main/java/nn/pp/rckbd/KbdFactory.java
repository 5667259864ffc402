/*
 * Hands out key translators: the Japanese one for a Japanese locale, the US one otherwise. A
 * single shared instance; the caller stores its code base here.
 */
package nn.pp.rckbd;

import java.net.URL;
import java.util.Locale;

public class KbdFactory
{
    /** Code base of the applet, set by the caller; only stored. */
    public static URL applet_codebase;

    private static final KbdFactory instance = new KbdFactory();

    public static KbdFactory getInstance()
    {
        return instance;
    }

    /**
     * Gives a new translator for the locale: KeyTranslator_ja when its language is "ja", else
     * KeyTranslator. The layout name does not change the choice.
     */
    public KeyTranslator getKeyTranslator(String layoutName, Locale locale)
    {
        if (locale != null && "ja".equals(locale.getLanguage()))
        {
            return new KeyTranslator_ja(locale);
        }
        return new KeyTranslator(locale);
    }
}
