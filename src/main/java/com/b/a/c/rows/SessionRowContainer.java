/*
 * Lays out one history RowData inside a(s): the title and a wrapped subtitle on the left, and the
 * detail and footer right-aligned before an inset taken from sessionRow.i(1). The second a(...)
 * method keeps the given item as rowData and returns this same instance for every item, so a(s)
 * always uses the most recently supplied item. sessionRow and rowHeight are assigned only inside
 * the Runnable given to controller.runOnFormThread.
 */
package com.b.a.c.rows;

import com.parking.app.ParkingController;
import com.codename1.l.f.g;
import com.codename1.l.j;
import com.codename1.l.s;
import com.codename1.l.w;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.menu.LineBuilder;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Date;
import java.util.Vector;

public class SessionRowContainer extends j implements com.codename1.l.e.f {
	/**
	 * a(s) reads sessionRow only while rowData is non-null, so that Runnable must have run before
	 * the first item arrives.
	 */
	private com.codename1.l.f.e sessionRow;
	private RowData rowData;
	private int rowHeight;
	
	public SessionRowContainer(final MobileApp app, final ParkingController controller) {
		a_("Container");
        controller.runOnFormThread(new Runnable() {
                @Override
                public void run() {
                	g um = g.a();
                	sessionRow = um.a("historySessionRow");
                	j(sessionRow.l().a()*3);
                	Task dateTimeTask = controller.getDateFormat();
                	try {
                		String date;
						date = (String) dateTimeTask.run2(new Date());
	                	// rowHeight is the result of sessionRow.l().a applied to the current date
	                	// text, scaled by 1.2 and truncated; for example, 100 gives 120. If the
	                	// date task throws, rowHeight stays 0.
	                	rowHeight = (int) ((sessionRow.l().a(date)*1.2));
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
        });
	}

	@Override
	public j a(w list) {
		return null;
	}
	
	@Override
	public j a(w chooseBestRenderer, Object item, int index, boolean selected) {
		this.rowData = (RowData)item;
		return this;
	}

	@Override
	public void a(s graphics) {
		int bounds[] = new int[]{
				graphics.f()
				,
				graphics.h()
				,
				graphics.i()
				,
				graphics.j()
		};

	    int x = Q();
	    int y = R();

	    graphics.a(x, y, V(), W());
	    if(rowData != null) {
	    	graphics.a(sessionRow.c());
	    	graphics.d(x, y, x+V(), W());
			int lineHeight = sessionRow.l().a();
			int mediumMidleIconSize = sessionRow.i(1);
			int textAreaWidth = V();
			// With x=0, V()=300, an inset of 20 and a footer of width 60, the footer starts at
			// 220. The title runs from 20 to 220, and the subtitle is wrapped to a width of 200.
			int footerAreaStartX = x+ textAreaWidth - mediumMidleIconSize;
			int titleTextX = x + mediumMidleIconSize;
			int titleTextRightX = x+ textAreaWidth - mediumMidleIconSize;
			if(rowData.getFooter() != null) {
				int footerTextWidth = sessionRow.l().a(rowData.getFooter());
				footerAreaStartX -= footerTextWidth;
				titleTextRightX = footerAreaStartX;
			}
			
			Vector paraLines = null;
			if(rowData.getSubtitle() != null) {
				paraLines = new Vector();
				int wrappingWidth = sessionRow.k();
				LineBuilder lineBuilder = new LineBuilder(sessionRow.l(), sessionRow.l().a(), wrappingWidth);
				UiUtils.appendWrappedText(rowData.getSubtitle(), sessionRow.l(), sessionRow.l().a(), wrappingWidth, paraLines, lineBuilder, sessionRow.l().a(" "), titleTextRightX-titleTextX, true, 2, -1);
			}

			// With W()=100 and lineHeight=20, headerStartY is y+30 and linesStartY is y+50. The
			// detail uses the first of these values and the footer the second.
			int headerStartY = y + (W() - lineHeight*2)/2;
			int linesStartY = headerStartY+lineHeight;

			// a single description line is centred with the title, several lines start at the top
			if(paraLines == null || paraLines.size()<=1) {
				y = headerStartY;
			}
			
			UiUtils.applyStyle(graphics, sessionRow);
			
			if(rowData.getTitle() != null) {
				graphics.a(rowData.getTitle(), titleTextX, y);
			}

			if(paraLines != null) {
				UiUtils.drawRows(graphics, paraLines, titleTextX, y + lineHeight);
			}
			if(rowData.getDetail() != null) {
				int detailsSize = sessionRow.l().a(rowData.getDetail());
				// The detail is aligned to the same right edge as the footer area. A detail of
				// width 40 with x=0, V()=300 and an inset of 20 starts at 240.
				graphics.a(rowData.getDetail(), x+ V() - mediumMidleIconSize - detailsSize, headerStartY);
			}
			
			if(rowData.getFooter() != null) {
				graphics.a(rowData.getFooter(), footerAreaStartX, linesStartY);
			}
			
			
	    }

		graphics.b(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

}
