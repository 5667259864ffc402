/*
 * A timed action run by the shared TimerThread. schedule queues it to fire delay milliseconds from
 * now, and after each firing the timer queues it again at the same delay while repeating is true.
 * The next, fireTime and scheduled fields belong to TimerThread, which keeps a linked queue sorted
 * by fireTime and calls fire on its own thread. The active flag gates fire, so after cancel the
 * listener is skipped.
 */
package app.remoteconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

public class DelayedAction implements Serializable {

    int delay;

    boolean repeating = true;

    long fireTime;

    protected ActionListener listener;


    /**
     * Link to the following action in TimerThread's queue; null at the tail or when this action is
     * not queued.
     */
    DelayedAction next;


    /**
     * True while the action is in the queue. insert ignores an action that is already queued, so
     * calling schedule twice does not move its fire time.
     */
    boolean scheduled;


    boolean active;


    public DelayedAction(int delayMillis, ActionListener listener) {
        delay = delayMillis;
        this.listener = listener;
    }


    TimerThread getScheduler() {
        return TimerThread.getInstance();
    }


    /**
     * Sets the delay between notification events.
     *
     * @param delayMillis an <code>int</code>
     *                    specifying the number of milliseconds to wait before
     *                    notifying listeners
     */
    public void setDelay(int delayMillis) {
        if (delayMillis < 0) {
            throw new IllegalArgumentException(I18n.translate("Invalid delay:") + " " + delayMillis);
        }
        delay = delayMillis;
    }


    /**
     * Returns the delay between event notifications, in milliseconds.
     *
     * @return the current delay
     */
    public int getDelay() {
        return delay;
    }


    /**
     * Sets whether this action is scheduled again after it has fired.
     * Default value is true.
     *
     * @see #isRepeating
     */
    public void setRepeating(boolean flag) {
        repeating = flag;
    }


    /**
     * Returns <code>true</code> (the default) if this action is
     * scheduled again after it has fired.
     *
     * @see #setRepeating
     */
    public boolean isRepeating() {
        return repeating;
    }


    /**
     * Return the state of the scheduler for this action
     *
     * @return true if this action is in the scheduler queue
     */
    public boolean isScheduled() {
        return getScheduler().isQueued(this);
    }


    /**
     * Start the scheduler for this action to cause the listener
     * to be fired after the initial delay and, if repeating is
     * true, once again every delay milliseconds.
     */
    public void schedule() {
        active = true;
        // The delay counts from the call: with delay 1000 at time T, the first firing is due at T
        // + 1000.
        getScheduler().insert(this, System.currentTimeMillis() + getDelay());
    }


    /**
     * Remove this action from the scheduler queue and stop it
     * from repeating or firing again.
     */
    public void cancel() {
        getScheduler().remove(this);
        // Clearing repeating means a later schedule fires only once, unless setRepeating(true) is
        // called again.
        repeating = false;
        active = false;
    }


    /**
     * "Fires" this action by calling its
     * <code>ActionListener</code> with a new <code>ActionEvent</code>.
     */
    synchronized void fire() {
        if (active) {
            listener.actionPerformed(new ActionEvent(this, 0, ""));
        }
    }

}
