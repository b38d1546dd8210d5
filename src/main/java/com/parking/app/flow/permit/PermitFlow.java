package com.parking.app.flow.permit;

import com.codename1.l.r;
import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;

/**
 * The permit screens' flow, started again when the account is checked for the funds and park screens (login mode
 * 4): the city of the permit screens is detected afresh the next time they open. Nothing is shown now.
 */
public class PermitFlow {

	public static void start(final ParkingController controller) {
		controller.runOnFormThread(new Runnable() {
			public void run() {
				MobileApp tm = controller.getTranslationManager();
				r form = tm != null ? tm.findForm("permitVerifyForm", false) : null;
				if (form != null) {
					controller.getPermitController().resetCityDetection(form);
				}
			}
		});
	}
}
