/*
 * When the form yields an ActionDispatcher for the "actionAfterOpen" key, that key is first given
 * null, then the action passes to startAppFlow; otherwise nothing happens.
 */
package com.app.payment;

import com.b.a.ticket.ActionDispatcher;
import com.parking.app.ParkingController;
import com.codename1.l.r;

public class PendingActionRunner {

	public static void runPendingAction(r form, ParkingController ctrl) {
		ActionDispatcher action = (ActionDispatcher) form.e("actionAfterOpen");
		if (action != null) {
			form.b("actionAfterOpen", (Object) null);
			ctrl.startAppFlow(action);
		}
	}
}
