/*
 * Lets a menu listener read the value tied to the chosen entry straight from the item, through the
 * public data field.
 */
package app.remoteconsole;

import java.awt.CheckboxMenuItem;

/**
 * A checkbox menu item that contains a data object.
 */

class DataCheckboxMenuItem extends CheckboxMenuItem {

    public Object data;


    /**
     * Constructor.
     */
    public DataCheckboxMenuItem(String label, Object data, boolean state) {
        super(label, state);
        this.data = data;
    }

}
