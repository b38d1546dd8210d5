/*
 * Draws one list row for a HistoryRecord: a(w, Object, int, boolean) stores the record and
 * highlight flag and returns this same instance, which a(s) then paints. Painting puts the arrow
 * image at the right, the subtitle right-aligned just before it and the title in the width left
 * over, then restores the four graphics values read at the start. The styles are read on the form
 * thread after construction, so painting needs that runnable to have run first.
 */
package com.app.payment;

import com.codename1.l.e.f;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.j;
import com.codename1.l.n;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.w;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;

/**
 * List row showing a {@link HistoryRecord}.
 */
public class HistoryRow extends j implements f {
    private boolean highlighted;
    private e primaryStyle;
    private e secondaryStyle;
    private HistoryRecord record;
    private t arrowImage;
    private t pressedArrowImage;

    public HistoryRow (MobileApp app, ParkingController controller) {
	super ();
	a_ ("enterRow");
	this.arrowImage = app.loadResource ("enterArrow.png");
	this.pressedArrowImage = app.loadResource ("enterArrowPressed.png");

	// primaryStyle and secondaryStyle stay null until this runs, and a(s) dereferences
	// primaryStyle.
	controller.runOnFormThread (new Runnable () {
	    @Override
	    public void run () {
		g stylesMan = g.a ();
		primaryStyle = stylesMan.a ("historyViewRow");
		j (primaryStyle.l ().a () * 3);
		secondaryStyle = stylesMan.a ("SoftButton");
	    }
	});
    }

    @Override
    public j a (w cmp, Object value, int index, boolean isSelected) {
	// isSelected counts only when n.d().d(cmp) is true; otherwise the row never shows the pressed
	// arrow.
	this.highlighted = n.d ().d (cmp) ? isSelected : false;
	this.record = (HistoryRecord) value;
	return this;
    }

    @Override
    public void a (s graphics) {
	int saveX = graphics.f ();
	int saveY = graphics.h ();
	int saveWidth = graphics.i ();
	int saveHeight = graphics.j ();

	int xPos = Q ();
	int yPos = R ();
	graphics.a (xPos, yPos, V (), W ());

	// arrow icon
	t icon = highlighted ? pressedArrowImage : arrowImage;
	// With icon.j() of 30, the arrow starts at xPos + V() - 36.
	int iconStartX = xPos + V () - (int) (icon.j () * 1.2);
	// Regular row rendering
	int textStartX = xPos + primaryStyle.j (1);
	int availWidth = iconStartX - textStartX;
	p font = primaryStyle.l ();
	graphics.a (icon, iconStartX, (W () - icon.k ()) / 2 + yPos);
	UiUtils.applyStyle (graphics, primaryStyle);
	if (record != null) {
	    String part2 = record.getSubtitle ();
	    int secondaryWidth;
	    if (part2 != null) {
		secondaryWidth = font.a (part2);
		graphics.a (secondaryStyle.k ());
		// textStartX + availWidth equals iconStartX, so the subtitle ends where the arrow starts.
		graphics.a (part2, textStartX + availWidth - secondaryWidth, yPos + (W () - font.a ()) / 2);
	    } else {
		secondaryWidth = 0;
	    }
	    String part1 = record.getTitle ();
	    if (part1 != null) {
		int yCoord = yPos;
		int preferredHeight = W ();
		int height = yCoord + preferredHeight - yPos;
		if (height > 0) {
		    // The title width excludes the subtitle so the two do not overlap.
		    int width = availWidth - secondaryWidth;

		    graphics.a (textStartX, yPos, width, height);
		    graphics.a (primaryStyle.k ());
		    UiUtils.drawTextLine (graphics, part1, font, textStartX, yPos, width, height, true);
		}
	    }
	}
	graphics.b (saveX, saveY, saveWidth, saveHeight);
    }

    @Override
    public j a (w cmp) {
	return null;
    }
}
