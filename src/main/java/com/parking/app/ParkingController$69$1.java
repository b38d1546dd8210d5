package com.parking.app;

import com.codename1.l.h_2;
import com.app.payment.StationInfo;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.ParkingSession;

/**
 * Checks the restarted valet session against the selected location. It either shows an error and
 * returns to location select, or fills and shows the confirm form.
 */
class ParkingController$69$1 implements Runnable {
	
	ParkingController$69$1(final ParkingController$69 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		final com.codename1.l.r form = outer.controller.formManager.getForm("valetStartForm");
		final String bw = outer.controller.formManager.findTable("ticketNumber", form).bw();
		final StationInfo selLocation = (StationInfo)outer.controller.formManager.getForm("valetVerifyForm").e("selLocation");
		final ParkingSession session = outer.parkingSession.getSession();
		// When the location's phone differs from the session's funds label, the
		// no-parking-in-location message is shown.
		if (!selLocation.getPhone().equals(session.getFundsLabel())) {
			// The message template's %location and %ticketNumber placeholders take the location
			// name and the ticket number.
			final String replaceAll = StringUtil.replaceAll(StringUtil.replaceAll(outer.controller.resolve("valetErrorNoParkingInSelectedLocation"), "%location", selLocation.getName()), "%ticketNumber", bw);
			outer.controller.showFormNow(replaceAll, false);
			final com.codename1.l.r form2 = outer.controller.formManager.getForm("valetLocationSelectForm");
			outer.controller.formManager.findScroll("locationSelectCombo", form2).a(0);
			outer.controller.showForm2("valetLocationSelectForm");
		}
		else {
			final com.codename1.l.r form3 = outer.controller.formManager.getForm("valetConfirmForm");
			// The confirm step later reads this session id back as stop data.
			form3.b("sessionID", session.sessionID);
			outer.controller.formManager.findTable("operatorIcon", form3).b("zoneLogo", outer.parkingSession.getLogo());
			outer.controller.formManager.findTable("ticketNumber", form3).b(bw);
			final h_2 scroll = outer.controller.formManager.findScroll("durationCombo", form);
			final h_2 scroll2 = outer.controller.formManager.findScroll("rateCombo", form);
			outer.controller.formManager.findTable("deliveryTime", form3).b("" + scroll.H());
			// In the price template, %cost takes the session cost and %rate takes the rate combo's
			// H() value as text.
			outer.controller.formManager.findTable("price", form3).b(StringUtil.replaceAll(StringUtil.replaceAll(outer.controller.resolve("valetConfirm.price"), "%cost", session.cost), "%rate", "" + scroll2.H()));
			outer.controller.formManager.findTable("convenienceFee", form3).b(session.convenienceFee);
			outer.controller.formManager.findTable("total", form3).b(session.total);
			outer.controller.showForm2("valetConfirmForm");
		}
	}
	
	final ParkingController$69 outer;
}
