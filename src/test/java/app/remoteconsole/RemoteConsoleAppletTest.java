/*
 * Runs RemoteConsoleApplet under a hand-made AppletStub that reads its parameters from the shared
 * params map and reports a fixed loopback URL as both document and code base. As the class comment
 * says, the applet is added to a Frame before init. The single test first runs init with a
 * Japanese default locale and checks that the embedded console takes that locale. It then removes
 * SESSION_ID and expects init to end in ThreadDeath, with destroy still completing afterwards.
 */
package app.remoteconsole;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** The applet in a plain host that, like the applet host, adds it to a window before init. */
public class RemoteConsoleAppletTest
{
    /**
     * Parameters the stub hands out. Entries stay in the map across applet() calls, so the second
     * applet still sees PORT but no longer SESSION_ID.
     */
    private final Map<String, String> params = new HashMap<String, String>();

    private RemoteConsoleApplet applet()
    {
        RemoteConsoleApplet a = new RemoteConsoleApplet();
        a.setStub(new AppletStub()
        {
            public boolean isActive()
            {
                return true;
            }

            public URL getDocumentBase()
            {
                return getCodeBase();
            }

            public URL getCodeBase()
            {
                try
                {
                    return new URL("http://127.0.0.1/");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }

            public String getParameter(String name)
            {
                return params.get(name);
            }

            public AppletContext getAppletContext()
            {
                // No applet context: anything the applet asks of it gets null.
                return null;
            }

            public void appletResize(int width, int height)
            {
            }
        });
        // The applet has a parent window before init runs; this Frame is not shown.
        new Frame().add(a);
        return a;
    }

    @Test
    public void embeddedConsoleTakesTheAppletLocaleAndAFailedStartStillCloses()
    {
        Locale old = Locale.getDefault();
        // Set before init so the console can pick up the default locale; the finally block
        // restores the old one even when the assertion fails.
        Locale.setDefault(Locale.JAPAN);
        try
        {
            params.put("PORT", "1");
            params.put("SESSION_ID", "demo");
            RemoteConsoleApplet a = applet();
            a.init();
            // The applet's first child must be the AppletPanel, or this cast throws
            // ClassCastException.
            assertEquals(Locale.JAPAN, ((AppletPanel) a.getComponent(0)).console.m_locale);
            a.destroy();
        }
        finally
        {
            Locale.setDefault(old);
        }
        // Without SESSION_ID, init is expected to stop by throwing ThreadDeath; a normal return
        // from init reaches fail().
        params.remove("SESSION_ID");
        RemoteConsoleApplet failed = applet();
        try
        {
            failed.init();
            fail();
        }
        catch (ThreadDeath stopped)
        {
        }
        // destroy must still complete after the failed init.
        failed.destroy();
    }
}
