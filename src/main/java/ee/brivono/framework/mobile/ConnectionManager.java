/*
 * Keeps process-wide registries of tasks and protocol handlers, and forwards app lifecycle events
 * to an optional Lifecycle. openConnection picks a ProtocolHandler by the URL scheme before the
 * first colon. Handlers register themselves by name when constructed, and they put the tasks they
 * open on the pending or live list. Both task lists are static Vectors changed under the class
 * lock, while closeLiveTasks and hasClosableTasks read copies without it. While lifecycle is null,
 * the lifecycle methods return false or skip the call.
 */
package ee.brivono.framework.mobile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionManager {
	private static Vector pendingTasks = new Vector();
	private static Vector liveTasks = new Vector();
	private static Hashtable protocolHandlers = new Hashtable();
	private static Lifecycle lifecycle = null;

	public static Task openConnection(String url) throws IOException {
		// A null URL gives null rather than an exception, the same as an unknown scheme.
		if(url == null) return null;
		int idx = url.indexOf(':');
		if (idx > 0) {
			final ProtocolHandler handler = (ProtocolHandler) protocolHandlers
					.get(url.substring(0, idx));
			if (handler != null)
				return handler.open(url);
		}
		return null;
	}

	protected static synchronized Task addTask(Task task) {
		pendingTasks.addElement(task);
		return task;
	}

	/**
	 * Unlike addTask, this skips a task already on the pending list, compared by identity, so
	 * registering the same task twice adds it once.
	 */
	public static synchronized void registerTask(Task task) {
		for (int i = 0; i < pendingTasks.size(); ++i)
			if (pendingTasks.elementAt(i) == task)
				return;
		pendingTasks.addElement(task);
	}

	protected static synchronized Task addLiveTask(Task task) {
		liveTasks.addElement(task);
		return task;
	}

	/**
	 * Removes the task from both lists, so callers need not know which list holds it.
	 */
	protected static synchronized void removeTask(Task task) {
		pendingTasks.removeElement(task);
		liveTasks.removeElement(task);
	}

	/**
	 * Closes every pending task and then empties the pending list; live tasks are left alone.
	 */
	public static synchronized void clearPendingTasks() {
		closeAll(pendingTasks);
	}

	/**
	 * Iterates a snapshot of the list. Only ClosableTask entries are closed and none are removed.
	 * An exception from one task is printed and the loop goes on to the next task.
	 */
	public static void closeLiveTasks()  {
            Task[] list = new Task[liveTasks.size()];
            liveTasks.copyInto(list);
            for (int i = 0; i < list.length; ++i)
                if (list[i] instanceof ClosableTask) {
                    try {
                        list[i].close2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
	}
    /**
     * Scans a copy of the live list and returns true as soon as one ClosableTask is found.
     */
    public static boolean hasClosableTasks() {
        Task[] list = new Task[liveTasks.size()];
        liveTasks.copyInto(list);
        for (int i = 0; i < list.length; ++i)
            if (list[i] instanceof ClosableTask) {
                return true;
            }
        return false;
    }

	/**
	 * Iterates a copy, so changes that close2 makes to the Vector do not affect the loop; close
	 * errors are swallowed, and the list is cleared afterwards in every case.
	 */
	private static void closeAll(Vector tasks) {
		Task[] list = new Task[tasks.size()];
		tasks.copyInto(list);
		for (int i = 0; i < list.length; ++i)
			try {
				list[i].close2();
			} catch (Exception e) {
			}
		tasks.removeAllElements();
	}

	/**
	 * Returns true whenever a lifecycle is set, even if its setActive threw; it returns false only
	 * when none is set.
	 */
	public static boolean setActive(boolean flag) {
		if (lifecycle != null) {
			try {
				lifecycle.setActive(flag);
			} catch (Exception e) {
			}
			return true;
		} else
			return false;
	}

	/**
	 * An exception from the lifecycle counts as not handled and gives false.
	 */
	public static boolean handleUrl(String url) {
		if (lifecycle != null) {
			try {
				return lifecycle.handleUrl(url);
			} catch (Exception e) {
				return false;
			}
		} else
			return false;
	}

	public static boolean hasLifecycle() {
		return (lifecycle != null);
	}

	/**
	 * notifyState runs before the lifecycle's pause; an exception from pause is printed, not
	 * thrown.
	 */
	public static void pause() {
		notifyState(false);
		try {
			if (lifecycle != null)
				lifecycle.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resume() {
		notifyState(true);
		try {
			if (lifecycle != null)
				lifecycle.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void notifyState(final boolean active) {
	}

	/**
	 * Constructing a handler registers it under its name, and a later handler with the same name
	 * replaces the earlier one in the table.
	 */
	public static abstract class ProtocolHandler {
		public ProtocolHandler(String name) {
			protocolHandlers.put(name, this);
		}

		public abstract Task open(String url) throws IOException;

		protected Task addTask(Task task) {
			return ConnectionManager.addTask(task);
		}

		protected Task addLiveTask(Task task) {
			return ConnectionManager.addLiveTask(task);
		}

		/**
		 * Static, so code without a handler instance can also remove a task.
		 */
		public static void removeTask(Task task) {
			ConnectionManager.removeTask(task);
		}
	}
}
