package com.parking.app;

import com.codename1.l.aj;

/**
 * Queued after a failure. On verifyForm it clears the start zone field before handleSessionError
 * runs.
 */
class ParkingController$64$4 implements Runnable {
	
	ParkingController$64$4(final ParkingController$64 outer, final com.codename1.l.r form, final String message, final Exception error) {
		this.outer = outer;
		this.form = form;
		this.message = message;
		this.error = error;
		zoneFieldFilled = false;
	}
	
	@Override
	public void run() {
		// zoneFieldFilled becomes true only when the field exists and was cleared, and the refresh
		// step depends on it.
		if (form != null && "verifyForm".equals(form.bf())) {
			final aj spinner = outer.controller.formManager.findSpinner("startZoneField", form);
			if (spinner != null) {
				spinner.b("");
				zoneFieldFilled = true;
			}
		}
		outer.controller.handleSessionError(message, error, new ParkingController$64$4$1(this), new ParkingController$64$4$2(this));
	}
	
	final ParkingController$64 outer;
	final com.codename1.l.r form;
	final String message;
	final Exception error;
	boolean zoneFieldFilled;
}
