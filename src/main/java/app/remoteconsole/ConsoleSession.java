/*
 * One console session with the KVM device, run on its own thread: it opens the connection, does
 * the handshake, sends the console's settings, then reads the device's messages and hands them
 * on: pixels to the renderer, a new resolution to the ConsolePanel on the AWT thread, chat lines
 * to the chat window, other settings to the panel's controls. It receives the local keys as the
 * keyboard's listener and sends them while connected. When the device announces another
 * protocol version, the session keeps an UnsupportedConnection, on which every write fails.
 */
package app.remoteconsole;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;

import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyboardListener;

public class ConsoleSession implements KeyboardListener, Runnable
{
    /**
     * Type codes of the messages the device sends, read as the first byte of each message in
     * readMessages; they differ from ConsoleConnection's outgoing codes, so chat arrives as 3 but
     * is sent as 4.
     */
    static final int MSG_FRAMEBUFFER_UPDATE = 1;
    static final int MSG_RESIZE = 2;
    static final int MSG_CHAT = 3;
    static final int MSG_PAIR = 4;

    /** Null until the handshake has picked the connection. */
    ConsoleConnection connection;
    /**
     * Only its enabled state is set here, once, from the console's keyboardEnabled; later changes
     * to that flag do not reach it through this class.
     */
    KeyEventHandler keyboard;
    private ServerConsolePanelBase panel;
    private ConsoleConfig config;
    private VolatileRenderer renderer;
    private PrintStream log;
    /**
     * Volatile because close runs on a different thread from run; the flag tells run that a later
     * read failure comes from a wanted close.
     */
    private volatile boolean closed;

    public ConsoleSession(ServerConsolePanelBase panel, ConsoleConfig config)
    {
        this.panel = panel;
        this.config = config;
        log = panel.m_log;
        keyboard = panel.m_keyHandler;
        keyboard.setEnabled(panel.m_console.keyboardEnabled);
        // The renderer gets no connection here; use hands it one after login.
        renderer = new VolatileRenderer(panel.m_console);
    }

    public VolatileRenderer getRenderer()
    {
        return renderer;
    }

    /** Connects and runs the session on a thread of its own. */
    public void start()
    {
        Thread t = new Thread(this, "ConsoleSession");
        // A daemon thread, so a session still reading does not keep the runtime alive.
        t.setDaemon(true);
        t.start();
    }

    /** Ends the session: the read loop stops when its socket closes. */
    public void close()
    {
        // Set before the socket is closed, so when the blocked read in readMessages fails, the
        // catch in run sees closed and keeps "Connection closed" as the status instead of logging
        // a lost connection.
        closed = true;
        if (connection != null)
            connection.close();
    }

    public void run()
    {
        ConsoleConnection c = new ConsoleConnection(config, log);
        // The default status, shown by the finally block whenever no other path replaces it.
        String status = I18n.translate("Connection closed");
        try
        {
            panel.setStatusText(MessageFormat.format(I18n.translate("Connecting to {0}..."),
                config.realHost));
            if (!c.open())
            {
                status = MessageFormat.format(I18n.translate("Connection failed: {0}"),
                    c.lastError);
                return;
            }
            // Stored before closed is checked: a close racing this step either finds the
            // connection and closes it, or run sees closed and stops.
            connection = c;
            if (closed)
                return;
            String version = c.checkVersion();
            if (version != null)
            {
                log.println("Console: " + I18n.translate("Unsupported protocol version") + ": "
                    + version);
                c.close();
                // The mismatching socket is closed and every writer gets the UnsupportedConnection
                // in its place.
                use(new UnsupportedConnection(config, log));
                status = I18n.translate("Unsupported protocol version");
                return;
            }
            String reason = c.login();
            if (reason != null)
            {
                status = MessageFormat.format(I18n.translate("Login failed: {0}"), reason);
                return;
            }
            DataInputStream in = c.in;
            // The greeting after login: width and height as unsigned 16-bit values, read left to
            // right, then the port count byte and the device name string.
            Dimension size = new Dimension(in.readUnsignedShort(), in.readUnsignedShort());
            int ports = in.readUnsignedByte();
            config.serverName = c.readString();
            // Writers get the connection only after the greeting is read, so no key or pointer
            // event is sent into the middle of the handshake.
            use(c);
            // force is true for the first size and false for later resize messages.
            setDisplaySize(size, true);
            sendSettings();
            panel.m_stats.setStats(c.is, c.os);
            panel.setKvmPortCount(ports);
            panel.connectionChanged(true);
            panel.setStatusText(MessageFormat.format(I18n.translate("Connected to {0}"),
                config.serverName));
            readMessages(in);
        }
        catch (Exception e)
        {
            if (!closed)
            {
                log.println("Console: " + e);
                status = MessageFormat.format(I18n.translate("Connection lost: {0}"), e);
            }
        }
        finally
        {
            // Runs on every exit, including after a failed open or a version mismatch, where the
            // socket may already be closed.
            c.close();
            panel.connectionChanged(false);
            panel.setStatusText(status);
        }
    }

    /** Hands the connection to everything that writes to the device. */
    private void use(ConsoleConnection c)
    {
        connection = c;
        renderer.connection = c;
        panel.m_mouseHandler.setConnection(c);
        if (panel.m_chat != null)
            panel.m_chat.setConnection(c);
    }

    /** Tells the device the console's settings, each as a pair named after its parameter. */
    private void sendSettings() throws IOException
    {
        // Encoding pairs are sent only when encoding settings were given; the five keys always go
        // together.
        EncodingSettings e = config.encoding;
        if (e != null)
        {
            connection.sendPair("SelEnc", e.selEnc);
            connection.sendPair("FixEnc", e.fixEnc);
            connection.sendPair("AdvEncCR", e.advEncCR);
            connection.sendPair("AdvEncCD", e.advEncCD);
            connection.sendPair("HWENC", yesNo(e.hw));
        }
        if (config.norboxIpv4Target != null)
            connection.sendPair("NORBOX_IPV4TARGET", config.norboxIpv4Target);
        if (config.norboxIpv6Target != null)
            connection.sendPair("NORBOX_IPV6TARGET", config.norboxIpv6Target);
        connection.sendPair("MONITOR_MODE", yesNo(config.monitorMode));
        connection.sendPair("FORENSIC_CONSOLE", yesNo(config.forensicConsole));
        connection.sendPair("FORENSIC_NOKBD", yesNo(config.forensicNoKeyboard));
        connection.sendPair("FORENSIC_FILTERKBD", yesNo(config.forensicFilterKeyboard));
        // Zero means no replay session, and no pair is sent.
        if (config.replaySession != 0)
            connection.sendPair("REPLAY_SESSION", String.valueOf(config.replaySession));
        if (config.replayStart != null)
            connection.sendPair("REPLAY_START", String.valueOf(config.replayStart.getTime() / 1000));
        if (config.replayEnd != null)
            connection.sendPair("REPLAY_END", String.valueOf(config.replayEnd.getTime() / 1000));
        if (config.replayCim != 0)
            connection.sendPair("REPLAY_CIM", String.valueOf(config.replayCim));
        connection.sendPair("VS_PERM", String.valueOf(panel.m_preferVS));
        connection.sendPair("VS_TYPE", panel.m_vsAbsTall ? "abstall" : "offset");
        connection.sendPair("USE_IIP", yesNo(panel.m_useIip));
        connection.sendPair("WLAN_ENABLED", yesNo(panel.m_wlanEnabled));
        if (panel.m_softkbdMapping != null)
            connection.sendPair("softkbd_mapping", panel.m_softkbdMapping);
        if (panel.m_exclusiveNormal)
            connection.sendPair("EXCLUSIVE", "on");
        if (config.portId != 0)
            connection.sendPair("kvm_port", String.valueOf(config.portId));
        // Sent last, after every setting pair.
        connection.requestFullUpdate();
    }

    private static String yesNo(boolean b)
    {
        return b ? "yes" : "no";
    }

    private void readMessages(DataInputStream in) throws IOException
    {
        for (;;)
        {
            // Every message starts with its type byte; an unknown type throws, which ends the
            // session through run's catch.
            int type = in.readUnsignedByte();
            switch (type)
            {
                case MSG_FRAMEBUFFER_UPDATE:
                    // The count of rectangles in this update, each headed by x, y, width and
                    // height as unsigned 16-bit values.
                    for (int n = in.readUnsignedShort(); n > 0; --n)
                    {
                        int x = in.readUnsignedShort();
                        int y = in.readUnsignedShort();
                        int w = in.readUnsignedShort();
                        int h = in.readUnsignedShort();
                        // Four bytes per pixel: the first is ignored and the next three are red,
                        // green and blue, so bytes 00 12 34 56 give 0x123456.
                        byte[] b = new byte[w * h * 4];
                        in.readFully(b);
                        int[] rgb = new int[w * h];
                        for (int i = 0; i < rgb.length; ++i)
                            rgb[i] = (b[4 * i + 1] & 0xff) << 16 | (b[4 * i + 2] & 0xff) << 8
                                | (b[4 * i + 3] & 0xff);
                        renderer.drawPixels(x, y, w, h, rgb);
                    }
                    // One frame is counted per update message, however many rectangles it held.
                    panel.m_stats.incrementFrames();
                    break;
                case MSG_RESIZE:
                    setDisplaySize(new Dimension(in.readUnsignedShort(), in.readUnsignedShort()),
                        false);
                    break;
                case MSG_CHAT:
                    // Read on this thread but appended on the AWT thread; final so the inner
                    // Runnable can use it.
                    final String line = connection.readString();
                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            panel.m_chat.appendChatLine(line);
                        }
                    });
                    break;
                case MSG_PAIR:
                    // Java evaluates arguments left to right, so the key is read before the value.
                    panel.pairReceived(connection.readString(), connection.readString());
                    break;
                default:
                    throw new IOException("Unknown message type " + type);
            }
        }
    }

    /** Resizes the screen on the AWT thread, and waits so later pixels find the new image. */
    private void setDisplaySize(final Dimension size, final boolean force) throws IOException
    {
        try
        {
            EventQueue.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    panel.m_console.setDisplaySize(size, force);
                }
            });
        }
        catch (Exception e)
        {
            // Any failure, including an interrupted wait, becomes an IOException so run ends the
            // session.
            throw new IOException(e.toString());
        }
    }

    public void keyChanged(short keyNo, boolean pressed)
    {
        // In forensic no-keyboard mode keys are dropped locally; before the handshake there is no
        // connection to send them on.
        if (config.forensicNoKeyboard || connection == null)
            return;
        try
        {
            // keyNo is narrowed to a byte; the flags word is 0 for a press and 1 for a release.
            connection.writeKeyWithFlags((byte) keyNo, (short) (pressed ? 0 : 1));
        }
        catch (IOException e)
        {
            log.println(I18n.translate("WARNING: Keyboard:") + " " + e);
        }
    }

    /** Asks the device to switch to KVM port portNo. */
    public void switchKvmPort(short portNo) throws IOException
    {
        if (connection == null)
            throw new IOException(I18n.translate("not connected"));
        // Sent under the same kvm_port key that sendSettings uses at login, as decimal text.
        connection.sendPair("kvm_port", String.valueOf(portNo));
    }

    /** Sends a setting to the device; failures are only logged. */
    void sendPair(String key, String value)
    {
        try
        {
            // Before the handshake the setting is dropped without a warning.
            if (connection != null)
                connection.sendPair(key, value);
        }
        catch (IOException e)
        {
            log.println("WARNING: " + key + ": " + e);
        }
    }

    void requestFullUpdate()
    {
        try
        {
            if (connection != null)
                connection.requestFullUpdate();
        }
        catch (IOException e)
        {
            log.println("WARNING: " + e);
        }
    }

    public String toString()
    {
        // Shows the plain port even when the connection went over the SSL port.
        return config.realHost + ":" + config.port;
    }
}
