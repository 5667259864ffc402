/*
 * The base of the separately loaded forensic panel that ConsoleFrame can show at its bottom edge.
 */
package app.remoteconsole;

import java.awt.Panel;

abstract class SasPanel extends Panel
{
    abstract void configure(boolean radioReleased, boolean authKey, boolean appKey,
        boolean auto);
}
