/*
 * Hosts the remote console in an applet page and chooses between two layouts from the applet
 * parameters. Normally the AppletPanel console is placed in the centre of the applet. With InFrame
 * set to "yes" the console is started but never added here, and the applet paints only a
 * background colour, a logo and a status line. AppletPanel reports connection changes back through
 * setConnected and reads parameters through getParameter2 and getParameterValues. init must run
 * before paint, destroy or any callback, because each of them reads the console field that init
 * fills.
 */
package app.remoteconsole;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

public class RemoteConsoleApplet
    extends Applet
    implements ConsoleCallbacks, ServerApi
{
    private AppletPanel console;
    private Image logoImage = null;
    private Image logoOffImage = null;
    private URL logoUrl = null;
    boolean inFrame;
    private boolean connected = false;
    private Color background;
    private String connectingText = I18n.translate("Remote Console connecting...");
    private String connectedText = I18n.translate("Remote Console connected!");
    private String disconnectedText = I18n.translate("Remote Console disconnected!");
    private static final int NOT_SET = 9999;
    private int textX = NOT_SET;

    /**
     * Enables mouse events so that processMouseEvent receives clicks and enter/exit events without
     * any registered listener. BorderLayout lets the console added at "Center" fill the whole
     * applet.
     */
    public RemoteConsoleApplet()
    {
        // Just enable mouse events
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        setLayout(new BorderLayout());
    }

    public void init()
    {
        try {
            // Any exception from parameter loading is only printed, so the applet keeps whatever
            // fields were set before the failure.
            loadParameters();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private void loadParameters()
        throws Exception
    {
        // Load parameters and create the sub applet
        String lang = getParameter2("LANGUAGE", false);
        // The language is set before anything else, and the three status texts are translated
        // again because the field initialisers ran before a language was chosen.
        if (lang != null) {
            I18n.setLanguage(lang);
            // reload any internationalized texts ...
            connectingText = I18n.translate("Remote Console connecting...");
            connectedText = I18n.translate("Remote Console connected!");
            disconnectedText = I18n.translate("Remote Console disconnected!");
        }

        String inFrameStr = getParameter2("InFrame", false);
        // Only the exact string "yes" selects frame mode; a missing value or any other value means
        // the console is embedded.
        if ((inFrameStr != null) && inFrameStr.equals("yes"))
            inFrame = true;
        else
            inFrame = false;

        // Create the console panel
        console = new AppletPanel(this, this);
        // The panel has no parent yet (in frame mode it never gets one), so it takes the applet's
        // locale for the keyboard from here.
        console.setLocale(getLocale());
        console.startApplet(inFrame, getCodeBase(), getAppletContext());
        // In frame mode the console is not added to this applet, and paint draws the logo and
        // status instead; otherwise the console panel is added to fill the applet.
        if (inFrame) {
            String onCloseURL = getParameter2("OnCloseURL", false);
            if (onCloseURL != null) {
                String onCloseURLTarget = getParameter2("OnCloseURLTarget", false);
                console.forwardClusterMessage(onCloseURL, onCloseURLTarget);
            }
            try {
                // The first character of bgcolor is dropped and the rest is read as hex, so
                // "#336699" gives 0x336699. A missing or unparsable bgcolor throws here, and the
                // outer catch then skips all logo loading and leaves background unset.
                String bgStr = getParameter2("bgcolor", false).substring(1);
                background = new Color(Integer.valueOf(bgStr, 16).intValue());
                try {
                    String logoStr = getParameter2("logo", false);
                    if ((logoStr != null) && (logoStr.length() > 0)) {
                        // The logo paths are resolved relative to the code base, and a malformed
                        // path only leaves that image null.
                        URL url = new URL(getCodeBase(), logoStr);
                        System.out.println(url);
                        logoImage = getImage(url);
                    }
                }
                catch (MalformedURLException ignored) { }
                try {
                    String offStr = getParameter2("logo_off", false);
                    if ((offStr != null) && (offStr.length() > 0)) {
                        URL url = new URL(getCodeBase(), offStr);
                        System.out.println(url);
                        logoOffImage = getImage(url);
                    }
                }
                catch (MalformedURLException ignored) { }
                try {
                    // logourl must be a full URL; if it is malformed, logoUrl stays null and
                    // processMouseEvent ignores clicks and keeps the normal cursor.
                    logoUrl = new URL(getParameter2("logourl", false));
                }
                catch (MalformedURLException ignored) { }
            }
            catch (Exception e) {
                System.out.println("rca: ERROR: " + e);
            }
        }
        else
            add(console, BorderLayout.CENTER);
    }

    public void start()
    {
        System.out.println("rca: start...");
    }

    public void stop()
    {
        System.out.println("rca: stop...");
    }

    /**
     * Disconnects the console, drops the reference and frees the logo images.
     */
    public void destroy()
    {
        System.out.println("rca: destroy...");
        if (console != null)
            console.disconnect();
        console = null;
        if (logoImage != null)
            logoImage.flush();
        if (logoOffImage != null)
            logoOffImage.flush();
    }

    /**
     * Called back by the console whenever the connection state changes; it selects which logo and
     * status text paint shows.
     */
    public void setConnected(boolean connected)
    {
        this.connected = connected;
        textX = NOT_SET; // reset centered text
        repaint();
    }

    public void paint(Graphics g)
    {
        if (inFrame) {
            // In the connected state the "logo" image is shown, and in any other state the
            // "logo_off" image is shown.
            Image img = connected ? logoImage : logoOffImage;
            Dimension d = getSize();
            g.setColor(background);
            g.fillRect(0, 0, d.width, d.height);
            if (img != null)
            {
                // getWidth returns -1 while the image is still loading, so it is drawn at x 0
                // until the image observer triggers another repaint that can centre it.
                int w = img.getWidth(this);
                g.drawImage(img, (w > 0) ? ((d.width - w) / 2) : 0, 0, background, this);
            }
            g.setColor(Color.black);
            if (console.isRunning())
            {
                String text = connected ? connectedText : disconnectedText;

                if (NOT_SET == textX)
                {
                    FontMetrics fm = g.getFontMetrics();
                    // The x position centres the current text, for example (400 - 120) / 2 = 140.
                    // It is cached until setConnected resets it, because the connected and
                    // disconnected texts have different widths.
                    textX = (d.width - fm.stringWidth(text)) / 2;
                }
                // The baseline y position comes from the console's getStatusBaseline for the
                // current height.
                g.drawString(text, textX, console.getStatusBaseline(d.height));
            }
        }
        else
            super.paint(g);
    }

    /**
     * super is not called, so any MouseListener registered on the applet is never notified. Each
     * case acts only when a logo URL was configured.
     */
    public void processMouseEvent(MouseEvent evt)
    {
        switch (evt.getID()) {
        case MouseEvent.MOUSE_CLICKED:
            if (logoUrl != null)
                getAppletContext().showDocument(logoUrl, "_top");
            break;
        case MouseEvent.MOUSE_ENTERED:
            if (logoUrl != null)
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            break;
        case MouseEvent.MOUSE_EXITED:
            if (logoUrl != null)
                setCursor(Cursor.getDefaultCursor());
            break;
        }
    }

    /**
     * Prints the message, shows it as a label in the applet and then stops the current thread.
     */
    public void reportError(String txt)
    {
        System.out.println(txt);

        add(new Label(I18n.translate("Fatal Error:") + " " + txt));
        validate();
        Thread.currentThread().stop();
    }

    /**
     * A missing parameter that is marked required is reported through reportError; a missing
     * optional parameter returns null.
     */
    public String getParameter2(String name, boolean required)
    {
        String value = getParameter(name);
        if (value == null && required) {
            reportError(MessageFormat.format(I18n.translate("Required Applet parameter \"{0}\" not found"), name));
        }
        return value;
    }

    /**
     * Collects prefix0, prefix1, … until the first missing index, so a gap ends the list. For
     * example HOST0, HOST1 and HOST3 give two values.
     */
    public String[] getParameterValues(String prefix)
    {
        int count = 0;
        while (null != getParameter(prefix + count))
            ++count;
        String[] result = new String[count];
        for (int i = 0; i < count; ++i)
            result[i] = getParameter(prefix + i);
        return result;
    }

    /**
     * The host the applet was loaded from, used when no other host is given.
     */
    public String getDefaultHost()
    {
        URL u = getCodeBase();
        return u.getHost();
    }
}
