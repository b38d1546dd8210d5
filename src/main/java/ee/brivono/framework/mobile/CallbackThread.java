/*
 * Runs queued Runnable tasks on one lazily created background thread held in a static field.
 * startInstance() builds and starts it, stopInstance() clears the running flag, wakes the thread
 * and drops the reference, and interruptInstance() interrupts it. The thread waits on a private
 * lock while the queue is empty, then drains it in batches through runPending().
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.collections.ObjectList;

/**
 * Background thread that runs queued Runnables.
 */
public class CallbackThread extends Thread {

	public static void interruptInstance() {

		if (instance != null) {
			instance.interrupt();
		}
	}

	public static void stopInstance() {

		if (instance != null) {

			try {
				instance.running = false;
			} catch (Exception e) {
			}

			try {
				synchronized (instance.lock) {
					// Wakes a thread blocked in lock.wait() so the loop rechecks running and
					// exits.
					instance.lock.notifyAll();
				}
			} catch (Exception e) {
			}

			instance = null;
		}
	}

	public static void startInstance() {

		if (instance == null) {
			instance = new CallbackThread();
		}
	}
	private static CallbackThread instance;
	private boolean running = true;
	private ObjectList queue;
	private final Object lock = new Object();

	private CallbackThread() {

		try {
			queue = (ObjectList)ConnectionManager.openConnection("now-util:getNewNOWArrayList?get").run2(StringUtil.cacheGet("appClassInstance"));
		} catch (Exception e) {

			System.out.println("now-util:getNoSyncProvider error: " + e);
			e.printStackTrace();
		}

		setPriority(4);
		start();
	}

	@Override
	public void run() {

		while (running) {

			synchronized (lock) {

				// This is an if, not a loop: a spurious or interrupt wakeup reaches runPending()
				// with nothing queued, which then does nothing.
				if (queue.isEmpty()) {
					try {
						lock.wait();
					} catch (Exception e) {
					}
				}
			}

			runPending();
		}
	}

	// Takes a snapshot of the queued tasks under the lock, then runs them outside of it.
	private void runPending() {

		int length = 0;

		synchronized (lock) {
			length = queue.size();
		}

		if (length > 0) {

			Runnable[] runs;

			synchronized (lock) {

				length = queue.size();
				runs = new Runnable[length];

				for (int i = 0; i < runs.length; i++) {
					runs[i] = (Runnable)queue.get(i);
				}

				if (length == queue.size()) {
					queue.clear();
				} else {
					for (int i = 0; i < length; i++) {
						queue.removeAt(0);
					}
				}
			}

			int i = 0;

			// After a stop, the rest of the snapshot is skipped; those tasks were already removed
			// from the queue, so they are dropped.
			while (running && i < length) {
				runs[i++].run();
			}
		}
	}
}
