/*
 * A panel that holds one control, so the control keeps its preferred size inside a layout.
 */
package app.remoteconsole;

import java.awt.Component;
import java.awt.Panel;

public class ComponentBox extends Panel
{
    public ComponentBox(Component c)
    {
        add(c);
    }
}
