/*
 * TimerTask that takes its Timer from a TimerProvider and may be scheduled only once. Each
 * schedule method goes through getTimer, which fetches the owner's current timer on the first
 * call; any later call prints an error and schedules nothing. run calls execute only while the
 * owner still returns the same timer, so runs of a replaced timer are skipped.
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.notify.TimerProvider;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ScheduledTask extends TimerTask {
    private Timer timer;
    private TimerProvider owner;
    private boolean scheduled;

    public ScheduledTask(TimerProvider owner) {
        this.owner = owner;
        scheduled = false;
    }

    public abstract void execute();

    /**
     * Returns false when the owner has no timer or the task was already scheduled.
     */
    public boolean scheduleAtFixedRate(long delay, long period) {
        Timer timer = this.getTimer();
        if (timer != null) {
            timer.scheduleAtFixedRate(this, delay, period);
            return true;
        }
        return false;
    }

    public void scheduleOnce(long delay) {
        Timer timer = this.getTimer();
        if (timer != null)
            timer.schedule(this, delay);
    }

    public void scheduleAt(Date when) {
        Timer timer = this.getTimer();
        if (timer != null)
            timer.schedule(this, when);
    }

    private Timer
    getTimer() {
        // The flag is set before asking the owner, so even a null timer uses up the one allowed
        // call.
        if (!scheduled) {
            scheduled = true;
            timer = owner.getTimer();
            if (timer != null)
                return timer;
            else
                return null;
        } else {

            try {
                throw new Exception("Error: schedule can be called only once!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Comparing by identity against the owner's current timer lets a provider retire old tasks by
     * switching to a new Timer.
     */
    @Override
    public void run() {
        if (owner.getTimer() == timer)
            execute();
    }
}
