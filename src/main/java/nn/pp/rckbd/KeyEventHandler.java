/*
 * Passes key numbers to the keyboard listeners and remembers which keys are held, so they can all
 * be released at once (on a focus change). While disabled it drops every event. Its methods are
 * synchronized: the AWT thread and the hotkey thread both call them.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

public class KeyEventHandler
{
    private final KbdLayout layout;
    private final List<KeyboardListener> listeners = new ArrayList<KeyboardListener>();
    /** Keys pressed and not yet released, in the order they went down. */
    private final List<Short> held = new ArrayList<Short>();
    private boolean enabled = true;

    /**
     * @param layoutName name of the hardware layout; null gives "pc105"
     */
    public KeyEventHandler(String layoutName)
    {
        layout = new KbdLayout(layoutName != null ? layoutName : "pc105");
    }

    public KbdLayout getActualLayout()
    {
        return layout;
    }

    public synchronized void addKeyboardListener(KeyboardListener l)
    {
        listeners.add(l);
    }

    public synchronized void removeKeyboardListener(KeyboardListener l)
    {
        listeners.remove(l);
    }

    /**
     * Sends a key: KEY_PRESSED presses it and keeps it as held, KEY_RELEASED releases it,
     * KEY_TYPED presses and releases it. Other event ids, a null key and a disabled handler send
     * nothing.
     */
    public synchronized void handleHardKbdEvent(Short keyNo, int evid)
    {
        if (!enabled || keyNo == null)
        {
            return;
        }
        if (evid == KeyEvent.KEY_PRESSED || evid == KeyEvent.KEY_TYPED)
        {
            send(keyNo, true);
            if (!held.contains(keyNo))
            {
                held.add(keyNo);
            }
        }
        if (evid == KeyEvent.KEY_RELEASED || evid == KeyEvent.KEY_TYPED)
        {
            send(keyNo, false);
            held.remove(keyNo);
        }
    }

    /** Releases every held key, the last pressed first. Does nothing while disabled. */
    public synchronized void releaseAllKeys()
    {
        if (!enabled)
        {
            return;
        }
        for (int i = held.size() - 1; i >= 0; i--)
        {
            send(held.get(i), false);
        }
        held.clear();
    }

    public synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    private void send(Short keyNo, boolean pressed)
    {
        for (KeyboardListener l : listeners)
        {
            l.keyChanged(keyNo.shortValue(), pressed);
        }
    }
}
