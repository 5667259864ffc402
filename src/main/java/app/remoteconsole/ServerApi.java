package app.remoteconsole;

/** Access to the console's configuration parameters. */
public interface ServerApi
{
    /** Returns server configuration parameter. */
    public String getParameter2(String key, boolean required) throws Exception;

    /** Returns server configuration parameters. */
    public String[] getParameterValues(String key) throws Exception;

    /** Reports error. */
    public void reportError(String msg) throws Exception;

    /** Returns default host. */
    public String getDefaultHost() throws Exception;
}
