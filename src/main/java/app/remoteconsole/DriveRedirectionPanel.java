/*
 * The base of the separately loaded drive-redirection module: ConsoleFrame loads the panel by
 * name, shows it at its top edge and releases it when the console closes.
 */
package app.remoteconsole;

import java.awt.Frame;
import java.awt.Panel;

public abstract class DriveRedirectionPanel extends Panel
{
    /** Called when the panel is shown in the frame. */
    public abstract void attachTo(Frame frame);

    /** Ends every redirection and frees the drives. */
    public abstract void release();
}
