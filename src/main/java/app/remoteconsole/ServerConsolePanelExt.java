/*
 * Runs the full ConsolePanelAlt build first and buildExtensions after it, so the extensions are
 * built last.
 */
package app.remoteconsole;

/** Console panel that adds the extension controls. */
public class ServerConsolePanelExt extends ConsolePanelAlt
{
    protected void buildPanel()
    {
        super.buildPanel();
        buildExtensions();
    }
}
