/*
 * Turns AWT key events into the device's key numbers for a US/English keyboard. Key numbers 1-88
 * are the PC scan-code set-1 make codes of the keys; 89-107 are the extended keys, in this order:
 * Right Ctrl, Right Alt, Insert, Delete, Home, End, Page Up, Page Down, Up, Down, Left, Right,
 * Keypad /, Keypad Enter, Left Windows, Right Windows, Menu, Print Screen, Pause. The table is
 * keyed by key code and key location, so left and right modifiers and keypad keys differ.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;

public class KeyTranslator
{
    /** Location under which a key number applies to every location without its own entry. */
    private static final int ANY = KeyEvent.KEY_LOCATION_UNKNOWN;
    private static final int RIGHT = KeyEvent.KEY_LOCATION_RIGHT;
    private static final int NUMPAD = KeyEvent.KEY_LOCATION_NUMPAD;

    private final Locale locale;

    /** Key numbers keyed by (location << 16) | key code. */
    private final Hashtable<Integer, Short> table = new Hashtable<Integer, Short>();

    public KeyTranslator(Locale locale)
    {
        this.locale = locale;
        putRow("1234567890", 0x02);
        putRow("QWERTYUIOP", 0x10);
        putRow("ASDFGHJKL", 0x1e);
        putRow("ZXCVBNM", 0x2c);
        for (int i = 0; i < 10; i++)
        {
            put(KeyEvent.VK_F1 + i, ANY, 0x3b + i);
        }
        int[] main = {
            KeyEvent.VK_ESCAPE, 0x01, KeyEvent.VK_MINUS, 0x0c, KeyEvent.VK_EQUALS, 0x0d,
            KeyEvent.VK_BACK_SPACE, 0x0e, KeyEvent.VK_TAB, 0x0f, KeyEvent.VK_OPEN_BRACKET, 0x1a,
            KeyEvent.VK_CLOSE_BRACKET, 0x1b, KeyEvent.VK_ENTER, 0x1c, KeyEvent.VK_CONTROL, 0x1d,
            KeyEvent.VK_SEMICOLON, 0x27, KeyEvent.VK_QUOTE, 0x28, KeyEvent.VK_BACK_QUOTE, 0x29,
            KeyEvent.VK_SHIFT, 0x2a, KeyEvent.VK_BACK_SLASH, 0x2b, KeyEvent.VK_COMMA, 0x33,
            KeyEvent.VK_PERIOD, 0x34, KeyEvent.VK_SLASH, 0x35, KeyEvent.VK_MULTIPLY, 0x37,
            KeyEvent.VK_ALT, 0x38, KeyEvent.VK_SPACE, 0x39, KeyEvent.VK_CAPS_LOCK, 0x3a,
            KeyEvent.VK_NUM_LOCK, 0x45, KeyEvent.VK_SCROLL_LOCK, 0x46, KeyEvent.VK_SUBTRACT, 0x4a,
            KeyEvent.VK_ADD, 0x4e, KeyEvent.VK_DECIMAL, 0x53, KeyEvent.VK_LESS, 0x56,
            KeyEvent.VK_F11, 0x57, KeyEvent.VK_F12, 0x58,
            KeyEvent.VK_ALT_GRAPH, 90, KeyEvent.VK_INSERT, 91, KeyEvent.VK_DELETE, 92,
            KeyEvent.VK_HOME, 93, KeyEvent.VK_END, 94, KeyEvent.VK_PAGE_UP, 95,
            KeyEvent.VK_PAGE_DOWN, 96, KeyEvent.VK_UP, 97, KeyEvent.VK_DOWN, 98,
            KeyEvent.VK_LEFT, 99, KeyEvent.VK_RIGHT, 100, KeyEvent.VK_DIVIDE, 101,
            KeyEvent.VK_WINDOWS, 103, KeyEvent.VK_CONTEXT_MENU, 105,
            KeyEvent.VK_PRINTSCREEN, 106, KeyEvent.VK_PAUSE, 107
        };
        for (int i = 0; i < main.length; i += 2)
        {
            put(main[i], ANY, main[i + 1]);
        }
        put(KeyEvent.VK_CONTROL, RIGHT, 89);
        put(KeyEvent.VK_ALT, RIGHT, 90);
        put(KeyEvent.VK_SHIFT, RIGHT, 0x36);
        put(KeyEvent.VK_WINDOWS, RIGHT, 104);
        put(KeyEvent.VK_ENTER, NUMPAD, 102);
        // Keypad keys: digits (Num Lock on) and the same keys as AWT reports them with Num Lock off.
        int[] pad = { 0x52, 0x4f, 0x50, 0x51, 0x4b, 0x4c, 0x4d, 0x47, 0x48, 0x49 };
        int[] padNav = {
            KeyEvent.VK_INSERT, KeyEvent.VK_END, KeyEvent.VK_DOWN, KeyEvent.VK_PAGE_DOWN,
            KeyEvent.VK_LEFT, KeyEvent.VK_CLEAR, KeyEvent.VK_RIGHT, KeyEvent.VK_HOME,
            KeyEvent.VK_UP, KeyEvent.VK_PAGE_UP
        };
        for (int i = 0; i < 10; i++)
        {
            put(KeyEvent.VK_NUMPAD0 + i, ANY, pad[i]);
            put(padNav[i], NUMPAD, pad[i]);
        }
        put(KeyEvent.VK_BEGIN, NUMPAD, 0x4c);
        put(KeyEvent.VK_DELETE, NUMPAD, 0x53);
        put(KeyEvent.VK_KP_UP, ANY, 0x48);
        put(KeyEvent.VK_KP_DOWN, ANY, 0x50);
        put(KeyEvent.VK_KP_LEFT, ANY, 0x4b);
        put(KeyEvent.VK_KP_RIGHT, ANY, 0x4d);
    }

    /**
     * Enters a key number for a key code. Location ANY (KEY_LOCATION_UNKNOWN) serves every
     * location that has no entry of its own.
     */
    protected void put(int keyCode, int location, int keyNo)
    {
        table.put(Integer.valueOf((location << 16) | keyCode), Short.valueOf((short) keyNo));
    }

    /** Enters consecutive key numbers, starting at first, for the key codes of the characters. */
    private void putRow(String keys, int first)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            put(keys.charAt(i), ANY, first + i);
        }
    }

    /**
     * Gives the key number of a pressed or released key, or null when it has none. KEY_TYPED
     * events carry no key code (VK_UNDEFINED) and give null.
     */
    public Short translateKeyEvent(KeyEvent e)
    {
        int code = e.getKeyCode();
        if (code == KeyEvent.VK_UNDEFINED)
        {
            return null;
        }
        Short keyNo = table.get(Integer.valueOf((e.getKeyLocation() << 16) | code));
        return keyNo != null ? keyNo : table.get(Integer.valueOf((ANY << 16) | code));
    }

    public Locale getLocale()
    {
        return locale;
    }
}
