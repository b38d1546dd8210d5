package ee.brivono.framework.mobile.menu;

public class ThreadLauncher {

    /**
     * Starts a new thread on every call; nothing is kept to join or stop it.
     */
    public static void start4(final Runnable task) {
        new Thread(task).start();
    }

}
