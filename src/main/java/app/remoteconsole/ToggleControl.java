/*
 * A checkbox control of the console toolbar that may be hidden: a hidden toggle is built and
 * keeps its state, but no layout shows it.
 */
package app.remoteconsole;

import java.awt.Checkbox;

public class ToggleControl extends Checkbox
{
    private boolean hidden;

    public ToggleControl(String label, boolean state, boolean hidden)
    {
        super(label, state);
        this.hidden = hidden;
    }

    public boolean isHidden()
    {
        return hidden;
    }
}
