/*
 * Always supplies the standard console layout as the console panel.
 */
package app.remoteconsole;

public class ConsolePanelFactory 
{
    // Create the console panel
    static ServerConsolePanelBase createConsolePanel() 
    {
        return new StandardConsolePanel();
    }
}
