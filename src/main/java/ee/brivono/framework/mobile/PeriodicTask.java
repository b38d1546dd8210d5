/*
 * Debounces work. Each schedule() records the time and posts a check through the subclass's
 * postDelayed() after 5000 ms. A check runs execute() only if no newer schedule() call came in
 * since, so a burst of calls leads to one run. Exceptions from execute() are printed, not
 * rethrown.
 */
package ee.brivono.framework.mobile;

public abstract class PeriodicTask {

	private long lastScheduled;
	final long interval = 5000L;

	// Runs execute() once no further schedule() call has happened for the interval.
	public void schedule() {
		
		this.lastScheduled = System.currentTimeMillis();
		
		postDelayed(new Runnable() {
			
			public void run() {
				
				if (PeriodicTask.this.lastScheduled + PeriodicTask.this.interval <= System.currentTimeMillis()) {
					
					try {						
						PeriodicTask.this.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, interval);
	}

	public abstract void execute();
	public abstract void postDelayed(Runnable task, long delay);
}
