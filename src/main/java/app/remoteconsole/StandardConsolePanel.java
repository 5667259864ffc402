/*
 * The default console layout. It lays out every panel section in a fixed order, puts the power,
 * hotkey and recording controls in the header, and puts an idle label in the footer. When only the
 * header is shown, the virtual media panel, the drive redirection panel and the footer idle label
 * are left out.
 */
package app.remoteconsole;

import java.awt.BorderLayout;

public class StandardConsolePanel extends ServerConsolePanelBase
{
    protected void layoutPanels()
    {
        layoutKeyboardPanel();
        layoutRadioScreenPanel();
        layoutMousePanel();
        layoutHeaderPanel();
        layoutToolbarPanel();
        layoutStatusPanel();
        layoutScalingPanel();
        // Skipped when only the header is shown
        if (!m_showOnlyHeader)
        {
            layoutVirtualMediaPanel();
            layoutDriveRedirPanel();
        }
        layoutFooterPanel();
        layoutChatPanel();
        layoutBottomPanel();
    }

    protected void addHeaderComponents()
    {
        addPowerControl(0, BorderLayout.EAST);
        addHotkeyControl(1, BorderLayout.CENTER);
        addVideoRecordingControl(1, BorderLayout.EAST);
    }

    protected void addFooterComponents()
    {
        if (!m_showOnlyHeader) 
        {
            addIdleLabel(1, BorderLayout.WEST);
        }
    }
}
