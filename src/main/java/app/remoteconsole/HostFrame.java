/*
 * The hidden parent frame of the standalone console: ArgumentApplet adds the AppletPanel to it,
 * and the console itself opens in its own ConsoleFrame.
 */
package app.remoteconsole;

import java.awt.Frame;

public class HostFrame extends Frame
{
}
