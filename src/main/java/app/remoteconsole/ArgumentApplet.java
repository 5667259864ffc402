/*
 * Feeds command-line arguments to the console panel as if they were applet parameters, and main
 * hosts that panel in a HostFrame. A parameter is found by scanning for an argument that starts
 * with "/NAME" or "-NAME", ignoring case, and taking the argument after it. createPanel must run
 * before startPanel, because startPanel uses the panel that createPanel builds. Errors are
 * reported by throwing, so a missing required parameter ends startup in main's catch block.
 */
package app.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.text.MessageFormat;

public class ArgumentApplet implements ServerApi
{
    private String arguments[];
    private AppletPanel panel;

    public void reportError(String err)
        throws Exception
    {
        throw new Exception (err);
    }

    public String getDefaultHost ()
         throws Exception
    {
        return getParameter2 ("HOST", true);
    }

    /**
     * Matching is by prefix, so a flag such as "-HOSTNAME" also matches a lookup of "HOST". The
     * first match that has a following argument wins, and a matching flag in the last position is
     * passed over. Example: for args {"-host", "srv1"} and which "host", the result is "srv1".
     */
    public String getParameter2(String which, boolean throwException) 
        throws Exception 
    {
        String rv = null;
        which = which.toUpperCase ();

        for (int i = 0; i < arguments.length; i++) 
        {
        String arg = arguments[i].toUpperCase ();
            if (arg.startsWith ("/"+which) || arg.startsWith ("-"+which)) 
            {
                if (i + 1 < arguments.length) 
                {
                    rv = arguments[i + 1];
                    break;
                }
            }
        }

        // Only a required parameter that was not found raises an error. Optional lookups simply
        // return null.
        if (rv == null && throwException) {
        String msg = MessageFormat.format (
        I18n.translate("Required parameter \"{0}\" not found"), which);
            reportError (msg);
        }

        return rv;
    }

    /**
     * Collects the numbered parameters NAME0, NAME1 and so on, and stops at the first missing
     * index, so a gap ends the list: "-P0 a -P2 b" gives {a}. The first loop counts the values and
     * the second reads each one again to fill the array.
     */
    public String[] getParameterValues (String which) 
        throws Exception
    {
        int count = 0;
        
        while (null != getParameter2 (which+count, false))
            count++;
        
        String[] vals = new String[count];
        
        for (int i = 0; i < count; i++)
            vals[i] = getParameter2 (which+i, false);
        
        return vals;
    }

    public ArgumentApplet(String args[]) 
    {
        arguments = args;
    }

    public Panel createPanel ()
    {
        panel = new AppletPanel (this, null);
        return panel;
    }
    
    public void startPanel(boolean clusterMode) 
        throws Exception
    {
        // The panel field stays null until createPanel has run, so this call depends on that
        // order.
        panel.startApplet (clusterMode, null, null);
    }

    public static void main(String arguments[]) 
    {
        ArgumentApplet argumentApplet = new ArgumentApplet (arguments);
        HostFrame hostFrame;
        
        try 
        {
            hostFrame = new HostFrame ();
            hostFrame.add(argumentApplet.createPanel (),
                    BorderLayout.CENTER);
            argumentApplet.startPanel(true);
        } 
        catch (Exception e) 
        {
            e.printStackTrace ();
        }
    }
}
