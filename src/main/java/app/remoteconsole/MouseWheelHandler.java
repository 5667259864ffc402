/*
 * Forwards mouse wheel events to the server connection given to setTarget, which must be called
 * before any wheel event arrives.
 */
package app.remoteconsole;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

public class MouseWheelHandler
{
    private ConsoleConnection target = null;

    public void setTarget(ConsoleConnection target)
    {
        this.target = target;
    }

    public boolean handleMouseWheel(MouseEvent e, int buttons)
    {
        // Events that are not wheel events return false, so the caller processes them itself.
        if ( e instanceof MouseWheelEvent )
        {
            MouseWheelEvent wheel = (MouseWheelEvent) e;
            try
            {
                // write a wheel event
                target.writePointerEvent(false, 0, 0, wheel.getWheelRotation(), buttons);
            }
            catch (IOException ee)
            {
                System.out.println("Could not write WheelEvent: " + ee.getMessage());
            }
            // Returns true even when the write failed, because the event is still treated as
            // handled here.
            return true;
        }
        return false;
    }
}
