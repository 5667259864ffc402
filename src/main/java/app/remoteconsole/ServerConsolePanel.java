/*
 * A console layout with a toolbar in the first row and left, center and right panels in the second
 * row, where only the center panel has content. buildPanel runs the base class build steps in a
 * fixed order and then sets panelBuilt. The header, footer, side and extra panels are all null.
 */
package app.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Panel;

public class ServerConsolePanel extends ServerConsolePanelBase
{
    protected void buildPanel()
    {
        buildMainControls();
        buildExtensions();
        buildFullToolbar();
        buildControls();
        buildButtons();
        buildToggles();
        buildStatusArea();
        buildOptions();
        buildMenus();
        buildListeners();

        panelBuilt = true;
    }


    protected void layoutComponents()
    {
        placeToolbar(0, BorderLayout.EAST);
        placeLeftPanel(1, BorderLayout.WEST);
        placeCenterPanel(1, BorderLayout.CENTER);
        placeRightPanel(1, BorderLayout.EAST);
    }


    protected Component createCenterPanel()
    {
        // In FlowLayout the add order is the left-to-right order: scaling button, visible
        // toggles, keyboard choice, then the extra controls when enabled.
        Panel cp= new Panel(new FlowLayout());
        cp.add(scalingButton);
        // monitorToggle and exclusiveToggle must be ToggleControl instances here. A hidden toggle
        // is left out of the panel entirely.
        if(!((ToggleControl) monitorToggle).isHidden())
            cp.add(new ComponentBox(monitorToggle));
        if(!((ToggleControl) exclusiveToggle).isHidden())
            cp.add(new ComponentBox(exclusiveToggle));
        cp.add(keyboardChoice);
        if(extraControlsEnabled)
        {
            cp.add(kvmPortPanel);
            cp.add(driveRedirToggle);
        }

        return cp;
    }


    protected Component createHeader()
    {
        return null;
    }


    protected Component createFooter()
    {
        return null;
    }


    protected Component createLeftPanel()
    {
        return null;
    }


    protected Component createRightPanel()
    {
        return null;
    }


    protected Component createExtraPanel()
    {
        return null;
    }


    protected void addHeader()
    {
       add( headerPanel, BorderLayout.NORTH );
    }


    protected void addFooter()
    {
       add( footerPanel, BorderLayout.SOUTH );
    }


    protected void colorHeader()
    {
       headerPanel.setBackground( Color.gray );
    }


    protected boolean shouldShowPanel()
    {
        return true;
    }


    public void start()
    {
    }


    /**
     * Always false, so AppletPanel.isRunning reports false for this panel.
     */
    public boolean isRunning()
    {
        return false;
    }


    protected String getHotkeyHelpText()
    {
      return I18n.translate("Please define a mouse hotkey in Remote Access Settings.");
    }
}
