/*
 * A single background thread that fires DelayedAction objects when they fall due. Actions sit in a
 * singly linked list starting at head, kept sorted by fireTime. insert, remove and
 * processDueTimers all synchronize on the thread object, and run holds that monitor except while
 * it waits. insert notifies the waiting loop so it works out again how long to sleep. getInstance
 * creates and starts the thread on first use; shutdown clears running and drops the instance, so a
 * later getInstance builds a new thread.
 */
package app.remoteconsole;

class TimerThread extends Thread {
    /**
     * The single (shared) instance of TimerThread.
     */
    private static TimerThread instance;
    /**
     * The head of the Timer task queue.
     */
    DelayedAction head;
    /**
     * The flag that tells if this thread is running.
     */
    boolean running = true;

    /**
     * Constructor.
     */
    private TimerThread() {
        // Started from the constructor, so getInstance always returns a thread that has been
        // started.
        start();
    }

    /**
     * Shuts down the single (shared) instance of TimerThread.
     */
    public static void shutdown() {
        synchronized (lock) {
            if (instance != null) {
                instance.running = false;
                try {
                    synchronized (instance) {
                        instance.notify();
                    }
                } catch (IllegalMonitorStateException imse) {
                    /* ignored */
                }
            }
            // Cleared unconditionally, so the next getInstance creates and starts a fresh thread.
            instance = null;
        }
    }

    /**
     * Private lock for protecting the shared instance of TimerThread.
     */
    private static final Object lock = new Object();

    /**
     * Returns the single (shared) instance of TimerThread.
     * This instance is started and running, and should be
     * manipulated only through the synchronized methods of TimerThread.
     *
     * @return TimerThread internal instance
     */
    public static TimerThread getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TimerThread();
            }
            return instance;
        }
    }

    /**
     * Inserts a new task into the queue.
     *
     * @param timer the timer task to insert
     */
    synchronized void insert(DelayedAction timer, long fire) {
        // An action that is already queued keeps its place and its fire time.
        if (timer.scheduled)
            return;
        DelayedAction prev = null;
        DelayedAction entry = head;
        // Walks past entries due at or before fire, so actions with equal times keep their
        // insertion order. With times 100, 200, 200 queued, a new 200 goes after both existing
        // 200s.
        while (entry != null && entry.fireTime <= fire) {
            prev = entry;
            entry = entry.next;
        }
        if (prev == null) {
            head = timer;
        } else {
            prev.next = timer;
        }
        timer.fireTime = fire;
        timer.next = entry;
        timer.scheduled = true;
        // Wakes run from its wait, so a new and earlier head shortens the sleep.
        notify();
    }

    /**
     * Removes a task from the queue.
     *
     * @param timer the timer task to remove
     */
    synchronized void remove(DelayedAction timer) {
        // Actions that are not queued are ignored, so a second remove has no effect.
        if (!timer.scheduled)
            return;
        DelayedAction prev = null;
        DelayedAction entry = head;
        boolean found = false;

        while (entry != null) {
            if (entry == timer) {
                found = true;
                break;
            }
            prev = entry;
            entry = entry.next;
        }

        if (!found)
            return;
        if (prev == null) {
            head = timer.next;
        } else {
            prev.next = timer.next;
        }
        // Resets the link fields so the action can be inserted again later.
        timer.fireTime = 0;
        timer.next = null;
        timer.scheduled = false;
    }

    synchronized boolean isQueued(DelayedAction timer) {
        return timer.scheduled;
    }

    /**
     * Fires all the queued tasks that are due (according to the system clock).
     *
     * @return the time in ms until the first entry in the list is due.
     *         If there are no elements in the queue, the return value is 0,
     *         which indicates "wait forever" when used with the wait() method.
     */
    synchronized long processDueTimers() {

        // Stays 0 when the queue runs empty, and wait(0) means waiting with no timeout.
        long waitTime = 0;
        for (; ; ) {
            DelayedAction entry = head;
            if (entry == null)
                break;
            long currentTime = System.currentTimeMillis();
            long differenceMillis = entry.fireTime - currentTime;
            if (differenceMillis <= 0) {
                try {
                    // The listener runs on this thread while the queue monitor is held, so a slow
                    // listener delays every other action.
                    entry.fire();
                } catch (SecurityException se) {
                }
                // If the listener called cancel, the action is already out of the queue and this
                // call does nothing. It is also not queued again, because cancel cleared
                // repeating.
                remove(entry);
                if (entry.isRepeating()) {
                    // The next time counts from this pass's clock reading, not from the old
                    // fireTime, so a late firing pushes later ones back rather than catching up.
                    insert(entry, currentTime + entry.getDelay());
                }
                try {
                    // Waiting 1 ms releases the monitor between firings, so other threads can
                    // insert or remove actions.
                    wait(1);
                } catch (InterruptedException ex) {}
            } else {
                // The head is not yet due, so this returns its remaining time: fireTime 5000 at
                // time 4200 gives 800 ms.
                waitTime = differenceMillis;
                break;
            }
        }
        return waitTime;
    }

    /**
     * The implementation of the TimerThread as a Thread.
     */
    public synchronized void run() {
        try {
            while (running) {
                long waitTime = processDueTimers();
                // This should catch ThreadDeath when we're killed.
                try {
                    // Sleeps until the head is due or insert notifies; wait releases the monitor
                    // in the meantime. A shutdown whose notify ended one of processDueTimers'
                    // short waits is seen here, so the thread does not sleep on with an empty queue.
                    if (running)
                        wait(waitTime);
                } catch (InterruptedException e) {}
            }
        } catch (ThreadDeath e) {
            running = false;
            throw e;
        }
    }

}
