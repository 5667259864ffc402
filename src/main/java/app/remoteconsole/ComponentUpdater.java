/*
 * Callback type whose subclasses apply some change to a given AWT component.
 */
package app.remoteconsole;

import java.awt.Component;

abstract class ComponentUpdater {

    protected abstract void updateComponent(Component box);

}
