/*
 * Receives the key presses and releases of a KeyEventHandler; the console session implements it
 * and sends each key to the device.
 */
package nn.pp.rckbd;

public interface KeyboardListener
{
    /**
     * A key went down (pressed true) or up.
     *
     * @param keyNo key number, as KeyTranslator gives it
     */
    void keyChanged(short keyNo, boolean pressed);
}
