/*
 * The connection to the KVM device. open picks the socket through Connector's routes as the
 * config asks (SSL only, SSL then plain, or plain, then the proxy tunnel when those failed);
 * checkVersion and login do the handshake; the write methods send one client message each, all
 * big-endian, through the counting output stream, and flush it at once. Strings travel as a
 * 16-bit length and UTF-8 bytes. Writes before open, or after close, fail with an IOException.
 */
package app.remoteconsole;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public class ConsoleConnection extends Connector
{
    /** The protocol version a device announces when PROTOCOL_VERSION names no other. */
    static final String DEFAULT_VERSION = "001.000";

    static final int MSG_KEY = 1;
    static final int MSG_POINTER = 2;
    static final int MSG_MOUSE_SYNC = 3;
    static final int MSG_CHAT = 4;
    static final int MSG_PAIR = 5;
    static final int MSG_FULL_UPDATE = 6;

    String remoteHost;
    Socket socket;
    /** The counting streams feed the statistics; in reads through a buffer over is. */
    CountingInputStream is;
    CountingOutputStream os;
    DataInputStream in;

    public ConsoleConnection(ConsoleConfig config, PrintStream log)
    {
        super(config, log, "Console");
        remoteHost = config.realHost;
    }

    /**
     * Opens the socket; false when no route worked, with the reason in lastError.
     */
    boolean open() throws IOException
    {
        Socket s;
        if (config.forceSsl)
            s = connectSsl(remoteHost, config.sslPort);
        else if (!config.strictSsl)
        {
            s = connectSsl(remoteHost, config.sslPort);
            if (s == null)
                s = connect(remoteHost, config.port);
        }
        else
            s = connect(remoteHost, config.port);
        if (s == null && config.useProxy)
            s = connectTunnel(config.proxyHost, config.proxyPort, remoteHost, config.port);
        if (s == null)
            return false;
        socket = s;
        is = new CountingInputStream(s.getInputStream());
        in = new DataInputStream(new BufferedInputStream(is));
        os = new CountingOutputStream(new BufferedOutputStream(s.getOutputStream()));
        return true;
    }

    /**
     * Reads the device's version line; returns null when it is the expected one, else the line.
     */
    String checkVersion() throws IOException
    {
        String want = "RCP " + (config.protocolVersion != null ? config.protocolVersion
            : DEFAULT_VERSION) + "\n";
        byte[] b = new byte[12];
        in.readFully(b);
        String got = new String(b, "ISO-8859-1");
        return got.equals(want) ? null : got.trim();
    }

    /**
     * Answers the device's challenge with the session id digest, or else with user and
     * password. Returns null when the device accepts, else its reason.
     */
    String login() throws IOException
    {
        byte[] challenge = new byte[16];
        in.readFully(challenge);
        if (config.sessionId != null)
        {
            byte[] digest = new byte[32];
            writeMd5Digest(challenge, digest, 0);
            os.write(1);
            os.write(digest);
        }
        else
        {
            os.write(2);
            writeStr(config.username);
            writeStr(config.password);
        }
        flushPending();
        return in.readUnsignedByte() == 0 ? null : readString();
    }

    String readString() throws IOException
    {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    private void writeStr(String s) throws IOException
    {
        byte[] b = s.getBytes("UTF-8");
        os.writeWord(b.length);
        os.write(b);
    }

    /** Starts a message; fails while no socket is open. */
    private void begin(int type) throws IOException
    {
        if (os == null)
            throw new IOException(I18n.translate("not connected"));
        os.write(type);
    }

    synchronized void writeKeyWithFlags(byte key, short flags) throws IOException
    {
        begin(MSG_KEY);
        os.write(key & 0xff);
        os.writeWord(flags);
        flushPending();
    }

    /**
     * Sends the pointer: x and y count only when valid is true; wheel is the signed wheel
     * rotation; buttons the mask of the buttons held.
     */
    public synchronized void writePointerEvent(boolean valid, int x, int y, int wheel,
        int buttons) throws IOException
    {
        begin(MSG_POINTER);
        os.write(valid ? 1 : 0);
        os.writeWord(x);
        os.writeWord(y);
        os.write(wheel & 0xff);
        os.write(buttons);
        flushPending();
    }

    public synchronized void writeMouseSyncEvent(byte type) throws IOException
    {
        begin(MSG_MOUSE_SYNC);
        os.write(type);
        flushPending();
    }

    /** Sends a chat line. */
    synchronized void writeString(String s) throws IOException
    {
        begin(MSG_CHAT);
        writeStr(s);
        flushPending();
    }

    synchronized void sendPair(String key, String val) throws IOException
    {
        begin(MSG_PAIR);
        writeStr(key);
        writeStr(val);
        flushPending();
    }

    synchronized void requestFullUpdate() throws IOException
    {
        begin(MSG_FULL_UPDATE);
        flushPending();
    }

    /** Sends what the last message left in the buffer. */
    protected void flushPending() throws IOException
    {
        flushBuffer();
    }

    void flushBuffer() throws IOException
    {
        if (os != null)
            os.flush();
    }

    void close()
    {
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
        }
    }
}
