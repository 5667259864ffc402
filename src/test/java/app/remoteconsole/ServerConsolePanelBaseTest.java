/*
 * Builds each console panel layout with one init call and fixed arguments. It checks which
 * labelled controls appear in the panel's component tree, then exercises hotkeys, the monitor and
 * exclusive toggles, the scaling menu and closePanel. Controls are found by their text. controls()
 * walks containers recursively, and text() reads a Button, Checkbox or Label text or a Choice's
 * first item, turning digit runs into N so that an idle label matches "Idle: N s". Effects that
 * arrive through the AWT event queue or other threads are awaited in one of two ways:
 * EventQueue.invokeAndWait with an empty Runnable, or polling with sleeps of up to about five
 * seconds.
 */
package app.remoteconsole;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.ItemEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.List;

import nn.pp.rckbd.KeyboardListener;
import org.junit.Test;

public class ServerConsolePanelBaseTest
{
    /**
     * Every control text the tests look for. assertPlaced checks only these, so a control whose
     * text is missing from this list is never counted either way.
     */
    private static final List<String> ALL = Arrays.asList("Power", "Hotkeys", "Record", "Idle: N s",
        "English", "Sync mouse", "Mouse sync hotkey: Ctrl+Alt", "Local cursor", "Refresh",
        "Fullscreen", "FPS", "Scaling", "Chat");
    /**
     * Passed to invokeAndWait so that work already queued on the event thread, such as the panel's
     * reaction to pairReceived, has run before the next assertion.
     */
    private static final Runnable NOTHING = new Runnable() { public void run() {} };

    @Test
    public void eachLayoutPlacesItsControlsOnce() throws Exception
    {
        // The standard layout shows every text in ALL once, plus the port radios and the drive
        // toggle.
        ServerConsolePanelBase standard = panel(new StandardConsolePanel());
        assertPlaced(standard, ALL.toArray(new String[0]));
        assertNotNull("port radios in the standard build", standard.kvmPortPanel.getParent());
        assertNotNull("drive toggle in the standard build", standard.driveRedirToggle.getParent());
        // The reduced layout leaves out Sync mouse, the mouse sync hotkey label, Local cursor and
        // Scaling.
        assertPlaced(panel(new ReducedConsolePanel()), "Power", "Hotkeys", "Record", "Idle: N s",
            "English", "Refresh", "Fullscreen", "FPS", "Chat");
        ServerConsolePanelBase simple = panel(new SimpleServerConsolePanel());
        assertPlaced(simple, "English", "Sync mouse", "Chat");
        assertNotNull(simple.kvmPortPanel.getParent());
        ServerConsolePanelBase ext = panel(new ServerConsolePanelExt());
        assertPlaced(ext, "English", "Refresh", "Fullscreen", "FPS", "Scaling");

        // Three ports, then a kvm_port pair of 2, should give three radio boxes with the second
        // one, index 1, checked.
        ext.setKvmPortCount(3);
        ext.pairReceived("kvm_port", "2");
        EventQueue.invokeAndWait(NOTHING);
        Container ports = (Container) ext.kvmPortPanel;
        assertEquals(3, ports.getComponentCount());
        assertTrue(((Checkbox) ports.getComponent(1)).getState());
        // The drive toggle stays hidden until a drive panel is set. The anonymous panel with empty
        // attachTo and release only needs to exist to make the toggle visible.
        assertFalse("drive toggle without a drive panel", ext.driveRedirToggle.isVisible());
        ext.setDriveRedirPanel(new DriveRedirectionPanel()
        {
            public void attachTo(Frame frame) {}
            public void release() {}
        });
        assertTrue(ext.driveRedirToggle.isVisible());
    }

    @Test
    public void hotkeyPressesItsKeysInOrderAndReleasesThemInReverse() throws Exception
    {
        // Monitor off, persistent on, exclusive flags off, and a 60 ms pause between hotkey keys,
        // which the timing check below relies on.
        ServerConsolePanelBase p =
            panel(new StandardConsolePanel(), null, false, true, false, false, 60);
        final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
        // One slot per expected event. Each slot is stamped before its key is appended, so
        // times[i] belongs to keys.get(i).
        final long[] times = new long[6];
        p.m_keyHandler.addKeyboardListener(new KeyboardListener()
        {
            public void keyChanged(short keyNo, boolean pressed)
            {
                times[keys.size()] = System.nanoTime();
                keys.add(Integer.toHexString(keyNo) + (pressed ? "+" : "-"));
            }
        });
        Choice hotkeys = null;
        for (Component c : controls(p, new ArrayList<Component>()))
            if ("Hotkeys".equals(text(c)))
                hotkeys = (Choice) c;
        // Item 0 is the Choice's title and item 1 the first hotkey name passed to init.
        assertEquals("CAD", hotkeys.getItem(1));
        hotkeys.select(1);
        // The event goes straight to itemStateChanged rather than through the event queue;
        // afterwards the Choice is expected back on index 0.
        p.itemStateChanged(new ItemEvent(hotkeys, ItemEvent.ITEM_STATE_CHANGED, "",
            ItemEvent.SELECTED));
        assertEquals("back on its title", 0, hotkeys.getSelectedIndex());
        // Keys are sent off the calling thread, so this polls up to 100 times at 50 ms each until
        // all six have arrived.
        for (int i = 0; i < 100 && keys.size() < 6; i++)
            Thread.sleep(50);
        // Hex codes from the init string "1d 38 53": pressed in that order, then released in
        // reverse.
        assertEquals(Arrays.asList("1d+", "38+", "53+", "53-", "38-", "1d-"), keys);
        // Each of the five gaps must be at least 55000000 ns, that is 55 ms, a little under the 60
        // ms pause passed to init.
        for (int i = 1; i < 6; i++)
            assertTrue("pause " + i, times[i] - times[i - 1] >= 55000000L);
    }

    @Test
    public void monitorAndExclusiveTogglesFollowTheirParameters() throws Exception
    {
        // MONITOR_MODE yes, sticky, no: monitor, monitorPersistent, toggle hidden
        boolean[][] monitor = { { true, true, true }, { true, false, false },
            { false, true, true } };
        // EXCLUSIVE_PERM on, off, sticky, no: exclusive, exclusiveNormal
        boolean[][] exclusive = { { true, true }, { true, false }, { false, true },
            { false, false } };
        // Four cases; i % 3 makes the fourth exclusive row reuse the first monitor row.
        for (int i = 0; i < 4; i++)
        {
            boolean[] m = monitor[i % 3];
            boolean[] e = exclusive[i];
            // Argument order into panel(): monitor m[0], persistent m[1], exclusiveNormal e[1],
            // exclusive e[0].
            ServerConsolePanelBase p =
                panel(new StandardConsolePanel(), null, m[0], m[1], e[1], e[0], 10);
            // Worked case 0: monitor row {true,true,true} and exclusive row {true,true} give the
            // expected string "truetruefalsefalsetruefalsetrue". That reads as monitor checked,
            // hidden and not placed; keyboard disabled; exclusive checked, not hidden and placed.
            ToggleControl mon = (ToggleControl) p.monitorToggle;
            ToggleControl ex = (ToggleControl) p.exclusiveToggle;
            // state, hidden, placed; keyboard; state, hidden, placed
            assertEquals("case " + i, "" + m[0] + m[2] + !m[2] + !m[0] + e[1] + !e[0] + e[0],
                "" + mon.getState() + mon.isHidden() + (mon.getParent() != null)
                + p.m_console.keyboardEnabled + ex.getState() + ex.isHidden()
                + (ex.getParent() != null));
        }
        // Monitor on but not persistent, and exclusive allowed, so the monitor toggle is shown and
        // can be switched off.
        ServerConsolePanelBase sticky =
            panel(new StandardConsolePanel(), null, true, false, false, true, 10);
        // dispatchEvent delivers the deselect on this thread through the checkbox's own item
        // listeners, the way a click would reach them.
        sticky.monitorToggle.dispatchEvent(new ItemEvent((Checkbox) sticky.monitorToggle,
            ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.DESELECTED));
        assertTrue("monitor off lets the keyboard type", sticky.m_console.keyboardEnabled);
        // The device reporting exclusive=on is expected to check the toggle through the event
        // queue, hence the invokeAndWait before the check.
        sticky.pairReceived("exclusive", "on");
        EventQueue.invokeAndWait(NOTHING);
        assertTrue(((Checkbox) sticky.exclusiveToggle).getState());
    }

    @Test
    public void scalingMenuScalesTheScreen() throws Exception
    {
        // The standard panel starts with item 0 checked. Item 2 halves the 800x600 screen to
        // 400x300, item 3 switches to fit-to-window, and item 0 restores the full size with
        // fitting off.
        ServerConsolePanelBase p = panel(new StandardConsolePanel());
        assertChecked(p, 0);
        choose(p, 2);
        assertChecked(p, 2);
        assertEquals(new Dimension(400, 300), p.m_console.getPreferredSize());
        choose(p, 3);
        assertTrue(p.m_console.fitToWindow);
        choose(p, 0);
        assertFalse(p.m_console.fitToWindow);
        assertEquals(new Dimension(800, 600), p.m_console.getPreferredSize());
        // The reduced layout starts with item 3, fit to window, checked.
        assertChecked(panel(new ReducedConsolePanel()), 3);
    }

    @Test
    public void reducedPanelFitsTheScreenAndClosePanelEndsTheSessionAndTimers() throws Exception
    {
        // Listens on a free loopback port with a backlog of one; the panel connects to it once
        // setConfig gives it that host and port.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final List<Boolean> connected = Collections.synchronizedList(new ArrayList<Boolean>());
        ServerConsolePanelBase p = panel(new ReducedConsolePanel(), new ConsoleCallbacks()
        {
            public void setConnected(boolean c)
            {
                connected.add(c);
            }
        }, false, true, false, false, 10);
        // The panel needs a visible, sized Frame so its scroll pane has a viewport for the fitted
        // screen to fill.
        final Frame f = new Frame();
        f.add(p);
        f.setSize(500, 400);
        f.setVisible(true);
        p.start();
        assertTrue(p.isRunning());
        ConsoleConfig config = new ConsoleConfig();
        config.host = config.realHost = "127.0.0.1";
        config.port = server.getLocalPort();
        p.setConfig(config);
        // Blocks until the panel's session connects. The 5 s timeout bounds the later read, so a
        // socket that stays open fails the test instead of hanging it.
        Socket device = server.accept();
        device.setSoTimeout(5000);
        assertTrue(p.m_console.fitToWindow);
        ScrollPane screen = (ScrollPane) p.m_console.getParent();
        // Two widths, 500 and then 420, so the fitted size has to follow a shrink as well as the
        // first layout.
        for (final int width : new int[] {500, 420})
        {
            EventQueue.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    f.setSize(width, 400);
                }
            });
            Dimension view = null;
            // Polls until layout has happened, seen as a viewport narrower than the frame, and the
            // console's preferred size equals the viewport, or until 100 polls of 50 ms pass.
            for (int i = 0; i < 100 && !((view = screen.getViewportSize()).width < width
                && view.equals(p.m_console.getPreferredSize())); i++)
                Thread.sleep(50);
            assertEquals("the fitted screen fills its area", view, p.m_console.getPreferredSize());
        }

        p.closePanel();
        f.dispose();
        server.close();
        assertTrue("the applet goes on showing the console state", p.isRunning());
        // A read returning -1 means the panel closed its end of the socket.
        assertEquals("the session closed its socket", -1, device.getInputStream().read());
        // Waits for the setConnected callback and for every TimerThread to exit.
        for (int i = 0; i < 100 && (connected.isEmpty() || timerAlive()); i++)
            Thread.sleep(50);
        // Exactly one callback, false; setConnected(true) is never recorded in this run.
        assertEquals("the session ended", Arrays.asList(false), connected);
        assertFalse("timer thread", timerAlive());
        assertFalse(p.m_stats.timer.scheduled);
    }

    @Test
    public void closePanelEndsATimerThreadThatWaitsWithoutTimeout() throws Exception
    {
        // Uses the default arguments and never connects.
        ServerConsolePanelBase p = panel(new StandardConsolePanel());
        // Starts from no timer thread, so getInstance below creates a fresh one.
        TimerThread.shutdown();
        // With nothing queued, the fresh timer thread waits with no timeout.
        TimerThread timer = TimerThread.getInstance();
        // Waits until that thread sits in an untimed wait (Thread.State.WAITING), the case
        // closePanel must still end.
        for (int i = 0; i < 100 && timer.getState() != Thread.State.WAITING; i++)
            Thread.sleep(50);
        p.closePanel();
        // join gives up after 5 s, so a thread that never wakes fails the next assertion instead
        // of hanging the test.
        timer.join(5000);
        assertFalse("timer thread", timer.isAlive());
    }

    /**
     * Scans every thread in the JVM, so a TimerThread left over from an earlier test also counts
     * as alive.
     */
    private static boolean timerAlive()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t instanceof TimerThread)
                return true;
        return false;
    }

    /**
     * Sends a SELECTED event for the menu item straight to the panel's itemStateChanged; the
     * item's own check state is not set first.
     */
    private static void choose(ServerConsolePanelBase p, int index)
    {
        p.itemStateChanged(new ItemEvent((CheckboxMenuItem) p.m_scaleMenu.getItem(index),
            ItemEvent.ITEM_STATE_CHANGED, "", ItemEvent.SELECTED));
    }

    /**
     * Exactly one item, the one at index, may be checked.
     */
    private static void assertChecked(ServerConsolePanelBase p, int index)
    {
        for (int i = 0; i < p.m_scaleMenu.getItemCount(); i++)
            assertEquals("item " + i, i == index,
                ((CheckboxMenuItem) p.m_scaleMenu.getItem(i)).getState());
    }

    /** Every text in ALL is placed once when expected, else not at all. */
    private static void assertPlaced(ServerConsolePanelBase p, String... expected)
    {
        // Collects the text of every control. Collections.frequency must then be 1 for each
        // expected text and 0 for every other entry of ALL.
        List<String> shown = new ArrayList<String>();
        for (Component c : controls(p, new ArrayList<Component>()))
            shown.add(text(c));
        for (String s : ALL)
            assertEquals(p.getClass().getSimpleName() + ": " + s,
                Arrays.asList(expected).contains(s) ? 1 : 0, Collections.frequency(shown, s));
    }

    private static List<Component> controls(Container c, List<Component> out)
    {
        // A component with text is recorded and not searched further; only components without text
        // that are containers are descended into.
        for (Component k : c.getComponents())
            if (text(k) != null)
                out.add(k);
            else if (k instanceof Container)
                controls((Container) k, out);
        return out;
    }

    /** A control's text (a Choice's title), digits as N; null for other components. */
    private static String text(Component k)
    {
        // Example: a Label "Idle: 30 s" gives "Idle: N s". A Choice reports its item 0, so it must
        // hold at least one item, or getItem throws.
        String s = k instanceof Button ? ((Button) k).getLabel()
            : k instanceof Checkbox ? ((Checkbox) k).getLabel()
            : k instanceof Choice ? ((Choice) k).getItem(0)
            : k instanceof Label ? ((Label) k).getText() : null;
        return s == null ? null : s.replaceAll("\\d+", "N");
    }

    private static ServerConsolePanelBase panel(ServerConsolePanelBase p)
    {
        // Default arguments: no callbacks, monitor off, persistent on, both exclusive flags off
        // and a 10 ms pause.
        return panel(p, null, false, true, false, false, 10);
    }

    private static ServerConsolePanelBase panel(ServerConsolePanelBase p, ConsoleCallbacks handler,
        boolean monitor, boolean persistent, boolean exclusiveNormal, boolean exclusive, int pause)
    {
        // Apart from the values the tests vary, this passes the title Lab, one hotkey named CAD
        // with keys "1d 38 53", Locale.US, and Ctrl+Alt, which appears in the mouse sync hotkey
        // label.
        p.init(null, null, true, handler, null, "Lab", new String[] { "CAD" },
            new String[] { "1d 38 53" }, new String[0], pause, monitor, persistent, exclusiveNormal,
            exclusive, Locale.US, "Ctrl+Alt", null, null, null, false, 0, true, false, false, false,
            null, null, null);
        return p;
    }
}
