/*
 * Runs the full ServerConsolePanel build first and buildExtensions after it, so the extensions are
 * built last.
 */
package app.remoteconsole;

/** Console panel that adds the extension controls. */
public class ServerConsolePanelExt extends ServerConsolePanel
{
    protected void buildPanel()
    {
        super.buildPanel();
        buildExtensions();
    }
}
