/*
 * A two-method callback: onResult receives the PaymentResponse, and onError receives the
 * exception.
 */
package com.app.payment;

import com.b.permit.response.PaymentResponse;

public interface ResultListener {
	public void onResult(PaymentResponse response);

	public void onError(Exception error);
}
