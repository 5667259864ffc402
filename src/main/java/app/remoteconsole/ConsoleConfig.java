/*
 * The connection settings of one console session, filled by AppletPanel.loadConfig from the
 * parameters and read by the connection, the session and the frame. serverName is set by the
 * session from the name the device announces.
 */
package app.remoteconsole;

import java.util.Date;

public class ConsoleConfig
{
    public int port = 5900;
    public int sslPort = 443;
    public String sessionId;
    public String username;
    public String password;
    public String host;
    /** "ipv4", "ipv6" or "no". */
    public String norboxMode;
    public String norboxIpv4Target;
    public String norboxIpv6Target;
    /** The host the connection is made to. */
    public String realHost;
    public String proxyHost;
    public int proxyPort;
    public boolean useProxy;
    public boolean forceSsl;
    /** False for SSL "try": a failed SSL connection falls back to a plain one. */
    public boolean strictSsl = true;
    public EncodingSettings encoding;
    public boolean driveRedirection;
    public boolean forensicConsole;
    public boolean forensicNoKeyboard;
    public boolean forensicFilterKeyboard;
    public int driveCount;
    public String protocolVersion;
    public int portId;
    public boolean monitorMode;
    public int replaySession;
    public Date replayStart;
    public Date replayEnd;
    public int replayCim;
    /** The device's name, as announced after login. */
    public String serverName;
}
