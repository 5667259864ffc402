/*
 * Base for pluggable SSL stacks. create loads an implementation class by name from the stack label
 * that Connector chooses, hands it the log and prefix, and returns null on any load failure.
 * Subclasses implement connect and leave a status text, which Connector copies into lastError.
 */
package app.remoteconsole;

import java.io.PrintStream;
import java.net.Socket;

abstract class SslConnector
{
    protected PrintStream log;
    public String status;
    public String logPrefix;

    /**
     * Returns actual instance of SSL connector class.
     */
    public static SslConnector create(String stack, PrintStream log,
                                      String logPrefix)
    {
        SslConnector c = null;
        try {
            c = (SslConnector) Class.forName("app.remoteconsole." + stack +
                    "_SSLConnector").newInstance();
            c.log = log;
            c.logPrefix = logPrefix;
        } catch (Throwable t) {
            log.println(logPrefix + ": " +"getSSLConnector: " + t);
        }
        return c;
    }

    public abstract Socket connect(String host, int port);
};
