package ee.brivono.framework.mobile.menu;

import com.codename1.l.h.f;
import com.codename1.l.m;

public class TimedRunner extends m implements Tagged {

    private f timer;
    private Runnable pendingTask;
    private boolean armed = false;

    public TimedRunner() {
    }

    public void setTimer(f timer) {
        this.timer = timer;
    }

    /**
     * Remembers the task so resumeScheduled can hand it to schedule again.
     */
    public void schedule(Runnable task) {
        pendingTask = task;
        setTimer(f.a(5000, true, this, task));
    }

    public void resumeScheduled() {
        if (armed) {
            if (pendingTask != null) {
                schedule(pendingTask);
            }
            armed = false;
        }
    }

}
