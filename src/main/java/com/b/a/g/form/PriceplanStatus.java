package com.b.a.g.form;

import com.codename1.l.f.e;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.v;

import ee.brivono.framework.mobile.menu.UiUtils;

public class PriceplanStatus {
	private String text;
	private boolean gray;
	private t icon;
	private e iconStyle;
	private v container;
	private int gap;
	private String styleName;

	/**@param iconPaddingTop offset added to the height of the label and to the y position it is drawn at. A negative value draws it higher.*/
	public PriceplanStatus(String text, final int iconPaddingTop) {
		// Wraps the single padding value so that i() returns it for every side.
		this(text, new e() {
			@Override
			public int i(int side) {
				return iconPaddingTop;
			}
		}, null, "priceplanStatus");
	}
	public PriceplanStatus(String text, e iconPadding, t icon, String styleName) {
		this.text = text;
		this.iconStyle = iconPadding;
		this.icon = icon;
		this.styleName = styleName;
		// Only the style name "grayPriceplanStatus" switches the icon to after the text. The first
		// constructor never does.
		gray = "grayPriceplanStatus".equals(styleName);
	}
	public int getWidth() {
		ensureBuilt();
		return container.V()+container.aL().j(1);
	}
	public int getHeight() {
		ensureBuilt();
		return container.W()+getIconPadding();
	}
	private int getIconPadding() {
		return iconStyle.i(0);
	}
	private void ensureBuilt() {
		// Built once on first use. Later size queries and paints reuse this container.
		if (container==null) {
			container = new v();
			container.a_(styleName);
			e style = container.aL();
			p font = style.l();
			// Width is the icon value plus text width plus both insets. Without an icon, the icon
			// term is 0.
			int w = (icon != null ? icon.j() : 0) + font.a(text) + style.i(1) + style.i(3);
			container.k(w);
			gap = (int)(font.a()*0.1);
			// The gap is one tenth of font.a(), truncated. With 18 the gap is 1 and this value is
			// 21, so getHeight with a padding of -2 gives 19.
			container.l((font.a()+gap*3));
		}
	}
	public void paint(s g, int x, int y) {
		ensureBuilt();
		e style = container.aL();
		x += style.j(1);
		y += getIconPadding();
		// Position is set before the background paint call, which receives the container.
		container.g(x);
		container.h(y);
		style.F().a(g, container);

		UiUtils.applyStyle(g, style);
		x += style.i(1);
		if (icon!=null && !gray) {
			g.a(icon, x, y+(container.W()-icon.k())/2); // center it in height of the item
			x += icon.j();
		}
		g.a(text, x, y+gap);
		if (icon!=null && gray) { // gray style draws the icon after the text
			int w = style.l().a(text);
			g.a(icon, x+w, y+(container.W()-icon.k())/2);
		}
	}
}
