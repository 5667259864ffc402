/*
 * Checks how ArgumentApplet reads command-line arguments. Names are marked by '-' or '/' and
 * matched in any case and by prefix. The test also covers numbered values and required names, and
 * the messages startPanel gives when the host or the authentication is missing.
 */
package app.remoteconsole;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArgumentAppletTest
{
    @Test
    public void parameterLookupRules() throws Exception
    {
        // P2 is absent, so P3 lies past the gap, and -LAST is the final argument with nothing
        // after it to serve as its value.
        ArgumentApplet a = new ArgumentApplet(new String[] {
            "-hostname", "srv1", "/PORT", "5900", "-P0", "a", "-P1", "b", "-P3", "d", "-LAST" });
        assertEquals("prefix and case", "srv1", a.getParameter2("Host", false));
        assertEquals("5900", a.getParameter2("port", true));
        assertNull("a flag in the last position has no value", a.getParameter2("LAST", false));
        assertArrayEquals("numbered values end at a gap", new String[] { "a", "b" },
            a.getParameterValues("P"));
        try
        {
            // A true second argument makes the name required, so a missing one throws with the
            // name in quotes.
            a.getParameter2("SESSION_ID", true);
            fail();
        }
        catch (Exception e)
        {
            assertEquals("Required parameter \"SESSION_ID\" not found", e.getMessage());
        }
    }

    @Test
    public void startWithoutHostOrAuthenticationFails()
    {
        assertStartFails("Required parameter \"HOST\" not found", "-SESSION_ID", "demo");
        assertStartFails("No authentication parameters found", "-HOST", "127.0.0.1");
    }

    private void assertStartFails(String message, String... args)
    {
        ArgumentApplet a = new ArgumentApplet(args);
        a.createPanel();
        try
        {
            a.startPanel(true);
            fail();
        }
        catch (Exception e)
        {
            assertEquals(message, e.getMessage());
        }
    }
}
