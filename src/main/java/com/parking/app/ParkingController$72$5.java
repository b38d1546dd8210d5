/*
 * This Refreshable is built around a caught exception. Its refresh ends loading, fetches the form
 * registered as stopForm and may reset that form's state, while isReady reports that the stop is
 * done.
 */
package com.parking.app;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.model.ServiceException;

class ParkingController$72$5 implements com.app.payment.Refreshable {
	
	ParkingController$72$5(final ParkingController$72 outer, final Exception error) {
		this.outer = outer;
		this.error = error;
	}
	
	@Override
	public void refresh() {
		outer.controller.stopLoading();
		final com.codename1.l.r form = outer.controller.formManager.getForm("stopForm");
		// The stop form state is reset only when the outer object has no pending value.
		if (outer.pending == null) {
			outer.controller.setStopFormState(form, true, outer.controller.activeSession);
		}
		// Only a ServiceException whose url equals err_park_none starts a new payment request,
		// queued through callSerially rather than run inline; the literal comes first, so a null
		// url simply fails the test.
		if (error instanceof ServiceException && "err_park_none".equals(((ServiceException)error).url)) {
			MobileApp.callSerially(new ParkingController$72$5$1(this));
		}
	}
	
	@Override
	public boolean isReady() {
		// Each call to isReady notifies the controller with the stop info before returning true.
		outer.controller.onStopDone(outer.stopInfo);
		return true;
	}
	
	final ParkingController$72 outer;
	final Exception error;
}
