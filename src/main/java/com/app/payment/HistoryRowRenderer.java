/*
 * Draws one history row from an AppRegistry item: its primary text, an optional secondary text
 * below it, and an arrow image that switches to the pressed variant while the row counts as
 * selected. One renderer object is reused for every row, so the method taking the item only stores
 * it and the flag and returns this, and drawing reads those fields. The theme styles used in
 * drawing are fetched inside a Runnable given to runOnFormThread.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;
import com.codename1.l.e.f;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.j;
import com.codename1.l.n;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.w;

public class HistoryRowRenderer extends j implements f {

	private e locationStyle;
	private e softButtonStyle;
	private boolean selected = false;
	private t arrowImage;
	private t arrowPressedImage;
	private AppRegistry historyItem;

	public HistoryRowRenderer(final MobileApp app, ParkingController ctrl) {
		a_("enterRow");
		arrowImage = app.loadResource("enterArrow.png");
		arrowPressedImage = app.loadResource("enterArrowPressed.png");
		ctrl.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				g theme = g.a();
				locationStyle = theme.a("historyViewRow");
				j(locationStyle.l().a() * 3);
				softButtonStyle = theme.a("SoftButton");
			}
		});
	}

	@Override
	public j a(w parent, Object item, int index, boolean isSelected) {
		// This is true only when isSelected holds and the extra check on the parent also passes.
		this.selected = n.d().d(parent) && isSelected;
		historyItem = (AppRegistry) item;
		return this;
	}

	@Override
	public void a(s g) {
		int x1 = g.f();
		int y1 = g.h();
		int w1 = g.i();
		int h1 = g.j();
		int rX = Q();
		int rY = R();
		g.a(rX, rY, V(), W());
		t image = (selected ? arrowPressedImage : arrowImage);
		int cx = Q() + V() - (int) (image.j() * 1.2);
		int cy = R() + (W() - image.k()) / 2;
		rX += locationStyle.j(1);
		p font = locationStyle.l();
		g.a(image, cx, cy);
		rY = R();

		UiUtils.applyStyle(g, locationStyle);
		if (historyItem != null) {
			String primaryString = historyItem.getPrimaryText();
			String secondaryString = historyItem.getSecondaryText();
			
			if (secondaryString != null) {
				// Two lines are centred as a block: W() minus two font heights, halved, so 60 and
				// a font height of 20 give an offset of 10. The secondary line sits one font
				// height lower.
				rY += (W() - font.a() * 2) / 2;
				if (primaryString != null) {
					g.a(primaryString, rX, rY);
				}
				g.a(softButtonStyle.k());
				g.a(secondaryString, rX, rY + font.a());
			} else if (primaryString != null) {
				rY += (W() - font.a()) / 2;
				g.a(primaryString, rX, rY);
			}
		}
		g.b(x1, y1, w1, h1);
	}

	@Override
	public j a(w parent) {
		return null;
	}
}
