/*
 * Drives ServerConsolePanel against a scripted device on a local socket. peer sends a version line
 * and the 16-byte challenge, then runs the test's script over the connection while the test polls
 * the panel with await until the expected state shows. The tests cover login and device messages,
 * a refused session id, an unsupported protocol version, the order of connection routes, and mouse
 * and hotkey handling. For the mouse and hotkey tests, recordMouse swaps in a connection that
 * writes each call into sent. Each test opens its own panel and frame, and close() disposes them
 * afterwards.
 */
package app.remoteconsole;

import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.VolatileImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

public class ConsoleSessionTest
{
    interface Script
    {
        void run(DataInputStream in, DataOutputStream out) throws Exception;
    }

    static final byte[] CHALLENGE = "0123456789abcdef".getBytes();

    Frame frame;
    ServerConsolePanel panel;
    final List<Boolean> connected = new ArrayList<Boolean>();
    final StringBuffer sent = new StringBuffer();

    /** A device peer that runs script on its first connection. */
    static int peer(final String version, final Script script) throws IOException
    {
        // Port 0 takes a free port; the socket accepts one client and closes after the script, so
        // each peer serves a single session.
        final ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = ss.accept())
            {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.write(version.getBytes("ISO-8859-1"));
                out.write(CHALLENGE);
                out.flush();
                script.run(new DataInputStream(s.getInputStream()), out);
                ss.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }).start();
        return ss.getLocalPort();
    }

    static String readStr(DataInputStream in) throws IOException
    {
        // A string is an unsigned 16-bit length followed by that many bytes.
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    static void writeStr(DataOutputStream out, String s) throws IOException
    {
        // The length is the char count, and writeBytes keeps only the low byte of each char, so
        // this matches readStr only for single-byte text.
        out.writeShort(s.length());
        out.writeBytes(s);
    }

    static void await(Callable<Boolean> condition) throws Exception
    {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(50);
        assertTrue(condition.call());
    }

    /** A console as AppletPanel starts it, for the device on port. */
    void open(int port, String syncKeycode)
    {
        panel = new ServerConsolePanel();
        // connected::add records every connection state the panel reports, so tests can wait for
        // TRUE to appear.
        panel.init(null, null, true, connected::add, AppSettings.getInstance(), "Lab",
            new String[0], new String[0], new String[0], 100, false, true, false, false, Locale.US,
            null, syncKeycode, null, null, false, 0, true, false, false, false, null, null, null);
        panel.m_log = new PrintStream(new ByteArrayOutputStream());
        frame = new Frame();
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        panel.start();
        // The config is set after start, and the session connects to the peer once it is given;
        // the tests wait on that connection.
        ConsoleConfig c = new ConsoleConfig();
        c.host = c.realHost = "127.0.0.1";
        c.port = port;
        c.sessionId = "demo";
        c.portId = 2;
        panel.setConfig(c);
    }

    /** Records the pointer events and mouse syncs the console writes. */
    void recordMouse()
    {
        // A ConsoleConnection subclass replaces the real one, so pointer and sync writes become
        // text in sent instead of going to a device.
        panel.m_mouseHandler.setConnection(new ConsoleConnection(new ConsoleConfig(), System.out)
        {
            public void writePointerEvent(boolean valid, int x, int y, int wheel, int buttons)
            {
                sent.append(valid + " " + x + " " + y + " " + wheel + " " + buttons + ";");
            }

            public void writeMouseSyncEvent(byte type)
            {
                sent.append("sync;");
            }
        });
    }

    static String text(Component c)
    {
        // Labels end with "|" so that adjacent texts stay apart; containers add the text of all
        // their children recursively.
        String s = c instanceof Label ? ((Label) c).getText() + "|"
            : c instanceof TextComponent ? ((TextComponent) c).getText() : "";
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                s += text(child);
        return s;
    }

    @After
    public void close()
    {
        if (panel != null)
        {
            panel.closePanel();
            frame.dispose();
        }
    }

    @Test
    public void sessionLogsInAndHandsOnDeviceMessages() throws Exception
    {
        final List<String> pairs = new ArrayList<String>();
        final byte[] answer = new byte[32];
        final CountDownLatch resize = new CountDownLatch(1);
        int port = peer("RCP 001.000\n", (in, out) -> {
            // The client first sends one type byte and then its 32-character answer.
            assertEquals(1, in.read());
            in.readFully(answer);
            out.write(0);
            out.writeShort(320);
            out.writeShort(200);
            out.write(3);
            writeStr(out, "Lab");
            out.flush();
            // Name and value pairs arrive as type 5; the loop ends only on a type 6 that comes
            // after kvm_port=2 has been seen.
            for (int type; (type = in.read()) != 6 || !pairs.contains("kvm_port=2");)
                if (type == 5)
                    pairs.add(readStr(in) + "=" + readStr(in));
            // A screen update; the test below checks that it turns pixel (4,3) red and (5,3)
            // green.
            out.write(new byte[] { 1, 0, 1, 0, 4, 0, 3, 0, 2, 0, 1, 0, -1, 0, 0, 0, 0, -1, 0 });
            out.write(3);
            writeStr(out, "hello");
            out.write(4);
            writeStr(out, "kvm_port");
            writeStr(out, "3");
            out.flush();
            // The last message is held back until the checks below are done, so they see the
            // console before it changes size.
            resize.await();
            out.write(new byte[] { 2, 1, -112, 1, 44 });
            out.flush();
            // Blocks until the client sends or closes, which keeps the socket open for the rest of
            // the test.
            in.read();
        });
        open(port, null);
        await(() -> connected.contains(Boolean.TRUE));
        ImageRenderer r = panel.m_session.getRenderer();
        await(() -> (((VolatileImage) r.image).getSnapshot().getRGB(4, 3) & 0xffffff) == 0xff0000);
        assertEquals(0x00ff00, ((VolatileImage) r.image).getSnapshot().getRGB(5, 3) & 0xffffff);
        assertEquals("Lab", panel.getSessionData().serverName);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(CHALLENGE);
        // Connector is built with nulls here only to use toHex for the expected answer.
        assertEquals(new Connector(null, null, null).toHex(md5.digest("demo".getBytes())),
            new String(answer, "ISO-8859-1"));
        assertTrue(pairs.contains("MONITOR_MODE=no"));
        assertEquals("kvm_port=2", pairs.get(pairs.size() - 1));

        await(() -> frame.getOwnedWindows().length > 0
            && text(frame.getOwnedWindows()[0]).contains("hello"));
        Container ports = (Container) panel.kvmPortPanel;
        await(() -> ports.getComponentCount() == 3 && ((Checkbox) ports.getComponent(2)).getState());

        resize.countDown();
        await(() -> panel.m_console.baseSize.equals(new Dimension(400, 300)));
    }

    @Test
    public void refusedSessionIdShowsReason() throws Exception
    {
        int port = peer("RCP 001.000\n", (in, out) -> {
            // Reads the type byte and the 32-character answer, then refuses with a reason string
            // that the panel must display.
            in.readFully(new byte[33]);
            out.write(1);
            writeStr(out, "Invalid session id");
            out.flush();
        });
        open(port, null);
        await(() -> text(panel).contains("Invalid session id"));
        assertFalse(connected.contains(Boolean.TRUE));
    }

    @Test
    public void otherProtocolVersionKeepsUnsupportedConnection() throws Exception
    {
        // A different version line; the peer only reads once so that the connection stays up while
        // the test inspects it.
        int port = peer("RCP 002.000\n", (in, out) -> in.read());
        open(port, null);
        await(() -> panel.m_session.connection instanceof UnsupportedConnection);
        await(() -> text(panel).contains("Unsupported protocol version"));
        try
        {
            panel.m_session.connection.writeString("hi");
            fail();
        }
        catch (IOException e)
        {
            assertEquals("Operation not supported", e.getMessage());
        }
    }

    @Test
    public void connectionRouteFollowsSslAndProxySettings() throws Exception
    {
        assertEquals("ssl:2", route(true, true));
        // Without forceSsl or strictSsl, the connection tries SSL first, then the plain port, then
        // a tunnel through proxy port 3 to port 1. With strictSsl alone, SSL is not tried.
        assertEquals("ssl:2 plain:1 tunnel:3>1", route(false, false));
        assertEquals("plain:1 tunnel:3>1", route(false, true));
    }

    private String route(boolean force, boolean strict) throws IOException
    {
        ConsoleConfig c = new ConsoleConfig();
        c.realHost = "device";
        c.port = 1;
        c.sslPort = 2;
        c.forceSsl = force;
        c.strictSsl = strict;
        // useProxy follows !force, so only the non-forced routes include the tunnel.
        c.useProxy = !force;
        c.proxyPort = 3;
        final StringBuffer calls = new StringBuffer();
        ConsoleConnection cc = new ConsoleConnection(c, System.out)
        {
            public Socket connect(String host, int port)
            {
                calls.append(" plain:" + port);
                // Every connect method returns null, so open() fails each route in turn and
                // returns false, leaving calls with the full order of attempts.
                return null;
            }

            public Socket connectSsl(String host, int port)
            {
                calls.append(" ssl:" + port);
                return null;
            }

            public Socket connectTunnel(String ph, int pp, String host, int port)
            {
                calls.append(" tunnel:" + pp + ">" + port);
                return null;
            }
        };
        assertFalse(cc.open());
        return calls.toString().trim();
    }

    @Test
    public void mouseIsScaledBackAndSentWithButtonMask() throws Exception
    {
        // Port 1 only gives the panel a config; recordMouse then replaces whatever connection it
        // holds.
        open(1, null);
        recordMouse();
        // At scale 0.5, the press at (50,40) reaches the device as (100,80), and buttons 1 and 3
        // give mask 5.
        panel.m_console.setScale(0.5, 0.5);
        panel.m_console.processEvent(new MouseEvent(panel.m_console, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK, 50, 40, 1, false,
            MouseEvent.BUTTON1));
        // A drag past the left edge is outside the device's screen, so nothing is sent.
        panel.m_console.processEvent(new MouseEvent(panel.m_console, MouseEvent.MOUSE_DRAGGED, 0,
            InputEvent.BUTTON1_DOWN_MASK, -5, 40, 0, false));
        // The wheel event is sent as not valid, at (0,0), with rotation -1 and mask 2 for the
        // middle button.
        panel.m_console.processEvent(new MouseWheelEvent(panel.m_console,
            MouseEvent.MOUSE_WHEEL, 0, InputEvent.BUTTON2_DOWN_MASK, 10, 10, 0, false,
            MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
        assertEquals("true 100 80 0 5;false 0 0 -1 2;", sent.toString());
    }

    @Test
    public void mouseSyncHotkeyFiresOncePerFullPress() throws Exception
    {
        // The hotkey is key numbers 1d and 38 in hex, which KeyTranslator gives Ctrl and Alt.
        open(1, "1d 38");
        recordMouse();
        // A negative value means release. The Alt repeat fires nothing. Releasing and pressing Alt
        // again while Ctrl is held fires the second sync. The expected output has no third sync
        // for the final Alt-then-Ctrl press.
        int[] keys = { KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_ALT, -KeyEvent.VK_ALT,
            KeyEvent.VK_ALT, -KeyEvent.VK_ALT, -KeyEvent.VK_CONTROL, KeyEvent.VK_ALT,
            KeyEvent.VK_CONTROL };
        for (int k : keys)
            panel.m_console.processEvent(new KeyEvent(panel.m_console, k > 0
                ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, Math.abs(k),
                KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
        assertEquals("sync;sync;", sent.toString());
    }
}
