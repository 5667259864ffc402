/*
 * Once a second, writes transfer rates and, optionally, a frame count into the panel's status
 * text. setStats supplies the two statistics sources and schedules a repeating 1000 ms
 * DelayedAction, whose timer thread calls actionPerformed. incrementFrames counts frames, and each
 * tick takes and resets both that count and the outgoing byte count, so both read as per-second
 * values.
 */
package app.remoteconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

public class StatsUpdater implements ActionListener {

    /** Source for incoming streaming statistics. */
    StatsSource inStats;


    /** Source for outgoing streaming statistics. */
    StatsSource outStats;


    ServerConsolePanelBase panel;


    DelayedAction timer;


    boolean showFps = false;


    int frameCount = 0;


    /**
     * Constructor for status updater.
     */
    StatsUpdater(ServerConsolePanelBase panel) {
        this.panel = panel;
        // Repeats by default, so once scheduled it fires every second until it is cancelled.
        timer = new DelayedAction(1000, this);
    }


    /**
     * Starts statistics collecting.
     *
     * @param inStats source for incoming streaming statistics.
     * @param outStats source for outgoing streaming statistics.
     */
    public void setStats(StatsSource inStats, StatsSource outStats) {
        this.inStats = inStats;
        this.outStats = outStats;
        // Must run before the first tick, since updateStatus reads both sources. Calling it again
        // leaves the already queued timer where it is.
        this.timer.schedule();
    }


    /**
     * Sets whether to display the FPS value.
     */
    public void setShowFps(boolean showFps) {
        this.showFps = showFps;
    }


    public void incrementFrames() {
        synchronized (this) {
            this.frameCount++;
        }
    }


    /**
     * The frame count is read and reset in one locked step, so frames counted during the swap are
     * not lost.
     */
    private int takeFrames() {
        int count;
        synchronized (this) {
            count = frameCount;
            frameCount = 0;
        }
        return count;
    }


    /**
     * Called by the timer; updates the status text.
     * <p>
     * @param evt the <code>ActionEvent</code> object
     */
    public void actionPerformed(ActionEvent evt) {
        updateStatus();
    }


    /**
     * Writes the current transfer rates and, if enabled, the frame
     * count to the panel's status text.
     */
    private void updateStatus() {
        String s = "";
        ByteStats bin = inStats.getStats();
        int bout = outStats.takeByteCount();
        // Taken on every tick, so the count shown once the display is turned on is one second's.
        int frames = takeFrames();
        if (showFps) {
            s += " " + I18n.translate("Fps:") + " " + frames;
        }
        s += MessageFormat.format(" " + I18n.translate("In: {0} Out: {1}"), new Object[]{
                    formatRate(bin.byteRate), formatRate(bout)});
        panel.setStatusText(s);
    }


    private String formatRate(int rate) {
        String s;
        // Above 1024 the rate is shown in whole KB/s by integer division: 2560 gives "2 KB/s",
        // while exactly 1024 stays "1024 B/s".
        if (rate > 1024) {
            s = Integer.toString(rate / 1024) + " " + I18n.translate("KB/s");
        } else {
            s = Integer.toString(rate) + " " + I18n.translate("B/s");
        }
        return s;
    }

}
