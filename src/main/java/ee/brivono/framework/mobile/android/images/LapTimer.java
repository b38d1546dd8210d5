/*
 * Prints, with a label, the milliseconds since the previous lap and since construction.
 */
package ee.brivono.framework.mobile.android.images;

class LapTimer {

	private long lastLapTime;
	private long startTime;

	public LapTimer() {
		lastLapTime = System.currentTimeMillis();
		startTime = lastLapTime;
	}
	
	public void logLap(final String label) {
		long now = System.currentTimeMillis();
		System.out.println("LOG " + label + " " + (now - lastLapTime) + " " + (now - startTime));
		lastLapTime = now;
	}

}
