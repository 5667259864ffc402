/*
 * Hosts one remote console and reads every setting through ServerApi. startApplet turns the
 * parameters into a ConsoleConfig and a long list of console options, then creates the console
 * panel through ConsolePanelFactory. It places the panel in the middle of this panel or, in
 * cluster mode, inside a separate ConsoleFrame. isRunning and getStatusBaseline answer from the
 * console. disconnect closes the console and shuts down the shared TimerThread that drives
 * DelayedAction timers such as the statistics tick. While console is null, the query methods
 * return false and 0.
 */
package app.remoteconsole;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Panel;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;

class AppletPanel extends Panel
{
    /**
     * Null until startApplet creates the console, and null again after disconnect.
     */
    ServerConsolePanelBase console = null;

    /**
     * Frame used in cluster mode; null otherwise.
     */
    ConsoleFrame clusterFrame = null;

    /** Reference to the ConsoleCallbacks. */
    ConsoleCallbacks handler;

    /** Source of the console parameters. */
    ServerApi api;

    /** Copy of parameter that is passed to startApplet. */
    boolean clusterMode;


    AppletPanel(ServerApi api, ConsoleCallbacks handler)
    {
        this.api = api;
        this.handler = handler;
    }


    /* disconnect from server */
    public void disconnect()
    {
        // In cluster mode the frame owns the console and closes it; otherwise the console
        // disconnects directly, if a start that failed early left one.
        if(clusterFrame != null)
            clusterFrame.closeConsole();
        else if(console != null)
            console.disconnect();

        // Cleared so that isRunning and getStatusBaseline return their defaults from now on.
        console = null;

        // stop timer thread:
        TimerThread.shutdown();
    }


    /* forward the page to show on close, and its target, to the cluster frame, if there is one */
    public void forwardClusterMessage(String path, String target)
    {
        if(clusterFrame != null)
            clusterFrame.setCloseUrl(path, target);
    }


    /* returns the console's state; false without a console */
    public boolean isRunning()
    {
        if(console != null)
            return console.isRunning();
        return false;
    }


    /* the baseline of the status text for this height; 0 without a console */
    public int getStatusBaseline(int height)
    {
        if(console != null)
            return console.getStatusBaseline(height);
        return 0;
    }


    /**
     * Used to start ConsolePanel as application.
     */
    public void startStandalone(boolean clusterMode) throws Exception
    {
        // Without an applet, the codebase and context are null, and KbdFactory is given a null
        // codebase.
        startApplet(clusterMode, null, null);
    }


    /**
     * Reads parameters and creates the appropriate ConsolePanel.
     */
    public void startApplet(boolean clusterMode, URL applet_codebase,
        AppletContext context) throws Exception
    {
        this.clusterMode = clusterMode;

        // Inform KbdFactory
        KbdFactory.applet_codebase = applet_codebase;

        AppSettings as = AppSettings.getInstance();

        setLayout(new BorderLayout());

        // Loaded first so the connection settings exist before the console is built; the config is
        // handed to the console only at the end, after start.
        ConsoleConfig c = loadConfig();
        String boardName = api.getParameter2("BOARD_NAME", false);
        if(boardName == null) boardName = "";

        // Looked up by the key stems "hotkey_", "hotkeycode_" and "hotkeyname_". The arrays are
        // printed below and passed to init unchanged, and their length is read, so the lookups
        // must not return null.
        String[]hotkey = api.getParameterValues("hotkey_");
        String[]hotkeycode = api.getParameterValues("hotkeycode_");
        String[]hotkeyname = api.getParameterValues("hotkeyname_");

        // diagnostic ...
        System.out.println("k=" + hotkey.length + " c=" + hotkeycode.length +
                " n=" + hotkeyname.length + " " +
                api.getParameter2("hotkeyname_0", false) );

        // Stays 100 if the parameter is missing or not a number, since Integer.parseInt(null) also
        // throws NumberFormatException.
        int hotkeypause = 100;
        try { hotkeypause = Integer.parseInt(api.getParameter2("hotkeypause", false)); }
            catch(Exception e) {}

        boolean monitor = false;
        boolean monitorPersistent = true;
        String monitorStr = api.getParameter2("MONITOR_MODE", false);
        // "yes" turns monitoring on and persistent, "sticky" turns it on but not persistent, and
        // any other value or no value leaves it off.
        if(monitorStr != null)
        {
            if(monitorStr.equals("yes"))
                monitor = true;
            else if(monitorStr.equals("sticky"))
            {
                monitor = true;
                monitorPersistent = false;
            }
        }

        boolean exclusive = false;
        boolean exclusiveNormal = false;
        String exclStr = api.getParameter2("EXCLUSIVE_PERM", false);
        // Maps to the pair (exclusive, exclusiveNormal): "on" gives (true, true), "off" gives
        // (true, false), "sticky" gives (false, true) and "no" gives (false, false). No value or
        // any other value keeps (false, false).
        if(exclStr != null)
        {
            if(exclStr.equals("on"))
            {
                exclusive = true;
                exclusiveNormal = true;
            }
            else if(exclStr.equals("off"))
            {
                exclusive = true;
                exclusiveNormal = false;
            }
            else if(exclStr.equals("sticky"))
            {
                exclusive = false;
                exclusiveNormal = true;
            }
            else if(exclStr.equals("no"))
            {
                exclusive = false;
                exclusiveNormal = false;
            }
        }

        String localCursor = api.getParameter2("LOCAL_CURSOR", false);

        String syncKey = api.getParameter2("MOUSESYNC_KEY", false);
        String syncKeycode = api.getParameter2("MOUSESYNC_KEYCODE", false);
        String fsKeycode = api.getParameter2("FULLSCREEN_KEYCODE", false);

        String wlanStr = api.getParameter2("WLAN_ENABLED", false);
        boolean wlanEnabled = wlanStr != null && wlanStr.equals("yes");

        boolean exclusiveMouse = false;
        String excl = api.getParameter2("EXCLUSIVE_MOUSE", false);
        if(excl != null && excl.equals("yes"))
            exclusiveMouse = true;

        String vstype = api.getParameter2("VS_TYPE", false);
        boolean vsAbsTall = true;
        // Only "offset" turns vsAbsTall off; no value or any other value keeps it on.
        if(vstype != null && vstype.equals("offset"))
            vsAbsTall = false;

        String vperm;
        vperm = api.getParameter2("VS_PERM_STD", false);
        String vperm2 = api.getParameter2("VS_PERM_ADV", false);
        int preferVS = 0;
        // VS_PERM_ADV wins: "yes" there gives 2 whatever VS_PERM_STD says. Otherwise "yes" in
        // VS_PERM_STD gives 1, and anything else gives 0.
        if(vperm2 != null && vperm2.equals("yes"))
            preferVS = 2;
        else if(vperm != null && vperm.equals("yes"))
            preferVS = 1;

        boolean useIip = false;
        excl = api.getParameter2("USE_IIP", false);
        if(excl != null && excl.equals("yes"))
            useIip = true;

        // Get Locale for nativ keyboard
        Locale locale = null;
        // getLocale throws IllegalComponentStateException while the panel has no locale of its own
        // and no container to inherit one from. Up to 10 tries, half a second apart, wait about 5
        // seconds for that.
        for( int tries = 0; tries < 10; ++tries )
        {
            try
            {
                locale = getLocale();
                break;
            }
            catch( IllegalComponentStateException cse )
            {
                // we are not visible at the moment
                // sleep half second and try again
                try { Thread.sleep( 500 );
                } catch(Exception ce) {}
            }
        }
        if( locale == null )
        {
            // Falls back to US English when no locale was found in time.
            locale = Locale.US;
        }

        // init runs before start in both branches below.
        console = ConsolePanelFactory.createConsolePanel();
        console.init(applet_codebase, getClass().getClassLoader(),
                clusterMode, handler, as, boardName, hotkey, hotkeycode, hotkeyname, hotkeypause,
                monitor, monitorPersistent, exclusiveNormal, exclusive, locale, syncKey,
                syncKeycode, fsKeycode, localCursor, exclusiveMouse, preferVS,
                vsAbsTall, useIip, wlanEnabled, c.driveRedirection,
                api.getParameter2("softkbd_mapping", false),
                api.getParameter2("localkbd_mapping", false),
                api.getParameter2("kbd_layout", false));
        // Frame mode
        if(clusterMode)
        {
            // A missing cluster port id becomes the empty string.
            String id = api.getParameter2("CLUSTER_PORT_ID", false);
            if(null == id) id = "";
            clusterFrame = new ConsoleFrame(applet_codebase, context,
                    getClass().getClassLoader(), c, boardName, id, console);
            console.setFrame(clusterFrame);
            // Creates the frame's native peer before console.start; pack and show follow start.
            clusterFrame.addNotify();
            console.start();
            clusterFrame.pack();
            clusterFrame.show();
        }
        else
        {
            add(console, BorderLayout.CENTER);
            console.start();
            // Passes a copy of this panel's current size as the console's starting size, after
            // start has run.
            console.setInitialSize(new Dimension(getSize()));
        }
        // The config is attached last in both modes.
        console.setConfig(c);
    }


    /**
     * Load remote console server parameters into ConsoleConfig object.
     */
    private ConsoleConfig loadConfig() throws Exception
    {
        ConsoleConfig c = new ConsoleConfig();

        try {
            // Both ports share one try. If PORT is missing or not a number, SSLPORT is not read at
            // all, and both keep their ConsoleConfig defaults.
            c.port = Integer.parseInt(api.getParameter2("PORT", false));
            c.sslPort = Integer.parseInt(api.getParameter2("SSLPORT", false));
        } catch (Exception e) {}

        c.sessionId = api.getParameter2("SESSION_ID", false);
        c.username = api.getParameter2("username", false);
        c.password = api.getParameter2("password", false);
        // A session id alone, or a username and password together, is enough. Otherwise the error
        // is reported but loading continues.
        if (null == c.sessionId && (null == c.username || null == c.password)) {
            api.reportError("No authentication parameters found");
        }

        c.host = api.getParameter2("HOST", false);

        //force use of appropriate host name
        if (c.host == null) {
            c.host = api.getDefaultHost();
        }

        c.norboxMode = api.getParameter2("NORBOX", false);
        // Normalizes NORBOX to "ipv4", "ipv6" or "no"; any other value counts as "no".
        if ( c.norboxMode == null
            || (!c.norboxMode.equals("ipv4") && !c.norboxMode.equals("ipv6")) )
        {
            c.norboxMode = "no";
        }
        if ( c.norboxMode.equals("ipv4") )
        {
            // The target is requested with the required flag set, and only for the matching mode.
            c.norboxIpv4Target = api.getParameter2("NORBOX_IPV4TARGET", true);
        }
        if ( c.norboxMode.equals("ipv6") )
        {
            c.norboxIpv6Target = api.getParameter2("NORBOX_IPV6TARGET", true);
        }

        // With mode "no" the assignment in the second operand is skipped, and realHost is host.
        // Otherwise REAL_HOST is used, falling back to host when it is absent.
        if ( c.norboxMode.equals("no") || (c.realHost = api.getParameter2("REAL_HOST", false)) == null )
            c.realHost = c.host;

        c.proxyHost = api.getParameter2("PROXY_HOST", false);

        try {
            c.proxyPort = Integer.parseInt(api.getParameter2("PROXY_PORT", false));
        } catch (Exception e) {
        }

        // The proxy is used only with both a host and a nonzero port; a missing or unparsable port
        // leaves proxyPort unchanged.
        if (c.proxyHost != null && c.proxyPort != 0)
            c.useProxy = true;

        String s;
        s = api.getParameter2("SSL", false);
        // "force" sets forceSsl and "try" clears strictSsl; no value or any other value keeps the
        // ConsoleConfig defaults.
        if (s != null && s.equals("force")) {
            c.forceSsl = true;
        }

        if (s != null && s.equals("try")) {
            c.strictSsl = false;
        }

        loadEncoding(c);

        s = api.getParameter2("DRIVE_REDIRECTION", false);
        if (s != null && s.equals("yes")) {
            c.driveRedirection = true;
        }

        // forensic console settings
        s = api.getParameter2("FORENSIC_CONSOLE", false);
        if (s != null && s.equals("yes")) {
            c.forensicConsole = true;
        }

        s = api.getParameter2("FORENSIC_NOKBD", false);
        if (s != null && s.equals("yes")) {
            c.forensicNoKeyboard = true;
        }

        s = api.getParameter2("FORENSIC_FILTERKBD", false);
        if (s != null && s.equals("yes")) {
            c.forensicFilterKeyboard = true;
        }

        try
        {
            c.driveCount = Integer.parseInt(api.getParameter2(
                    "DRIVE_REDIRECTION_NO_DRIVES", false));
        }
        catch (Exception e) {}

        c.protocolVersion = api.getParameter2("PROTOCOL_VERSION", false);
        try
        {
            c.portId = Integer.parseInt(api.getParameter2("PORT_ID", false));
        }
        catch (Exception e) {}

        s = api.getParameter2("MONITOR_MODE", false);
        // Unlike the reading in startApplet, any value other than "no" counts here, so "sticky"
        // and unrecognized values both set monitorMode.
        c.monitorMode = s != null && !s.equals("no");

        try
        {
            c.replaySession = Integer.parseInt(api.getParameter2("REPLAY_SESSION", false));
        }
        catch (Exception e) {}

        try
        {
            // Times arrive in seconds and are scaled to milliseconds, so "60" gives Date(60000).
            // All three share one try: a bad REPLAY_START skips all three, while a bad REPLAY_END
            // still keeps the start.
            c.replayStart = new Date(Long.parseLong(api.getParameter2("REPLAY_START", false))*1000);
            c.replayEnd = new Date(Long.parseLong(api.getParameter2("REPLAY_END", false))*1000);
            c.replayCim = Integer.parseInt(api.getParameter2("REPLAY_CIM", false));
        }
        catch (Exception e) {}

        return c;
    }


    /**
     * Reads the encoding parameters into an EncodingSettings stored on the config.
     */
    private void loadEncoding(ConsoleConfig c)
    {
        String s_SelEnc = null;
        String s_FixEnc = null;
        String s_AdvEncCR = null;
        String s_AdvEncCD = null;
        String s_HWENC = null;
        boolean HWENC = false;

        // Set HW-Encoding Info (s_xx) and sensible defaults
        try {
            s_SelEnc  = api.getParameter2("SelEnc",  false);
            s_FixEnc  = api.getParameter2("FixEnc",  false);
            s_AdvEncCD= api.getParameter2("AdvEncCD",false);
            s_AdvEncCR= api.getParameter2("AdvEncCR",false);
            s_HWENC = api.getParameter2("HWENC", false);
            // Hardware encoding is on only for "yes".
            HWENC = (s_HWENC != null && s_HWENC.equals("yes"));

        } catch (Exception e) {}
        // The defaults also fill fields left null because an earlier lookup in the try threw.
        if (s_SelEnc == null)   s_SelEnc =   "auto";
        if (s_FixEnc == null)   s_FixEnc =   "videohi";
        if (s_AdvEncCR== null)  s_AdvEncCR = "video";
        if (s_AdvEncCD == null) s_AdvEncCD = "color_16bpp";
        if (s_HWENC == null)   HWENC =   false;

        c.encoding = new EncodingSettings(HWENC, s_SelEnc, s_FixEnc, s_AdvEncCR, s_AdvEncCD);
    }
}
