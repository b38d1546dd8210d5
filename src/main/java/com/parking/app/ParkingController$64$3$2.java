package com.parking.app;

import com.b.permit.response.PaymentResponse;

class ParkingController$64$3$2 implements com.app.payment.ResultListener {
	
	ParkingController$64$3$2(final ParkingController$64$3 outer) {
		this.outer = outer;
	}
	
	/**
	 * A non-null response continues through runOnFormThread. A null response falls back to retry,
	 * which redisplays the form.
	 */
	@Override
	public void onResult(final PaymentResponse response) {
		if (response != null) {
			{
				outer.outer.controller.runOnFormThread(new ParkingController$64$3$2$1(this, response));
				return;
			}
		}
		outer.retry();
	}
	
	/**
	 * Failures from source selection are reported through reportFailure with a described
	 * throwable.
	 */
	@Override
	public void onError(final Exception error) {
		outer.outer.reportFailure(outer.outer.form, outer.outer.controller.describeThrowable(error), error);
	}
	
	final ParkingController$64$3 outer;
}
