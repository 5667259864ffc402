/*
 * A top-level window that hosts a console panel plus optional drive-redirection and SAS panels,
 * which are loaded by reflection through a supplied class loader. The constructor puts the console
 * in the center. It then either attaches a drive-redirection panel or turns redirection off on the
 * console. The side panels are added to the north or south edge on request, and each change
 * repacks the frame. Closing the window runs closeConsole and may then open a configured URL
 * through the applet context.
 */
package app.remoteconsole;

import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class ConsoleFrame extends Frame
{
    private ServerConsolePanelBase console;
    private URL          clickUrl       = null;
    private String       clickTarget    = null;
    private AppletContext appletContext = null;

    private URL 		 baseUrl;
    private ClassLoader  classLoader;
    private ConsoleConfig config;
    private DriveRedirectionPanel driveRedirPanel;

    public String title;

    private SasPanel sasPanel;

    /**
     * The title is boardName plus a translated "Remote Console", with a port suffix only when
     * portId is non-empty. For boardName "srv" and portId "5000", untranslated, it reads "srv
     * Remote Console (Port 5000)". portId must not be null, since equals is called on it.
     */
    public ConsoleFrame(URL codebase, AppletContext context, ClassLoader classLoader,
	    ConsoleConfig config, String boardName, String portId, ServerConsolePanelBase console)
    {
        super(boardName + " " + I18n.translate("Remote Console") + 
                (portId.equals("") ? "" 
                    : " (" + I18n.translate("Port") + " " + portId + ")"));

        title = boardName;
        this.console = console;
        this.baseUrl = codebase;
        this.classLoader = classLoader;
        this.config = config;
        appletContext = context;

        // With these masks enabled, AWT delivers window events to processWindowEvent even when no
        // listeners are registered.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK |
            AWTEvent.CONTAINER_EVENT_MASK |
            AWTEvent.FOCUS_EVENT_MASK |
            AWTEvent.KEY_EVENT_MASK |
            AWTEvent.WINDOW_EVENT_MASK |
            AWTEvent.ACTION_EVENT_MASK); 

        add(console, BorderLayout.CENTER);

        // The panel is created only when the config asks for it and AppSettings reports support. A
        // null result means loading failed, so the console is told to turn the feature off.
        if (config.driveRedirection)
        {
            this.driveRedirPanel = createDrvRedirPanel(classLoader, codebase, config);
            if (this.driveRedirPanel != null)
                console.setDriveRedirPanel (this.driveRedirPanel);
            else
            {
                System.out.println("Could not load Drive Redirection classes.");
                console.disableDriveRedirection ();
            }
        }
    }

    /**
     * Does nothing when no drive-redirection panel was loaded. Showing adds the panel at the north
     * edge and calls attachTo with this frame. In both cases pack resizes the window to fit.
     */
    void setDriveRedirVisible(boolean vis)
    {
        if (null == driveRedirPanel)  return;

        if (vis)
        {
            this.add(driveRedirPanel, BorderLayout.NORTH);
            driveRedirPanel.attachTo (this);
        }
        else
        {
            this.remove(driveRedirPanel);
        }
        pack ();
    }

    /**
     * Only a panel already loaded by getSasPanel can be shown. Before that, the call is ignored.
     */
    void setSasPanelVisible (boolean vis)
    {
        if (null == sasPanel)  return;

        if (vis)
        {
            this.add(sasPanel, BorderLayout.SOUTH);
            sasPanel.show ();
        }
        else
        {
            this.remove(sasPanel);
            sasPanel.hide ();
        }
        pack ();
    }

    /**
     * setState is called by reflection with the argument Frame.NORMAL, looked up on java.awt.Frame.
     * A failure is only printed, and the shutdown continues regardless.
     */
    public void closeConsole()
    {
        hide ();
        Class clsPtypes[] = new Class[1];
        Object options[] = new Object[1];
        clsPtypes[0] = int.class;
        options[0] = new Integer (Frame.NORMAL);

        Method mth;

        try 
        {
            mth = Frame.class.getMethod ("setState", clsPtypes);
            mth.invoke (this, options);
        } 
        catch (Exception e) 
        {
            System.out.println("setState failed: "+e.getMessage());
        }

        // The frame is disposed before the console panel is closed and the side panels are
        // released or hidden.
        dispose ();
        console.closePanel ();
        
        if (this.driveRedirPanel != null)
            this.driveRedirPanel.release();
        if (this.sasPanel != null)
            this.sasPanel.hide();
    }

    /**
     * Only WINDOW_CLOSING does anything. The console is closed first. Then, if setCloseUrl
     * produced a URL and an applet context exists, that page is shown in the given target or the
     * default one. No event is passed on to the superclass.
     */
    protected void processWindowEvent(WindowEvent windowevent)
    {
        if (windowevent.getID() == WindowEvent.WINDOW_CLOSING)
        {
            closeConsole ();
            if (clickUrl != null && appletContext != null)
            {
                if (clickTarget != null)
                    appletContext.showDocument(clickUrl, clickTarget);
                else
                    appletContext.showDocument(clickUrl);
            }
        }
        
        else if (windowevent.getID() == WindowEvent.WINDOW_ICONIFIED
              || windowevent.getID() == WindowEvent.WINDOW_DEICONIFIED)
        {
            // do nothing
        }
    }

    /**
     * Resolves path against the base URL. Without a base URL the call is ignored. A malformed path
     * is written to the console's log and leaves any earlier URL and target in place.
     */
    public void setCloseUrl(String path, String target) 
    {
        // Create a URL relative to the base URL
        if (baseUrl != null) 
        {
            try 
            {
                clickUrl = new URL(baseUrl, path);
                clickTarget = target;
            } 
            catch (MalformedURLException x) 
            {
                console.m_log.
                    println(I18n.translate("Console: OnCloseURL:")+" "+x);
            }
        }
    }
    
    /**
     * Returns null either when AppSettings reports no drive redirection support or when reflective
     * loading fails.
     */
    private DriveRedirectionPanel createDrvRedirPanel (
        ClassLoader cl, URL codebase, ConsoleConfig cfg)
    {
        DriveRedirectionPanel rv = null;
        AppSettings settings = AppSettings.getInstance ();
        
        if (settings.supportsDriveRedirection ())
        {
            DrvRedirPanelLoader loader = new DrvRedirPanelLoader ();
            rv = loader.load (cl, codebase, cfg);
        }
        
        return rv;
    }

    /**
     * Loads the SAS panel lazily on the first call and keeps it. Every call, including later ones,
     * reconfigures it with the four flags. If loading failed, the method returns null and the next
     * call tries again.
     */
    SasPanel getSasPanel (
            boolean radioReleased, boolean authKey, boolean appKey, boolean auto)
    {
        if (null == sasPanel)
            sasPanel = new SasPanelLoader ().load (classLoader, baseUrl);

        if (null != sasPanel)
        {
            sasPanel.configure(radioReleased, authKey, appKey, auto);
        }
        return sasPanel;
    }

/******************************************************************************
 * Inner class that loads the drive redirection panel by reflection.
 ******************************************************************************/

    class DrvRedirPanelLoader
    {
        /**
         * The class is resolved through the given loader without being initialized. The
         * constructor is looked up by URL and by the runtime class of config, so the config's
         * exact class must match the declared parameter. Any Exception, including a missing class
         * or a failed cast, is printed and gives null.
         */
        public DriveRedirectionPanel load(ClassLoader classLoader, URL codebase,
                ConsoleConfig config)
        {
            DriveRedirectionPanel panel = null;
            Class panelClass;
            try
            {
                panelClass = Class.forName(
                        "nn.pp.drvredir.DrvRedirPanel", false, classLoader);

                Constructor constructor = panelClass.getConstructor(
                        new Class[] { URL.class, config.getClass() });

                panel = (DriveRedirectionPanel) constructor
                        .newInstance(new Object[] { codebase, config });
            }

            catch (Exception e)
            {
                System.out.println("loadDrvRedirPanel: " + e);
                e.printStackTrace();
            }
            return (panel);
        }
    }

    class SasPanelLoader
    {
        public SasPanel load (ClassLoader classLoader, URL codebase)
        {
            SasPanel panel = null;
            try
            {
                Class panelClass = Class.forName(
                        "nn.pp.sara.SasForensicPanel", false, classLoader);

                // The constructor is chosen by the runtime classes of the console's session and
                // session data, so those exact types must match its parameters. The same two
                // objects are then passed to it.
                Constructor constructor = panelClass.getConstructor(
                        new Class[] { URL.class,
                            console.m_session.getClass (),
                            console.getSessionData ().getClass () });

                panel = (SasPanel) constructor.newInstance( 
                        new Object[] { codebase, console.m_session, console.getSessionData () });
            }
    
            catch (Exception e)
            {
                System.out.println("loadSasPanel: " + e);
                e.printStackTrace();
            }
            return (panel);
        }
    }
}
