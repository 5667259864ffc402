/*
 * Opens the socket a remote console session runs over, by one of three routes: a plain TCP
 * connection, a tunnel through a proxy via ProxySocket, or an SSL connection made by an
 * SslConnector chosen from the SSL stacks that AppSettings reports. Each route logs its attempt
 * and its outcome. On failure it returns null instead of throwing. On success it records the route
 * taken in tunneled and connectionType. lastError keeps the latest failure text for callers to
 * show, and writeMd5Digest with toHex builds a hex MD5 response over a challenge and
 * config.sessionId.
 */
package app.remoteconsole;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

public class Connector
{
    /**
     * Supplies the sessionId that writeMd5Digest hashes, so sessionId must be set before that
     * method runs.
     */
    public ConsoleConfig   config;

    boolean tunneled = false;       // true for tunneled and SSL connections
    String  connectionType = "";    // connector will set this to the translated
                                // "Norm", "tunneld SSL" or "SSL"
    protected String lastError= "";
    /**
     * Receives every progress and failure line, each one starting with logPrefix and a colon
     * before the translated message.
     */
    PrintStream log;
    private String logPrefix = null;

    public Connector(ConsoleConfig config, PrintStream log, String logPrefix) {
        this.config = config;
        this.log = log;
        this.logPrefix = logPrefix;
    }


    /**
     * Tries to establish a connection with the specified host and port.
     *
     * @param host the host to connect.
     * @param port the port used by the host.
     *
     * @return a connection to the server or null if none could be established.
     */
    public Socket connect(String host, int port)
    {
        // Stays null if the Socket constructor throws, which is how a failure reaches the caller.
        Socket s = null;
        String hostport = ""+host+':'+port;
        log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("trying connection to {0}"), hostport));
        try
        {
            s = new Socket(host, port);
            log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("connected successfully to {0}"), hostport));
            // Reached only after the socket opened, so a failed attempt leaves tunneled and
            // connectionType as an earlier call set them.
            tunneled = false;
            connectionType = I18n.translate("Norm");
        }
        catch(Exception e)
        {
            // Any exception, such as an unknown host or a refused connection, is logged and
            // swallowed, and the caller sees only null.
            log.println(logPrefix + ": "+I18n.translate("connect:")+" " + e);
            log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("connection FAILED to {0}"), hostport));
            // Keeps the exception's message for the caller; it is null for exceptions created
            // without a message.
            lastError = e.getMessage();
        }
        return s;
    }


    /**
     * If no direct connection to the host/port combo could be established
     * this may try it via a configured proxy.
     *
     * @param proxyHost the host name of the proxy server.
     * @param proxyPort the port of the proxy server.
     * @param targetHost the actual hostname for a connection
     * @param targetPort the actual port for a connection
     *
     * @return a connection to the server or null if none could be established.
     */
    public Socket connectTunnel(String proxyHost, int proxyPort,
                                String targetHost, int targetPort)
    {
        ProxySocket s = null;
        String hostport = ""+targetHost+':'+targetPort;
        String proxyport = ""+proxyHost+':'+proxyPort;
        log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("trying to TUNNEL over proxy {0} to {1}"), proxyport, hostport));
        try
        {
            // ProxySocket does its proxy work in the constructor, so any exception it throws lands
            // in the catch below with s still null.
            s = new ProxySocket(proxyHost, proxyPort, targetHost, targetPort);
            log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("tunneled successfully to {0}"), hostport));
            tunneled = true;
            connectionType = I18n.translate("tunneld SSL");
        }
        catch (Exception e)
        {
            log.println(logPrefix + ": "+I18n.translate("TUNNEL connect:")+" " + e);
            log.println(logPrefix + ": "
                + MessageFormat.format(I18n.translate("TUNNEL connection FAILED to {0}"), hostport));
            // Like connect, keeps the exception's message for the caller.
            lastError = e.getMessage();
        }
        return s;
    }

    /**
     * Tries to establish a secure connection to the specified host and port.
     *
     * @param host the host to connect.
     * @param port the port used by the host.
     *
     * @return a secure connection to the server or null if none could be
     *         established.
     */
    public Socket connectSsl(String host, int port)
    {
        SslConnector sc = null;

        // our connector factory:
        String stack = null;
        // Picks one SSL stack in a fixed order: JSSE15, then JSSE14, then JSSE10, then NS. The
        // first flag AppSettings reports as true wins, so a runtime that has both 1.5 and 1.4 uses
        // "JSSE15".
        AppSettings as = AppSettings.getInstance();
        if(as.hasJsse15())
            stack = "JSSE15";
        else if(as.hasJsse14())
            stack = "JSSE14";
        else if(as.hasJsse10())
            stack = "JSSE10";
        else if(as.hasNsSsl())
            stack = "NS";
        if(stack != null)
            sc = SslConnector.create(stack, log, logPrefix);
        // Reached both when no stack was found and when create could not load the chosen class;
        // either way the caller gets null, and lastError holds the reason.
        if(null == sc) {
            lastError = I18n.translate("no SSL implementation available");
            log.println(logPrefix + ": "+I18n.translate("SSL: WARNING:")+" " + lastError);
            return null;
        }
        // Set before the connect attempt, so these fields read as SSL even when sc.connect returns
        // null.
        tunneled = true;
        connectionType = I18n.translate("SSL");
        Socket s = sc.connect(host, port);
        // Copies whatever status text the SSL connector left after its attempt, on success as well
        // as on failure.
        lastError = sc.status;
        return s;
    }


    /**
     * Turns bytes into uppercase hex, two characters per byte, so a 16-byte MD5 digest becomes 32
     * characters.
     */
    protected String toHex(byte[] in)
    {
        String out = "";
        for(int i=0; i< in.length; ++i)
        {
            // Masking turns the signed byte into 0..255. For example, byte -1 becomes 255 and
            // prints as "FF" rather than a sign-extended value.
            int value = in[i] & 0xFF;
            // Values 0..15 give only one hex digit, so a leading zero is added: byte 10 becomes
            // "0A".
            if(value <= 15)
                out += "0";
            out += Integer.toHexString(value).toUpperCase();
        }
        return out;
    }


    // writes md5 digest of challenge and session id
    protected void writeMd5Digest(byte[] challenge, byte[] buf,
                int offset) throws IOException
    {
        MessageDigest md5;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            // A missing MD5 provider is reported as an IOException, so callers handle it with
            // their other I/O failures.
            throw new IOException("Could not find MD5 algorithm.");
        }

        // make digest over provided challenge and then the session id
        md5.update(challenge); // challenge

        // The session id is hashed after the challenge, and swapping the order gives a different
        // digest. In ISO-8859-1 each char is one byte, so its char length equals its byte count.
        md5.update(config.sessionId.getBytes("ISO-8859-1"),0,config.sessionId.length());

        String out = toHex(md5.digest());

        // write it
        byte[] hex = out.getBytes("ISO-8859-1");
        // Copies the 32 ASCII hex bytes into buf starting at offset, so buf needs at least
        // offset + 32 bytes or arraycopy throws.
        System.arraycopy(hex, 0, buf, offset, out.length());
    }
}
