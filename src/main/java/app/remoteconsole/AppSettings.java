/*
 * Tells what the running Java runtime offers: which SSL stacks exist and whether drive
 * redirection can work. Each answer comes from whether a class that the feature needs can be
 * loaded.
 */
package app.remoteconsole;

public class AppSettings
{
    private static AppSettings instance;

    public static synchronized AppSettings getInstance()
    {
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    public boolean hasJsse15()
    {
        return hasClass("javax.net.ssl.SSLEngine");
    }

    public boolean hasJsse14()
    {
        return hasClass("javax.net.ssl.SSLSocketFactory");
    }

    public boolean hasJsse10()
    {
        return hasClass("com.sun.net.ssl.SSLContext");
    }

    public boolean hasNsSsl()
    {
        return hasClass("netscape.security.PrivilegeManager");
    }

    public boolean supportsDriveRedirection()
    {
        return hasClass("java.nio.channels.FileChannel");
    }

    private static boolean hasClass(String name)
    {
        try
        {
            Class.forName(name);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
