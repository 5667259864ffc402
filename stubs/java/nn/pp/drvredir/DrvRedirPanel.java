/*
 * A stand-in for the separately delivered drive-redirection module, built with the main sources
 * so that ConsoleFrame can load it by name. It only shows one row per drive (a local root to
 * offer and a Redirect checkbox); nothing is sent to the device.
 */
package nn.pp.drvredir;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.remoteconsole.ConsoleConfig;
import app.remoteconsole.DriveRedirectionPanel;

public class DrvRedirPanel extends DriveRedirectionPanel
{
    private final List<Checkbox> redirectBoxes = new ArrayList<Checkbox>();
    private Frame frame;

    /** One row per drive of config.driveCount, at least one. */
    public DrvRedirPanel(URL codeBase, ConsoleConfig config)
    {
        int drives = Math.max(1, config.driveCount);
        setLayout(new GridLayout(drives, 1));
        for (int i = 1; i <= drives; i++)
        {
            Panel row = new Panel();
            row.add(new Label("Drive " + i));
            Choice roots = new Choice();
            File[] fileRoots = File.listRoots();
            if (fileRoots != null)
            {
                for (File root : fileRoots)
                {
                    roots.add(root.getPath());
                }
            }
            String home = System.getProperty("user.home");
            if (home != null)
            {
                roots.add(home);
            }
            row.add(roots);
            Checkbox redirect = new Checkbox("Redirect");
            redirectBoxes.add(redirect);
            row.add(redirect);
            add(row);
        }
    }

    /** Remembers the frame the panel is shown in. */
    public void attachTo(Frame frame)
    {
        this.frame = frame;
        validate();
    }

    /** Ends every redirection: unticks each Redirect checkbox. */
    public void release()
    {
        for (Checkbox redirect : redirectBoxes)
        {
            redirect.setState(false);
        }
    }
}
