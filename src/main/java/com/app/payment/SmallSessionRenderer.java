/*
 * Draws compact session rows from RouteEntry values; SessionListModel installs it when it holds
 * more than two entries. One instance serves every row: the value method copies a route's key,
 * display name, end time and end date into fields, and drawing reads them. Disabled routes are
 * marked highlighted and their detail text gets stoppedSuffix. Compact routes carry no time or
 * date.
 */
package com.app.payment;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;
import com.codename1.l.e.f;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.j;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.w;

public class SmallSessionRenderer extends j implements f {

	private ParkingController sessionContext;
	private boolean selected = false;
	private boolean highlighted = false;
	private t arrowImage;
	private t arrowPressedImage;
	private e descriptionStyle;
	private e locationStyle;
	private e endLabelStyle;
	private e timeStyle;
	private e dateStyle;
	private String timeText;
	private String dateText;
	private String stopLabel;
	private String firstLine;
	private String detailText;
	private MobileApp app;


	public SmallSessionRenderer(final MobileApp app, ParkingController sessionContext) {
		this.app = app;
		this.sessionContext = sessionContext;
		a_("enterRow");
		stopLabel = sessionContext.resolve("sessionsListStop");
		arrowImage = app.loadResource("enterArrow.png");
		arrowPressedImage = app.loadResource("enterArrowPressed.png");
		firstLine = "";
		sessionContext.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				g theme = g.a();
				locationStyle = theme.a("smallSessionListLocation");
				endLabelStyle = theme.a("smallSessionListEndLabel");

				timeStyle = theme.a("smallSessionListTime");
				dateStyle = theme.a("smallSessionListDate");
				descriptionStyle = theme.a("smallSessionListDescription");
				// The value combines j(0), the location font height and 1.51 description font
				// heights: 4, 20 and 16 give 4 + 20 + 24 = 48.
				j(locationStyle.j(0) + locationStyle.l().a() + (int)(descriptionStyle.l().a()*1.51));
			}
		});
	}

	@Override
	public j a(w list, Object value, int index, boolean isSelected) {
		selected = isSelected;
		RouteEntry route = (RouteEntry) value;
		if (route != null) {
			firstLine = route.getItemKey(sessionContext);
			highlighted = !route.isEnabled();
			detailText = route.getDisplayName(sessionContext) + (highlighted? sessionContext.stoppedSuffix(route.getItem()) : "");
			if (route.isCompact()) {
				timeText = null;
				dateText = null;
			} else {
				timeText = route.getEndTime(sessionContext);
				dateText = route.getEndDate(sessionContext);
			}
		}
		return this;
	}

	@Override
	public void a(s g) {
		int x1 = g.f();
		int y1 = g.h();
		int w1 = g.i();
		int h1 = g.j();

		int x = Q();
		int y = R();
		g.a(x, y, V(), W());

		if (highlighted) {
			g.a(0xffcfbf);
			g.d(x, y + 1, V(), W() - 1);
		}

		UiUtils.applyStyle(g, locationStyle);

		// stopX lies the label's width left of endLabelStyle.j(1) + x, so 300 and 40 give 260. The
		// first line gets the span up to stopX, which keeps it clear of the label.
		int stopX = endLabelStyle.j(1) + x - endLabelStyle.l().a(stopLabel);
		int cx = x + dateStyle.j(1);

		int lineStartX = x + locationStyle.j(1);
		int lineY = y + locationStyle.j(0);
		UiUtils.drawTruncatedLine(g, firstLine, locationStyle, stopX - lineStartX, lineStartX, lineY, locationStyle.l().a());

		UiUtils.applyStyle(g, descriptionStyle);
		lineStartX = x + descriptionStyle.j(1);
		int descY = lineY + locationStyle.l().a();
		// Adds a gap of a tenth of the description font height, so a height of 20 gives 2.
		descY += (int) (descriptionStyle.l().a()*0.1);
		UiUtils.drawTruncatedLine(g, detailText, descriptionStyle, cx - lineStartX, lineStartX, descY, descriptionStyle.l().a());

		// Moves up by the difference in font heights, so heights of 24 and 18 give lineY + 6 for
		// the stop label and date.
		int rY = lineY + locationStyle.l().a() - descriptionStyle.l().a();
		// The stop label appears only when both time and date are set, which is never the case for
		// compact routes.
		if (timeText != null && dateText != null) {
			UiUtils.applyStyle(g, endLabelStyle);
			g.a(stopLabel, stopX, rY);
		}
		if (dateText != null) {
			UiUtils.applyStyle(g, timeStyle);
			g.a(dateText, x + timeStyle.j(1), rY);
		}

		// timeText is drawn with dateStyle at cx, which also comes from dateStyle, while dateText
		// uses timeStyle.
		if (timeText != null) {
			UiUtils.applyStyle(g, dateStyle);
			g.a(timeText, cx, descY);
		}

		t image = (selected ? arrowPressedImage : arrowImage);
		// The arrow sits 1.2 image widths in from the right edge and is centred vertically; a
		// width of 20 gives x + V() - 24.
		int imageX = x + V() - (int) (image.j() * 1.2);
		int imageY = y + (W() - image.k()) / 2;
		g.a(image, imageX, imageY);
		g.b(x1, y1, w1, h1);
	}

	@Override
	public j a(w list) {
		return null;
	}

	@Override
	public void aD() {
	}


}
