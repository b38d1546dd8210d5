/*
 * Keeps the row value and selection state set by the list callback, then lays that row out in the
 * paint method. Title and subtitle stack from the left padding, detail is right-aligned before the
 * arrow, and the footer gets the width left between them. The constructor loads both arrow
 * variants at once but looks up the historyViewRow style on the form thread, where it also sets a
 * height of three times rowStyle.l().a(). Painting therefore relies on that task having run.
 */
package com.b.a.c.rows;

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
 * List cell renderer drawing a row with title, subtitle, detail, footer and an enter arrow.
 */
public class EnterRowView extends j implements f{
	
	private e rowStyle;
	private RowData rowModel;
	private t enterArrow;
	private t enterArrowPressed;
	private boolean selected;

	public EnterRowView(final MobileApp app, final ParkingController controller) {
		super();
		
		a_("enterRow");
		enterArrow = app.loadImage("enterArrow.png" );
		enterArrowPressed = app.loadImage("enterArrowPressed.png");
		controller.runOnFormThread(new Runnable() {
			
			@Override
			public void run() {
				g styles = g.a();
				rowStyle = styles.a("historyViewRow");
				j(3 * rowStyle.l().a());
			}
		});
	}
	/** {@inheritDoc}
	 */
	@Override
	public j a(w list, Object value, int index, boolean isActive) {
		// selected takes isActive only when n.d().d(list) holds, otherwise false. The same
		// instance is returned for every row, so each call overwrites the previous row's state.
		selected = n.d().d(list) ? isActive : false;
		rowModel = (RowData)value;
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void a(s g) {
		// Saves four values from g so that g.b can restore them after the row is painted.
		int origX = g.f();
		int origY = g.h();
		int origW = g.i();
		int origH = g.j();

		int x = Q();
		int y = R();
		g.a(x, y, V(), W());
		
		t arrowIcon = selected ? enterArrowPressed : enterArrow;

		// The arrow's left edge sits 1.2 times arrowIcon.j() in from the right: with x 0, V() 300
		// and j() 20, arrowMargin is 276.
		int arrowMargin = x + V() - (int)(arrowIcon.j() * 1.2);
		
		int leftSpace = x + rowStyle.j(1);
		UiUtils.applyStyle(g, rowStyle);
		
		int remainingWidth = arrowMargin - leftSpace;
		int leftOffset; 
		int dw;
		int dh;
		// right edge of the title and subtitle text
		int textEnd = leftSpace;
		
		p titleFont = rowStyle.l();
		if (null != rowModel ) {
			g.a(arrowIcon, arrowMargin, y + (W() - arrowIcon.k()) / 2);

			// With W() 100 and titleFont.a() 20 the offset is 30, leaving room for two lines; with
			// no subtitle it becomes 40, enough for one line.
			leftOffset = (W() - titleFont.a()*2) / 2;
			
			if (rowModel.getSubtitle() == null) {
				leftOffset = (W() - titleFont.a()) / 2;
			}
				
			if (rowModel.getTitle() != null) {
				g.a(rowModel.getTitle(), leftSpace, leftOffset + y);
				// textEnd ends as the larger right edge of title and subtitle plus one padding,
				// and it bounds the footer's left side.
				dw = leftSpace + titleFont.a(rowModel.getTitle()) + rowStyle.j(1);
				if (dw > textEnd) {
					textEnd = dw;
				}
			}
			
			if ( rowModel.getSubtitle() != null ) {
				g.a(rowModel.getSubtitle(), leftSpace, leftOffset + y + titleFont.a());
				dw = leftSpace + titleFont.a(rowModel.getSubtitle()) + rowStyle.j(1);
				if (dw > textEnd) {
					textEnd = dw;
				}
			}

			int rightSpace = leftSpace + remainingWidth;
			
			if (rowModel.getDetail() != null) {
				dw = titleFont.a(rowModel.getDetail());
				g.a(rowModel.getDetail(), rightSpace -dw, (W() - titleFont.a())/ 2 + y);
				// rightSpace moves left past the detail and one padding, so the footer span stops
				// before the detail.
				rightSpace -= dw + rowStyle.j(1);	
			}
			
			// The footer gets the span from textEnd to rightSpace and is skipped when the texts
			// leave no room.
			if (rowModel.getFooter() != null && rightSpace > textEnd ) {
				dh = W() + y - y;
				if (dh > 0) {
					dw = rightSpace - textEnd;
				
					g.a(textEnd, y, dw , dh);
					UiUtils.drawTextLine(g, rowModel.getFooter(), titleFont, textEnd, y, dw,  dh, true);
				}
			}
		}
		
		g.b(origX, origY, origW, origH);
	}

	/** {@inheritDoc}
	 */
	@Override
	public j a(w cmp) {
		return null;
	}
	
}
