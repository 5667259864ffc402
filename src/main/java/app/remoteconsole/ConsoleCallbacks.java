/*
 * Callbacks from the console to its host: the applet is told when the connection to the device
 * comes up or goes down, so it can repaint its logo and status text.
 */
package app.remoteconsole;

public interface ConsoleCallbacks
{
    /** Called when the connection to the device is established or lost. */
    void setConnected(boolean connected);
}
