/*
 * A smaller console layout that leaves out the mouse and scaling panels and moves the idle label
 * into the header. It sets m_reducedLayout so the base class knows the reduced layout is in use.
 */
package app.remoteconsole;

import java.awt.BorderLayout;

public class ReducedConsolePanel extends ServerConsolePanelBase
{
    protected void layoutPanels()
    {
        layoutKeyboardPanel();
        layoutRadioScreenPanel();
        layoutHeaderPanel();
        layoutToolbarPanel();
        layoutStatusPanel();
        layoutVirtualMediaPanel();
        layoutDriveRedirPanel();
        layoutFooterPanel();
        layoutChatPanel();
        layoutBottomPanel();
        m_reducedLayout = true;
    }

    protected void addHeaderComponents()
    {
        addPowerControl(0, BorderLayout.EAST);
        addIdleLabel(1, BorderLayout.WEST);
        addHotkeyControl(1, BorderLayout.CENTER);
        addVideoRecordingControl(1, BorderLayout.EAST);
    }

    /**
     * Subtracts a fixed 10 from the amount: 100 gives 90, and inputs below 10 go negative.
     */
    public int adjustForMargin(int amount)
    {
        return amount-10;
    }
}
