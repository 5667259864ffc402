/*
 * Tests of KeyEventHandler: typed keys, releasing held keys and dropping events while disabled.
 */
package nn.pp.rckbd;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KeyEventHandlerTest
{
    /**
     * Every key event the handler reports, as + or - followed by the decimal key number, so 0x1d
     * shows as "+29".
     */
    private final List<String> sent = new ArrayList<String>();
    private final KeyEventHandler handler = new KeyEventHandler(null);

    public KeyEventHandlerTest()
    {
        handler.addKeyboardListener(new KeyboardListener()
        {
            public void keyChanged(short keyNo, boolean pressed)
            {
                sent.add((pressed ? "+" : "-") + keyNo);
            }
        });
    }

    private void event(int keyNo, int evid)
    {
        // Hands the key number over boxed as a Short, together with an AWT event id.
        handler.handleHardKbdEvent(Short.valueOf((short) keyNo), evid);
    }

    @Test
    public void typedKeyIsPressedThenReleasedAndNotHeld()
    {
        // A typed key is pressed and released at once, so releaseAllKeys has nothing left to send.
        event(108, KeyEvent.KEY_TYPED);
        handler.releaseAllKeys();
        assertEquals(Arrays.asList("+108", "-108"), sent);
    }

    @Test
    public void releaseAllKeysReleasesExactlyTheHeldKeys()
    {
        // Ctrl 0x1d and Alt 0x38 stay held while 0x1e is released again. releaseAllKeys must
        // release the held keys in reverse order of pressing, and a second call sends nothing.
        event(0x1d, KeyEvent.KEY_PRESSED);
        event(0x38, KeyEvent.KEY_PRESSED);
        event(0x1e, KeyEvent.KEY_PRESSED);
        event(0x1e, KeyEvent.KEY_RELEASED);
        sent.clear();
        handler.releaseAllKeys();
        handler.releaseAllKeys();
        assertEquals(Arrays.asList("-56", "-29"), sent);
    }

    @Test
    public void disabledHandlerDropsEvents()
    {
        event(0x1d, KeyEvent.KEY_PRESSED);
        // While disabled, presses, typed events and even the release of the held 0x1d are dropped,
        // and releaseAllKeys sends nothing. After re-enabling, 0x1d is still held and gets
        // released.
        handler.setEnabled(false);
        event(0x1e, KeyEvent.KEY_PRESSED);
        event(0x1e, KeyEvent.KEY_TYPED);
        event(0x1d, KeyEvent.KEY_RELEASED);
        handler.releaseAllKeys();
        assertEquals(Arrays.asList("+29"), sent);
        handler.setEnabled(true);
        handler.releaseAllKeys();
        assertEquals(Arrays.asList("+29", "-29"), sent);
    }
}
