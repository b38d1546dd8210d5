package ee.brivono.framework.mobile.notify;

public class PauseGate {

    private static boolean paused = false;
    private static boolean flag = false;
    private static final Object lock = new Object();

    /**
     * Sleeps for ms, ignoring interruption, then waits on lock for as long as paused is set.
     */
    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        awaitResume();
    }

    private static void awaitResume() {
        if (!paused)
            return;
        synchronized (lock) {
            while (paused) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Returns true once for each time flag is set, clearing it.
     */
    public static boolean consumeFlag() {
        if (flag) {
            flag = false;
            return true;
        }
        return false;
    }

}
