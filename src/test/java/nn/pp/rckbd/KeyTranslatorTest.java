/*
 * Tests of the key number tables: the US translator, the Japanese additions and the factory's
 * choice between them.
 */
package nn.pp.rckbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.util.Locale;

import org.junit.Test;

public class KeyTranslatorTest
{
    /** Event source; a Panel, since Label and Button cannot be created headless. */
    private static final Component SOURCE = new Panel();

    /**
     * Builds a KEY_PRESSED event from a virtual key, a character and a key location, and returns
     * the translator's key number, or null when it has none.
     */
    private static Short key(KeyTranslator t, int vk, char c, int location)
    {
        return t.translateKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, vk, c, location));
    }

    /**
     * For keys without a character.
     */
    private static Short key(KeyTranslator t, int vk, int location)
    {
        return key(t, vk, KeyEvent.CHAR_UNDEFINED, location);
    }

    private static void assertKey(int expected, Short actual)
    {
        assertEquals(Short.valueOf((short) expected), actual);
    }

    @Test
    public void usTableGivesSetOneCodesAndExtendedKeys()
    {
        KeyTranslator t = new KeyTranslator(Locale.US);
        int std = KeyEvent.KEY_LOCATION_STANDARD;
        int left = KeyEvent.KEY_LOCATION_LEFT;
        int right = KeyEvent.KEY_LOCATION_RIGHT;
        int pad = KeyEvent.KEY_LOCATION_NUMPAD;
        // Letters, digits and F12 give set-1 make codes: A is 0x1e, 1 is 0x02, 0 is 0x0b and F12
        // is 0x58.
        assertKey(0x1e, key(t, KeyEvent.VK_A, std));
        assertKey(0x30, key(t, KeyEvent.VK_B, std));
        assertKey(0x02, key(t, KeyEvent.VK_1, std));
        assertKey(0x0b, key(t, KeyEvent.VK_0, std));
        assertKey(0x58, key(t, KeyEvent.VK_F12, std));
        // The key location separates left and right keys. Right Ctrl and right Alt get 89 and 90,
        // and the Windows keys get 103 and 104, while right Shift keeps its make code 0x36.
        assertKey(0x1d, key(t, KeyEvent.VK_CONTROL, left));
        assertKey(89, key(t, KeyEvent.VK_CONTROL, right));
        assertKey(0x38, key(t, KeyEvent.VK_ALT, left));
        assertKey(90, key(t, KeyEvent.VK_ALT, right));
        assertKey(0x2a, key(t, KeyEvent.VK_SHIFT, left));
        assertKey(0x36, key(t, KeyEvent.VK_SHIFT, right));
        assertKey(103, key(t, KeyEvent.VK_WINDOWS, left));
        assertKey(104, key(t, KeyEvent.VK_WINDOWS, right));
        assertKey(0x1c, key(t, KeyEvent.VK_ENTER, std));
        // The keypad Enter gives 102. Home gives 93 on the main block but 0x47 on the keypad, the
        // same as keypad 7.
        assertKey(102, key(t, KeyEvent.VK_ENTER, pad));
        assertKey(93, key(t, KeyEvent.VK_HOME, std));
        assertKey(0x47, key(t, KeyEvent.VK_HOME, pad));
        assertKey(0x47, key(t, KeyEvent.VK_NUMPAD7, pad));
        assertKey(101, key(t, KeyEvent.VK_DIVIDE, pad));
        assertKey(91, key(t, KeyEvent.VK_INSERT, std));
        assertKey(107, key(t, KeyEvent.VK_PAUSE, std));
        // Keys outside the US table, such as F13 and Convert, give null, and so does a KEY_TYPED
        // event.
        assertNull(key(t, KeyEvent.VK_F13, std));
        assertNull(key(t, KeyEvent.VK_CONVERT, std));
        assertNull(t.translateKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_TYPED, 0, 0,
            KeyEvent.VK_UNDEFINED, 'a', KeyEvent.KEY_LOCATION_UNKNOWN)));
    }

    @Test
    public void japaneseKeysAreAddedAndChosenForJapanese()
    {
        // For the same layout name, the factory returns the Japanese translator for
        // Locale.JAPANESE and not for Locale.US.
        KeyTranslator t = KbdFactory.getInstance().getKeyTranslator("pc105", Locale.JAPANESE);
        assertTrue(t instanceof KeyTranslator_ja);
        assertTrue(!(KbdFactory.getInstance().getKeyTranslator("pc105", Locale.US) instanceof KeyTranslator_ja));
        int std = KeyEvent.KEY_LOCATION_STANDARD;
        // The Japanese keys get 108 to 112. The backslash virtual key is told apart by its
        // character: '\' gives 109 and '|' gives 112, the same number as a yen sign with no
        // virtual key.
        assertKey(108, key(t, KeyEvent.VK_KATAKANA, std));
        assertKey(109, key(t, KeyEvent.VK_BACK_SLASH, '\\', std));
        assertKey(110, key(t, KeyEvent.VK_CONVERT, std));
        // Convert and the input-method on/off key both map to 110.
        assertKey(110, key(t, KeyEvent.VK_INPUT_METHOD_ON_OFF, std));
        assertKey(111, key(t, KeyEvent.VK_NONCONVERT, std));
        assertKey(112, key(t, KeyEvent.VK_BACK_SLASH, '|', std));
        assertKey(112, key(t, KeyEvent.VK_UNDEFINED, '\u00a5', std));
        // US keys still translate as before, and a KEY_TYPED yen sign still gives null.
        assertKey(0x1e, key(t, KeyEvent.VK_A, std));
        assertNull(t.translateKeyEvent(new KeyEvent(SOURCE, KeyEvent.KEY_TYPED, 0, 0,
            KeyEvent.VK_UNDEFINED, '\u00a5', KeyEvent.KEY_LOCATION_UNKNOWN)));
    }
}
