/*
 * Fills the "outletPanel" container with one button per outlet string, each built from a
 * ConnectorUtils entry. Buttons use the entry's description and images, share the "radioGroup"
 * group, and carry "selectorArrow.png". buildOutletPanel wires a press to a form task via
 * createFormCallback, while buildOutletButtons accepts any callback.
 */
package com.parking.app;

import com.app.payment.ConnectorUtils;
import com.app.payment.ZoneEntry;
import com.b.a.ticket.TextCallback;
import com.codename1.l.ac;
import com.codename1.l.k;
import com.codename1.l.p;
import com.codename1.l.r;
import com.codename1.l.t;

import ee.brivono.framework.mobile.MobileApp;

public class OutletPanelBuilder {

	public static void buildOutletPanel(final r form, final ParkingController app, final MobileApp mobileApp, String[] outlets) {
		buildOutletButtons(form, app, mobileApp, outlets, new TextCallback() {
			@Override
			public void accept(String outletName) {
				app.runTask(app.createFormCallback(form, outletName, false, null));
			}
		});
	}

	public static void buildOutletButtons(final r form, final ParkingController app, final MobileApp mobileApp, String[] outlets, final TextCallback callback) {
		k outletPanel = mobileApp.findFormContainer("outletPanel", form);

		outletPanel.I();

		final t selectorArrow = mobileApp.loadResource("selectorArrow.png");
		for (int i = 0; i < outlets.length; i++) {
			// The entry supplies the name passed to the callback, the description, and the image
			// prefix for "<prefix>inactive.png" and "<prefix>active.png".
			final ZoneEntry entry = ConnectorUtils.buildOutputEntry(app, outlets[i]);

			ac btn = new ac();
			btn.h(entry.getName());
			btn.a_("outletButton");

			btn.b(entry.getDescription());

			String imageNamePrefix = entry.getImagePrefix();
			t inactive = mobileApp.loadResource(imageNamePrefix + "inactive.png");
			btn.e(inactive);
			btn.c(mobileApp.loadResource(imageNamePrefix + "active.png"));

			p bFont = btn.aL().l();
			// w starts at 1.2 × inactive.j(), so 50 gives 60. Without an inactive image it is 3 ×
			// selectorArrow.j(). It is then raised to bFont.a(description) when that is larger.
			int w;
			if (inactive != null) {
				w = (int) (inactive.j() * 1.2d);
			} else {
				w = 3 * selectorArrow.j();
			}
			w = Math.max(w, bFont.a(entry.getDescription()));
			btn.i(w);
			// Height adds the inactive image's k() (0 when there is no image), the arrow's k() and
			// bFont.a().
			int h = (inactive != null ? inactive.k() : 0) + selectorArrow.k() + bFont.a();
			btn.j(h);

			btn.d("radioGroup");

			btn.b("selectorImage", selectorArrow);

			outletPanel.p(btn);
			btn.a(new com.codename1.l.b.b_2() {
				@Override
				public void a(com.codename1.l.b.a_2 event) {
					// Reports the entry's name, not the raw outlet string from the array.
					callback.accept(entry.getName());
				}
			});
		}
	}

}
