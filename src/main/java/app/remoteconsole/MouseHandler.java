/*
 * Sends the local mouse to the device. ConsolePanel hands over each mouse event already scaled
 * back to server coordinates; moves, drags, presses and releases go out as pointer events with
 * the mask of the buttons held (1 left, 2 middle, 4 right), wheel events go through the
 * MouseWheelHandler. A press also takes the keyboard focus to the screen. While disabled
 * (monitor mode) nothing is sent.
 */
package app.remoteconsole;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class MouseHandler
{
    /** The type sent with a mouse sync request. */
    static final byte SYNC_FAST = 1;

    private Component screen;
    private ConsoleConnection connection;
    private MouseWheelHandler wheelHandler = new MouseWheelHandler();
    private boolean enabled = true;

    public MouseHandler(Component screen)
    {
        this.screen = screen;
    }

    public void setConnection(ConsoleConnection connection)
    {
        this.connection = connection;
        wheelHandler.setTarget(connection);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void handleMouseEvent(MouseEvent e)
    {
        if (!enabled || connection == null)
            return;
        int id = e.getID();
        if (id == MouseEvent.MOUSE_PRESSED)
            screen.requestFocus();
        int mods = e.getModifiersEx();
        int buttons = ((mods & InputEvent.BUTTON1_DOWN_MASK) != 0 ? 1 : 0)
            | ((mods & InputEvent.BUTTON2_DOWN_MASK) != 0 ? 2 : 0)
            | ((mods & InputEvent.BUTTON3_DOWN_MASK) != 0 ? 4 : 0);
        if (wheelHandler.handleMouseWheel(e, buttons))
            return;
        if (id != MouseEvent.MOUSE_MOVED && id != MouseEvent.MOUSE_DRAGGED
            && id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_RELEASED)
            return;
        try
        {
            connection.writePointerEvent(true, e.getX(), e.getY(), 0, buttons);
        }
        catch (IOException x)
        {
            System.out.println("Could not write PointerEvent: " + x.getMessage());
        }
    }

    /** Asks the device to bring its pointer in line with the local one. */
    public void syncMouse()
    {
        if (!enabled || connection == null)
            return;
        try
        {
            connection.writeMouseSyncEvent(SYNC_FAST);
        }
        catch (IOException x)
        {
            System.out.println("Could not write MouseSyncEvent: " + x.getMessage());
        }
    }
}
