/*
 * Builds a reduced console using the base build steps without the main controls, with the reduced
 * toolbar and footer, and then marks the panel built.
 */
package app.remoteconsole;

/**
 * Console panel built from a reduced set of controls.
 */

public class SimpleServerConsolePanel extends ReducedConsolePanel {

    /**
     * Builds panel.
     */
    protected void buildPanel() {
        buildExtensions();
        buildControls();
        buildButtons();
        buildReducedToolbar();
        buildStatusArea();
        buildOptions();
        buildMenus();
        buildListeners();
        buildReducedFooter();
        panelBuilt = true;
    }

}
