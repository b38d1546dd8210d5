/*
 * Paints and sizes components differently depending on the string each one returns from ae(), and
 * passes any other value to the MobileApp.GuardedPainter superclass. Several branches work out a
 * text layout once and keep it on the component under a key such as "calcWidth", "textLines",
 * "calcDescLines", "calcLayout" or "calcW". They redo the layout only when the width or text they
 * check has changed. The two input painting overrides call fireAction first, so a Callback given
 * to registerAction runs each time its component goes through them. The values set by the two
 * a(t...) overrides must be in place before the branches that read selectedIcon, unselectedIcon or
 * comboArrow run.
 */
package com.app.payment;

import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.n;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.v;
import com.codename1.l.w;
import com.codename1.l.c.a_2;

import com.b.a.g.list.ListItemPainter;

import ee.brivono.framework.mobile.Callback;
import ee.brivono.framework.mobile.Labeled;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.LineBuilder;
import ee.brivono.framework.mobile.menu.TextLines;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.s.text.MaskFormatter;

import java.util.Hashtable;
import java.util.Vector;

public class FormRenderer extends MobileApp.GuardedPainter {

    /**
     * Scales the minimum width of "CheckBoxSmallerMultiline" and is passed on to
     * UiUtils.drawTextLine when that check box wraps.
     */
    private double scaleFactor;
    /**
     * Keyed by component instance, so each component holds at most one Callback.
     */
    private Hashtable actionMap = new Hashtable();
    private MobileApp theme;
    /**
     * Loaded from the theme on the first "scrollbarPanel" call and kept for later calls.
     */
    private t gradientImage;

    public FormRenderer(g f, MobileApp theme, double scaleF) {
	super(f);
	this.theme = theme;
	scaleFactor = scaleF;
    }

    /**
     * A second call for the same component replaces the earlier callback, and Hashtable.put throws
     * NullPointerException if comp or c is null.
     */
    public void registerAction(j comp, Callback c) {
	actionMap.put(comp, c);
    }

    /**
     * The isEmpty test skips the lookup when nothing is registered, and a component without an
     * entry does nothing.
     */
    private void fireAction(j j) {
	if (!actionMap.isEmpty()) {
	    Callback c = (Callback) actionMap.get(j);
	    if (c != null) {
		c.invoke();
	    }
	}
    }

    /**
     * Any value stored under "textfieldPreferredSize" is returned as is and bypasses the
     * superclass size; otherwise the two enter-row UIIDs get b(2) applied to the superclass
     * result.
     */
    @Override
    public a_2 b(ai i) {
	a_2 d = (a_2) i.e("textfieldPreferredSize");
	if (d != null) {
	    return d;
	}
	String name = i.ae();
	d = super.b(i);
	if ("enterRowInput".equals(name) || "LusoParkEnterRowInput".equals(name)) {
	    d.b(2);
	}
	return d;
    }

    @Override
    public a_2 b(w i) {
	a_2 d = super.b(i);
	String name = i.ae();
	if ("enterRowInput".equals(name)
		|| "enterRowLargeInput".equals(name)
		|| "LusoParkEnterRowInput".equals(name)
		|| "LusoParkEnterRowLargeInput".equals(name)) {
	    d.b(2);
	}
	return d;
    }
    /**
     * Filled in by the a(t, t, t, t) override below and read by the FASTNED check-box branches of
     * b(d_2) and b(s, d_2).
     */
    private t selectedIcon, unselectedIcon;

    /**
     * Keeps the first two arguments before handing all four to the superclass.
     */
    @Override
    public void a(t selectedTick, t unselectedTick, t semiSelectedIcon, t semiUnselectedIcon) {
	selectedIcon = selectedTick;
	unselectedIcon = unselectedTick;
	super.a(selectedTick, unselectedTick, semiSelectedIcon, semiUnselectedIcon);
    }

    /**
     * Determine the preferred size for a check box, with custom sizes for
     * some UIIDs.
     *
     * @param c the button instance
     * @return the preferred size as a Dimension object
     */
    @Override
    public a_2 b(d_2 c) {
	String name = c.ae();

	// For this UIID the width is always the text width cellW, and the height depends on whether
	// the icon, the text and the side margins j(1) and j(3) fit inside the parent width. Example:
	// icon 20 wide, cellW 100, margins 5 and 5, parent 200 gives 130 < 200, so the height is one
	// line plus j(2). With a parent of 120 the height is the larger of the icon height and two
	// lines.
	if ("FASTNEDCheckBoxNoMargin".equals(name)) {

	    k ancestor = c.af();

	    t icon = selectedIcon;
	    e stl = c.aL();

	    int cellW = stl.l().a(c.bw());
	    int parentCellW = ancestor != null ? ancestor.V() : 0;
	    // A missing parent or a parent width of 0 falls back to n.d().A().
	    if (parentCellW == 0) {
		parentCellW = n.d().A();
	    }
	    // If even the fallback width is not positive, the icon height alone is used.
	    if (parentCellW <= 0) {
		return new a_2(cellW, icon.k());
	    }

	    if (icon.j() + cellW + stl.j(1) + stl.j(3) < parentCellW) {
		return new a_2(cellW, stl.l().a() + stl.j(2));
	    } else {
		return new a_2(cellW, Math.max(icon.k(), stl.l().a() * 2));
	    }
	}

	a_2 d = super.b(c);
	if ("CheckBoxSmallerMultiline".equals(name)) {
	    // Example: a() of 20 and scaleFactor 1.5 give minw 60, so a narrower superclass width is
	    // raised to 60.
	    int minw = (int) (c.aL().l().a() * 2 * scaleFactor);
	    if (d.b() < minw) {
		d.b(minw);
	    }
	}

	return d;
    }

    /**
     * Both arrays are indexed the same way: 0 or 1 when be() is true, 2 or 3 when it is false, and
     * the odd index when G() is true. The c() set is used only if it is non-null, its first entry
     * is non-null, and both aB() and n.d().d(b) hold; otherwise the b() set is used.
     */
    private t selectIcon(d_2 b) {
	t[] icons = c();
	t[] defaultIcons = b();

	t checkIcon = null;

	if (icons != null && icons[0] != null && b.aB() && n.d().d(b)) {
	    if (b.be()) {
		checkIcon = icons[b.G() ? 1 : 0];
	    } else {
		checkIcon = icons[b.G() ? 3 : 2];
	    }
	} else {
	    if (b.be()) {
		checkIcon = defaultIcons[b.G() ? 1 : 0];
	    } else {
		checkIcon = defaultIcons[b.G() ? 3 : 2];
	    }
	}

	return checkIcon;
    }

    @Override
    public void b(s g, d_2 c) {
	String name = c.ae();
	if ("FASTNEDCheckBox".equals(name)
		|| "FASTNEDCheckBoxNoMargin".equals(name)) {
	    // Relies on selectedIcon and unselectedIcon having been set through the a(t, t, t, t)
	    // override.
	    t icon = c.G()
		    ? selectedIcon
		    : unselectedIcon;
	    e stl = c.aL();
	    g.a(icon, c.Q(), c.R());
	    g.a(stl.k());
	    g.a(stl.l());

	    int cellW = stl.l().a(c.bw());
	    // Text starts right of the icon; if it is wider than the space left, UiUtils.drawTextLine
	    // is given availableW as its limit, otherwise it is passed to g.a in a single call.
	    int textX = c.Q() + icon.j();
	    int availableW = c.V() - textX;
	    if (cellW > availableW) {
		UiUtils.drawTextLine(g, c.bw(), stl.l(), textX, c.R(), availableW, c.W(), false);
	    } else {
		g.a(c.bw(), c.Q() + icon.j(), c.R());
	    }

	} else {
	    boolean checkBoxSmaallerMultiline = "CheckBoxSmallerMultiline".equals(name);
	    boolean checkBoxSmaallerNoMargin = "CheckBoxSmallerNoMargin".equals(name);
	    if (checkBoxSmaallerMultiline || checkBoxSmaallerNoMargin) {
		t icon = selectIcon(c);
		// Centres the icon vertically; for example, W() 40 and icon height 24 give an offset of 8.
		g.a(icon, c.Q(), c.R() + (c.W() - icon.k()) / 2);

		e stl = c.aL();

		int textX = c.Q() + icon.j();
		g.a(stl.k());

		int cellW = stl.l().a(c.bw());
		int availableW = c.V() - textX;
		// Only the multiline variant wraps; "CheckBoxSmallerNoMargin" always takes the single-line
		// path, centred vertically, even when the text is wider than availableW.
		if (checkBoxSmaallerMultiline && cellW > availableW) {
		    boolean fastNEDHeading2ColorProperty = true;
		    UiUtils.drawTextLine(stl.n(), g, c.bw(), stl.l(), textX, c.R(), availableW, c.W(), fastNEDHeading2ColorProperty, scaleFactor);
		} else {
		    g.a(stl.l());
		    g.a(c.bw(), textX, c.R() + (c.W() - stl.l().a()) / 2, stl.n());
		}
	    } else {
		super.b(g, c);
	    }
	}
    }

    @Override
    public void a(s g, v i) {
	String name = i.ae();
	if ("TextAreaHint".equals(name)) {
	    e stl = i.aL();
	    String text = i.bw();
	    // A null text skips the hint; otherwise it is placed at the i(1) and i(0) offsets from the
	    // component origin.
	    if (text != null) {
		UiUtils.applyStyle(g, stl);
		g.a(text, i.Q() + stl.i(1),
			i.R() + stl.i(0));
	    }
	} else if ("enterRowLabelRightAligned".equals(name)) {
	    e stl = i.aL();
	    UiUtils.applyStyle(g, stl);
	    UiUtils.drawTextLine(stl.n(),
		    g,
		    i.bw(),
		    stl.l(),
		    i.Q(),
		    i.R(),
		    i.V(),
		    i.W(),
		    4, 3, 1d);
	} else if ("FastnedSplashLabel".equals(name)) {
	    // This label only places its icon, at the i(1) and i(0) offsets, and its text is not
	    // passed anywhere; a null icon leaves it blank.
	    t icon = i.bx();
	    if (icon != null) {
		e stl = i.aL();
		g.a(icon, i.Q() + stl.i(1),
			i.R() + stl.i(0));
	    }
	} else {
	    super.a(g, i);
	}
    }

    @Override
    public void a(s g, d_2 c) {
	String name = c.ae();

	if ("CapitalButton".equals(name)
		|| "CapitalBoldButton".equals(name)
		|| "CapitalButtonPadded".equals(name)
		|| "CapitalButtonPaddedNoRightMargin".equals(name)) {
	    // A missing property counts as off. On selects the aO() style and the n() icon, and off
	    // selects aL() and u().
	    Boolean bool = (Boolean) c.e("buttonIsOnProperty");

	    boolean isOn = bool != null && bool;
	    e stl = isOn ? c.aO() : c.aL();
	    p fnt = stl.l();
	    g.a(stl.k());
	    g.a(fnt);

	    String text = c.bw();
	    // Only a newline after index 0 splits the text, and everything after the first newline
	    // becomes the second line.
	    int i = text.indexOf("\n");
	    if (i > 0) {
		String l1 = text.substring(0, i);
		String l2 = text.substring(i + 1);
		// The two-line block is centred as a whole, and the second line sits 1.2 font heights
		// below the first. Example: height 20, W() 100 and R() 0 give the first line y (100 - 16 -
		// 24) / 2 = 30 and the second y 54.
		g.a(l1, c.Q() + (c.V() - fnt.a(l1)) / 2,
			(int) (c.R() + (c.W() - (fnt.a() * 0.8) - (int) (1.2d * fnt.a())) / 2.0));
		g.a(l2, c.Q() + (c.V() - fnt.a(l2)) / 2, (int) (c.R() + (c.W() - (fnt.a() * 0.8) - (int) (1.2d * fnt.a())) / 2.0) + (int) (1.2d * fnt.a()));
	    } else {
		// Single line: for height 20 and W() 100 the y is (100 - 16) / 2 = 42 above R().
		g.a(text, c.Q() + (c.V() - fnt.a(text)) / 2,
			(int) (c.R() + (c.W() - (fnt.a() * 0.8)) / 2.0));
	    }

	    t icon = isOn ? c.n() : c.u();
	    if (icon != null) {
		g.a(icon, c.Q() + (c.V() - icon.j()) / 2,
			c.R() + (c.W() - icon.k()) / 2);
	    }
	} else if ("outletButton".equals(name)) {
	    e stl = c.aL();

	    p fnt = stl.l();
	    g.a(fnt);
	    g.a(stl.k());

	    String text = c.bw();
	    // Text is centred within 90% of the width and placed three font heights above the bottom
	    // edge; the icon goes to the top-left corner after it.
	    g.a(text, (int) (c.Q() + (c.V() * 0.9 - fnt.a(c.bw())) / 2.0),
		    c.R() + c.W() - (fnt.a() * 3));

	    t icon = c.u();
	    if (icon != null) {
		g.a(icon, c.Q(), c.R());
	    }
	} else if ("FASTNEDMultilineHyperlink".equals(name)) {
	    // Nothing happens while the width is 0. The rows are laid out again only when the width
	    // differs from the one stored under "calcWidth".
	    Integer d = (Integer) c.e("calcWidth");
	    int width = c.V();

	    if (width > 0) {
		e stl = c.aL();

		if (d == null
			|| d.intValue() != width) {
		    Vector textLines = new Vector();
		    Vector elements = new Vector();
		    elements.addElement(c.bw());
		    p fnt = stl.l();
		    int spaceW = fnt.a(" ");
		    UiUtils.drawRichTextList(textLines,
			    elements,
			    null,
			    fnt,
			    0,
			    fnt.a(),
			    stl.k(),
			    0,
			    spaceW, width);

		    int totalH = UiUtils.totalRowHeight(textLines);
		    c.b("calcWidth", new Integer(width));
		    // Passes the summed row height to j(), so the component's height follows the wrapped
		    // text.
		    c.j(totalH);
		    c.b("textLines", textLines);
		}

		Vector textLines = (Vector) c.e("textLines");
		if (textLines != null) {
		    // Applies the current stl.k() to the cached rows on every call, so a change in that
		    // value needs no new layout.
		    UiUtils.applyToRows(textLines, stl.k());
		    UiUtils.drawRows(g, textLines, c.Q(), c.R(), stl.n());
		}
	    }
	} else {
	    super.a(g, c);
	}
    }

    @Override
    public void c(s g, d_2 c) {
	String name = c.ae();
	if ("outletButton".equals(name)
		|| "outletButtonDC".equals(name)
		|| "outletButtonAC".equals(name)) {
	    // Stacks downward from R(): icon, then the optional "selectorImage", then centred text,
	    // with each item moved down by the k() of the item above it.
	    e style = c.G() ? c.aO() : c.aL();
	    p font = style.l();
	    t icon = c.G() ? c.n() : c.u();
	    int y = c.R();
	    if (icon != null) {
		g.a(icon, c.Q() + (c.V() - icon.j()) / 2,
			y);
		y += icon.k();
	    }

	    t selectorIcon = (t) c.e("selectorImage");
	    if (selectorIcon != null) {
		g.a(selectorIcon, c.Q() + (c.V() - selectorIcon.j()) / 2,
			y);

		y += selectorIcon.k();
	    }
	    g.a(font);
	    g.a(style.k());
	    UiUtils.drawCenteredLine(g, c.bw(), style,
		    c.Q(), y, c.V());
	} else if ("imageRadioButton".equals(name)) {
	    // Only the icon is placed, centred in both directions; the ShowPressed variant takes i_()
	    // instead of n() when G() is true.
	    t icon = c.G() ? c.n() : c.u();
	    g.a(icon,
		    c.Q() + (c.V() - icon.j()) / 2,
		    c.R() + (c.W() - icon.k()) / 2);
	} else if ("imageRadioButtonShowPressed".equals(name)) {
	    t icon = c.G() ? c.i_() : c.u();
	    g.a(icon,
		    c.Q() + (c.V() - icon.j()) / 2,
		    c.R() + (c.W() - icon.k()) / 2);
	} else {
	    boolean subscr = "subscriptionButton".equals(name) || "subscriptionButtonWithoutInfo".equals(name);
	    if (subscr) {

		e stl = c.aL();
		// Content starts inside the i(1) and i(0) offsets.
		int x = c.Q() + stl.i(1);

		t icon = (t) c.e(c.G() ? "selImage" : "unSelImage");
		// Without an icon iconW is 0, so the text starts at x.
		int iconW = icon != null ? icon.j() : 0;

		g.a(stl.l());

		e stl2 = c.aO();
		g.a(stl2.k());
		p descFont = (p) c.e("descFont");
		Integer descTopPadding = (Integer) c.e("descTopPadding");

		int y = c.R() + stl.i(0);

		boolean titleOnRadioBtnLine = c.e("titleOnRadioLine") != null;

		Double descScaleFactor = (Double) c.e("descScaleFactor");
		// Scale for the description lines, 1 when "descScaleFactor" is absent.
		double dSF = descScaleFactor != null ? descScaleFactor.doubleValue() : 1d;

		int firstPartH = 0;
		String title = c.bw();
		if (title != null && title.length() > 0) {
		    if (titleOnRadioBtnLine) {
			g.a(stl.k());
		    }
		    g.a(title, x + iconW, y);
		    // firstPartH is the title line height plus "descTopPadding", which must be set
		    // whenever the title is non-empty.
		    firstPartH = stl.l().a();
		    firstPartH += descTopPadding.intValue();
		    String extraTitle = (String) c.e("titleExtraText");
		    if (extraTitle != null) {
			e extraTitleStyle = (e) c.e("titleExtraTextStyle");
			if (extraTitleStyle != null) {
			    p extraTitleFont = extraTitleStyle.l();
			    // A single helper v is created per component and reused; it is placed after the
			    // title at x + iconW + titleW + j(1), with the extra text width plus i(1) and i(3)
			    // as its width and firstPartH as its height, and then handed to F().a and F().b.
			    v drawHelperLbl = (v) c.e("extraTitleDrawHelperLabel");
			    if (drawHelperLbl == null) {
				drawHelperLbl = new v();
				c.b("extraTitleDrawHelperLabel", drawHelperLbl);
			    }

			    int titleW = stl.l().a(title);
			    int extraTitleW = x + iconW + titleW + extraTitleStyle.j(1);

			    drawHelperLbl.g(extraTitleW);
			    drawHelperLbl.h(y);
			    drawHelperLbl.k(extraTitleFont.a(extraTitle) + extraTitleStyle.i(1) + extraTitleStyle.i(3));
			    drawHelperLbl.l(firstPartH);

			    extraTitleStyle.F().a(g, drawHelperLbl);
			    extraTitleStyle.F().b(g, drawHelperLbl);
			    UiUtils.applyStyle(g, extraTitleStyle);
			    // The extra text is centred vertically inside firstPartH.
			    g.a(extraTitle, extraTitleW + extraTitleStyle.i(1), y + ((firstPartH - extraTitleFont.a()) / 2));
			}
		    }
		}

		String desc = (String) c.e("desc");

		boolean hasTitle = title != null && title.length() > 0;
		int textY = y;
		// top of the area in which the radio icon is vertically centered
		if (titleOnRadioBtnLine && hasTitle) {
		    // Moves the top of the icon area down by 0.2 of the title font height when the title
		    // shares the radio line; otherwise by 0.2 or 0.1 of the description font height
		    // (example: descFont 30 with no title adds 3).
		    y += (int) (stl.l().a() * 0.2);
		} else {
		    y += (int) (descFont.a() * (hasTitle ? 0.2 : 0.1));
		}
		// When the title has its own line, the icon area starts below it.
		if (!titleOnRadioBtnLine) {
		    y += firstPartH;
		}

		int descX = (x + iconW);
		// Width left for description text after both side insets and the icon.
		int maxDescW = c.V() - stl.i(1) - stl.i(3) - iconW;

		// Grows with each block placed below the title, and its final value sets both the icon
		// centring and the self-resize.
		int bottom = textY + firstPartH;

		if (desc != null) {

		    g.a(stl.k());
		    boolean highlight = false;
		    String hldTxt = (String) c.e("descHightlightedText");
		    e hldStl;
		    // The highlighted path runs only when both the text and its style are present;
		    // drawDescLines returns the new bottom rather than an increment.
		    if (hldTxt != null
			    && (hldStl = (e) c.e("descHightlightedStyle")) != null) {
			bottom = drawDescLines(g, hldStl, hldTxt, descFont, stl.k(), desc, maxDescW, descX, bottom, c);
			highlight = true;
		    }
		    if (!highlight) {
			// UiUtils.drawTextLine returns the height it used. The image map key is
			// "descImagesMap" when stl2.k() equals stl.k(), and "descImagesMapPressed" otherwise.
			bottom += UiUtils.drawTextLine(0, g, desc, descFont,
				descX, bottom,
				maxDescW, c.V() * 2, 0, 1, dSF,
				(Hashtable) c.e(stl2.k() == stl.k() ? "descImagesMap" : "descImagesMapPressed"));
		    }
		}

		String descTiner = (String) c.e("descTinierText");
		if (descTiner != null) {
		    p descTinerFont = (p) c.e("descTinierTextFont");
		    if (descTinerFont != null) {
			g.a(stl.k());
			bottom += UiUtils.drawTextLine(0, g, descTiner, descTinerFont,
				descX, bottom,
				maxDescW, c.V() * 2, 0, 1, dSF,
				(Hashtable) c.e(stl2.k() == stl.k() ? "descImagesMap" : "descImagesMapPressed"));
		    }
		}

		String textBelowDesc = (String) c.e("textBelowDesc");
		if (textBelowDesc != null) {
		    g.a(stl.k());
		    bottom += UiUtils.drawTextLine(0, g, textBelowDesc,
			    descFont, descX,
			    bottom,
			    maxDescW, c.V() * 2, 0, 1, dSF,
			    (Hashtable) c.e(stl2.k() == stl.k() ? "descImagesMap" : "descImagesMapPressed"));
		}

		// The icon is placed only when be() is true, centred between y and bottom; for example y
		// 10, bottom 70 and height 20 give y 30.
		if (icon != null) {
		    if (c.be()) {
			g.a(icon, x, y + ((bottom - y - icon.k()) / 2));
		    }
		}
		Boolean b = (Boolean) c.e("subsSpecialBottomPadding");
		if (b != null && b.booleanValue()) {
		    bottom += stl.i(2);
		}

		t footerLine = (t) c.e("footerLine");
		if (footerLine != null) {

		    int iconH = icon != null ? icon.k() : 0;
		    // The footer sits half an icon height below the content and spans the width minus both
		    // insets; bottom then grows by the full icon height.
		    g.a(footerLine, x, bottom + iconH / 2, c.V() - stl.i(1) - stl.i(3), footerLine.k());
		    bottom += iconH;
		}

		// Only this UIID, not "subscriptionButtonWithoutInfo", resizes itself. Example: R() 100,
		// bottom 180 and i(2) 10 give realSize 90. When that differs from W(), j and l are called
		// with it and J() is called on the parent.
		if ("subscriptionButton".equals(name)) {
		    int realSize = (bottom - c.R()) + stl.i(2);
		    if (c.W() != realSize) {
			c.j(realSize);
			c.l(realSize);
			c.af().J();
		    }
		}
	    } else if ("ekoSubscriptionButton".equals(name)) {
		// The icon sits at the top-left and the text to its right. The RichDescription sits one
		// font height lower and is rebuilt only when its getId() no longer matches descW; c(d_2)
		// can also store one there.
		t icon = c.G() ? (t) c.e("activeIcon") : (t) c.e("icon");

		int x = c.Q();
		int y = c.R();

		if (icon != null) {
		    g.a(icon, x, y);
		    x += icon.j();
		}

		e stl = c.aL();
		UiUtils.applyStyle(g, stl);
		String s = c.bw();
		g.a(s, x, y);

		RichDescription rd = (RichDescription) c.e("calcLayout");
		int y2 = y;
		y2 += stl.l().a();
		int descW = c.V() - (icon != null ? icon.j() : 0);
		if (rd == null
			|| rd.getId() != descW) {
		    rd = new RichDescription(descW, c);
		    c.b("calcLayout", rd);
		}
		rd.draw(g, x, y2);
	    } else if ("engenieRadioButton".equals(name)) {
		ListItemPainter.paintItem(g, c);
	    } else if ("engenieOutletButton".equals(name)) {
		ListItemPainter.paintSelection(g, c);
	    } else {
		super.c(g, c);
	    }
	}
    }

    /**
     * Builds the wrapped lines once per component and keeps them under "calcDescLines". Later
     * calls reuse those lines whatever desc, hldTxt or maxDescW they pass, and return bottom
     * advanced by the height of every line.
     */
    public static int drawDescLines(s g, e hldStl, String hldTxt, p descFont,
	    int descColor, String desc, int maxDescW, int descX, int bottom,
	    d_2 c) {

	ItemPage ip = (ItemPage) c.e("calcDescLines");
	if (ip == null) {
	    Vector lines = new Vector();
	    // Example: desc "Save 10% today" and hldTxt "10%" give idx 5, so "Save " uses the
	    // description font, "10%" uses the highlight font, and " today" uses the description font
	    // again. An idx of 0 starts with the highlight, and -1 leaves the whole text plain.
	    int idx = desc.indexOf(hldTxt);

	    LineBuilder lb = null;
	    int spcW = descFont.a(" ");
	    if (idx > 0) {
		lb = new LineBuilder(descFont, descFont.a(), descColor);
		String preStr = desc.substring(0, idx);
		UiUtils.appendWrappedText(preStr,
			descFont, descFont.a(),
			descColor, lines, lb,
			spcW, maxDescW, false, -1, -1);
		lb.appendSpace();
	    }
	    if (idx >= 0) {
		// The remainder is empty when the highlight ends the string.
		desc = idx + hldTxt.length() < desc.length() ? desc.substring(idx + hldTxt.length()) : "";
		p hFont = hldStl.l();
		int hColor = hldStl.k();
		if (lb == null) {
		    lb = new LineBuilder(hFont, hFont.a(), hColor);
		}
		UiUtils.appendWrappedText(hldTxt, hFont, hFont.a(), hColor, lines, lb,
			hFont.a(" "), maxDescW, false, -1, -1);
		lb.appendSpace();
	    }
	    // One LineBuilder is shared by every segment so that they continue on the same line; only
	    // the final append passes true.
	    lb = lb == null ? new LineBuilder(descFont, descFont.a(), descColor) : lb;
	    UiUtils.appendWrappedText(desc, descFont, descFont.a(), descColor, lines, lb,
		    spcW, maxDescW, true, -1, -1);
	    ip = new ItemPage(lines, maxDescW);
	    c.b("calcDescLines", ip);
	}

	Vector lineList = ip.getItems();
	for (int index = 0; index < lineList.size(); index++) {
	    TextLines line = (TextLines) lineList.elementAt(index);
	    line.draw(g, descX, bottom);
	    bottom += line.getHeight();
	}

	return bottom;
    }

    @Override
    public a_2 c(d_2 c) {
	String name = c.ae();

	// Width is the parent width minus j(3) and minus the "activeIcon" width. The RichDescription
	// built here is stored for the paint pass, which reuses it if its getId matches. A missing
	// parent, a zero parent width or a non-positive dimW falls through to super.a(c).
	if ("ekoSubscriptionButton".equals(name)) {
	    k ancestor = c.af();

	    if (ancestor != null) {

		int ancestorW = ancestor.V();

		if (ancestorW > 0) {
		    e stl = c.aL();
		    int pW = stl.j(3);
		    int dimW = ancestorW - pW;
		    t icon = (t) c.e("activeIcon");
		    dimW = icon != null ? dimW - icon.j() : dimW;
		    if (dimW > 0) {
			RichDescription rd = new RichDescription(dimW, c);
			c.b("calcLayout", rd);
			return new a_2(ancestorW - pW, rd.getHeight());
		    }
		}
	    }
	} else if ("engenieOutletButton".equals(name)) {
	    return ListItemPainter.createSpacer(c);
	} else if ("subscriptionButton".equals(name)) {
	    a_2 dim = super.a(c);

	    // A zero b() from the superclass is replaced by 10.
	    if (dim.b() == 0) {
		dim.b(10);
	    }

	    return dim;
	}

	return super.a(c);
    }

    @Override
    public a_2 a(v i) {
	String name = i.ae();
	if ("whiteFormDecoratorLabel".equals(name)
		|| "formDecoratorLabel".equals(name)) {
	    // Any value under "decoratorIsHidden" makes the decorator labels take no space.
	    if (i.e("decoratorIsHidden") != null) {
		return new a_2(0, 0);
	    }
	}
	return super.a(i);
    }

    @Override
    public void a(s g, w c) {

	fireAction(c);

	String name = c.ae();

	if ("enterRowInput".equals(name)
		|| "LusoParkEnterRowInput".equals(name)) {
	    int availableHeight = c.W();

	    Object txt = c.H();

	    // The literal is passed as strokesColor, which drawTextAt applies with g.a in place of
	    // stl.k(). That happens when I().a() exceeds 1, H() is a String and I().a(1) is not.
	    Integer sectionCnt = c.I().a() > 1
		    && txt instanceof String
		    && !(c.I().a(1) instanceof String)
		    ? new Integer(8882055)
		    : null;

	    drawTextAt(g, c.aL(),
		    c, "" + txt,
		    sectionCnt,
		    0, availableHeight);
	} else if ("enterRowLargeInput".equals(name)
		|| "LusoParkEnterRowLargeInput".equals(name)) {
	    Object txt = c.H();
	    if (txt instanceof Labeled) {
		Labeled val = (Labeled) txt;
		e stl = c.aL();
		String vs = val.getValue();
		// A null or empty value passes only the key, with the full height.
		if (vs == null
			|| (vs != null && vs.length() == 0)) {
		    drawTextAt(g, stl, c, val.getKey(),
			    null, 0, c.W());
		} else {
		    // Otherwise key and value are stacked around the middle. Example: W() 60 and line
		    // height 20 give yOff 2 and texOff 30, so the key goes at offset 12 and the value at
		    // 28.
		    int singleLineH = c.aL().l().a();
		    int yOff = singleLineH / 8;
		    int texOff = c.W() / 2;
		    drawTextAt(g, stl, c, val.getKey(),
			    null, texOff - singleLineH + yOff, singleLineH);
		    drawTextAt(g, stl, c, val.getValue(),
			    null, texOff - yOff, singleLineH);
		}
	    } else {
		drawTextAt(g, c.aL(), c, "" + txt,
			new Integer(8882055), 0, c.W());
	    }
	} else if ("myComboBoxSmallerFont".equals(name)) {
	    // Nothing is passed to g for this UIID until comboArrow has been set through a(t).
	    if (comboArrow != null) {
		int arrowW = comboArrow.j();
		e sx = c.aL();
		int sxW = sx.b(c.bg(), 3);
		int txtX = sx.b(false, 0);
		int txtW = c.V() - txtX - arrowW - sxW;
		int txtY = sx.i(0);
		int txtH = c.W() - sx.i(2) - sx.i(0);
		UiUtils.applyStyle(g, sx);
		String txtVal = String.valueOf(c.H());
		p font;
		// Text wider than txtW switches to the font of the "myComboBoxTinyFont" style, which is
		// looked up once and cached in tinyFont.
		if (sx.l().a(txtVal) > txtW) {
		    if (tinyFont == null) {
			p tiny = com.codename1.l.f.g.a().a("myComboBoxTinyFont").l();
			tinyFont = tiny;
		    }
		    font = tinyFont != null ? tinyFont
			    : sx.l();
		} else {
		    font = sx.l();
		}
		UiUtils.drawTruncatedLine(g, txtVal, sx, txtW, c.Q() + txtX,
			c.R() + txtY, txtH, font);
		g.a(comboArrow,
			c.Q() + txtX + txtW,
			c.R() + c.W() / 2 - comboArrow.k() / 2);
	    }
	} else if ("myComboBoxSmallerFontCentered".equals(name)) {
	    if (comboArrow != null) {
		int arrowW = comboArrow.j();
		e sx = c.aL();
		int sxW = sx.b(c.bg(), 3);
		int txtX = sx.b(false, 0);

		p font = sx.l();
		int txtH = c.W();
		int txtY = c.R() + (txtH - font.a()) / 2;
		String txtVal = String.valueOf(c.H());
		int txtW = font.a(txtVal);

		UiUtils.applyStyle(g, sx);
		int y = c.R();
		int h = c.W();
		// The arrow sits flush right inside sxW. Example: V() 200, sxW 10 and arrow 20 put it at
		// 170; text 160 wide would start at 20 and end at 180, past 170, so it is centred in
		// availW instead.
		int arrowXOffset = c.Q() + c.V() - sxW - arrowW;
		int textCenteredXOff = c.Q() + (c.V() - txtW) / 2;
		if (textCenteredXOff + txtW > arrowXOffset) {
		    // center within the space left of the arrow instead
		    int availW = c.V() - txtX - arrowW - sxW;
		    int txtXback = c.Q() + txtX;
		    textCenteredXOff = txtXback + (availW - txtW) / 2;
		}
		g.a(txtVal, textCenteredXOff, txtY);
		g.a(comboArrow,
			arrowXOffset,
			y + h / 2 - comboArrow.k() / 2);
	    }
	} else {
	    super.a(g, c);
	}
    }
    /**
     * Set by a(t) and needed by both combo-box branches of a(s, w).
     */
    private t comboArrow;

    @Override
    public void a(t hints) {
	super.a(hints);
	comboArrow = hints;
    }

    @Override
    public void a(s g, ai item) {
	String name = item.ae();
	if ("FormLabel2Lines".equals(name)) {
	    String text = item.v();
	    String subText = "";
	    int ldx;

	    // Splits only at a newline after index 0; both lines are right-aligned, and the second
	    // sits 1.2 font heights lower.
	    if ((ldx = text.indexOf("\n")) > 0) {
		subText = text.substring(ldx + 1);
		text = text.substring(0, ldx);
	    }

	    e stl = item.aL();
	    p fnt = stl.l();

	    UiUtils.applyStyle(g, stl);

	    g.a(text, item.Q() + item.V() - fnt.a(text), item.R(), stl.n());

	    g.a(subText, item.Q() + item.V() - fnt.a(subText), item.R() + (int) (1.2d * stl.l().a()), stl.n());
	} else if ("engenieCenteredEnterRowLabelRightAlignedPadded".equals(name)) {
	    ListItemPainter.paintWrappedText(g, item);
	} else if ("fastnedVerifyWelcomeAtStyle".equals(name)) {
	    int available = item.V();
	    e stl = item.aL();

	    UiUtils.applyStyle(g, stl);
	    int avW = item.V() - stl.i(3) - stl.i(1);

	    String text = item.v();
	    Integer d = (Integer) item.e("calcW");
	    String jText = (String) item.e("calcText");
	    // The lines are wrapped again only when the width or the text differs from the cached
	    // "calcW" and "calcText".
	    if (d == null
		    || (available != d.intValue()
		    || jText == null
		    || !jText.equals(text))) {
		p fnt = stl.l();
		Vector lines = new Vector();
		int color = stl.k();
		UiUtils.appendWrappedText(text, fnt, fnt.a(), color,
			lines,
			new LineBuilder(fnt, fnt.a(), color), fnt.a(" "), avW, true, -1, -1);

		item.b("calcW", new Integer(available));
		item.b("lines", lines);
		item.b("calcText", text);
	    }

	    Vector jLines = (Vector) item.e("lines");

	    int xOff = item.Q();
	    int yOff = item.R() + stl.i(0);

	    for (int idx = 0; idx < jLines.size(); idx++) {
		TextLines line = (TextLines) jLines.elementAt(idx);
		line.draw(g, xOff + (available - line.getWidth()) / 2, yOff, 0);
		// The compound assignment truncates to int; for example, a line height of 25 moves yOff
		// down by 20.
		yOff += line.getHeight() * 0.8;
	    }
	} else {
	    super.a(g, item);
	}
    }

    @Override
    public void b(s g, ai item) {
	fireAction(item);
	String name = item.ae();

	if ("enterRowInput".equals(name)
		|| "LusoParkEnterRowInput".equals(name)) {
	    // The value is reformatted through MaskFormatter when "fieldFormatProperty" is non-empty.
	    // A UiUtils.getDefaultValue() above 1 shifts the text left by that amount.
	    String val = a(item);
	    String verifyFormat = (String) item.e("fieldFormatProperty");
	    if (verifyFormat != null && verifyFormat.length() > 0) {
		val = MaskFormatter.format(verifyFormat, val);
	    }
	    int osVersion = UiUtils.getDefaultValue();
	    drawTextAtOffset(g, item.aL(), item, val, null, 0,
		    item.W(), osVersion > 1 ? -osVersion : 0);
	} else if ("formTextInputPIN".equals(name)) {
	    // Without "pinFieldDigitLength" the superclass handles the field.
	    Integer digCountInt = (Integer) item.e("pinFieldDigitLength");
	    if (digCountInt == null) {
		super.b(g, item);
		return;
	    }
	    String val = a(item);
	    e stl = item.aL();
	    UiUtils.applyStyle(g, stl);
	    int x = item.Q();
	    int y = item.R() + (item.W() - stl.l().a()) / 2;
	    // Spaces are skipped, and each other character moves x by digCountInt pixels; for example,
	    // "1 2" places two characters, at x and at x + digCountInt.
	    for (int i = 0; i < val.length(); i++) {
		char c = val.charAt(i);
		if (c != ' ') {
		    g.a(String.valueOf(c),
			    x,
			    y);
		    x += digCountInt.intValue();
		}
	    }
	} else {
	    if ("FastnedVoucherCodeTextField".equals(name)) {
		String val = item.v();
		int osVersion = UiUtils.getDefaultValue();
		// The vertical shift comes from "textFIeldYFix" and defaults to 0.
		Integer yAdj = (Integer) item.e("textFIeldYFix");
		drawTextAtOffset(g, item.aL(), item, val, null,
			yAdj != null ? yAdj.intValue() : 0, item.W(), osVersion > 1 ? -osVersion : 0);
	    } else {
		super.b(g, item);
	    }
	}
    }

    @Override
    public a_2 a(ai c, boolean useArg) {
	String name = c.ae();
	if (name != null
		&& (name.startsWith("formTitelText")
		|| name.startsWith("mediumFormTitelText"))) {

	    a_2 d = super.a(c, useArg);
	    int maxLines = c.J();
	    // Example: a() 20, bw() 4 and J() 3 give (20 + 4) * 3 + 10 = 82.
	    d.b((c.aL().l().a() + c.bw()) * maxLines + 10);
	    return d;
	}
	return super.a(c, useArg);
    }
    private p tinyFont;

    public static void drawTextAt(s g, e stl, j c, String text,
	    Integer strokesColor, int yAdjustment, int height) {
	drawTextAtOffset(g, stl, c, text, strokesColor, yAdjustment, height, 0);
    }

    /**
     * The current clip is saved, replaced by the component bounds, and put back after the text, so
     * clipping here does not leak to later painting. Subtracting c.aL().i(0) cancels stl.i(0) when
     * stl is c.aL(), which leaves y at R() + yAdjustment.
     */
    public static void drawTextAtOffset(s g, e stl, j c, String text,
	    Integer strokesColor, int yAdjustment, int height, int xAdjustment) {
	int clipX = g.f();
	int clipY = g.h();
	int clipW = g.i();
	int clipH = g.j();

	int x = c.Q() + stl.i(1);
	int y = c.R() + stl.i(0) + yAdjustment;
	y -= c.aL().i(0);
	int w = c.V();
	int h = c.W();

	g.a(x, y, w, h);
	if (strokesColor != null) {
	    g.a(strokesColor.intValue());
	} else {
	    g.a(stl.k());
	}
	UiUtils.drawTruncatedLine(g, text, stl, w, x + xAdjustment, y, height);
	g.b(clipX, clipY, clipW, clipH);
    }
    private boolean paintingEnabled = true;

    /**
     * Returns 0 except while the "WebView" branch below has set paintingEnabled to false around
     * its superclass call.
     */
    @Override
    public int f() {
	if (paintingEnabled) {
	    return 0;
	}
	return super.f();
    }

    @Override
    public void a(s graphics, j component, float bounceRatio, float bgRatio) {
	String name = component.ae();
	if ("scrollbarPanel".equals(name)) {
	    if (gradientImage == null) {
		gradientImage = theme.getImage("gradient.png");
	    }
	    // The gradient sits at the bottom edge only when bounceRatio is below 1 - bgRatio and the
	    // content height plus margins and paddings is below aa().b(). UIIDs other than
	    // "scrollbarPanel" and "WebView" get nothing from this method.
	    if (bounceRatio < 1 - bgRatio) {
		if ((component.av() + component.W() + component.aL().j(0) + component.aL().j(2) + component.aL().i(0) + component.aL().i(2))
			>= component.aa().b()) {
		    return;
		}

		graphics.a(gradientImage, component.Q(), component.R() + component.W() - gradientImage.k(), component.V(), gradientImage.k());
	    }
	} else if ("WebView".equals(name)) {
	    paintingEnabled = false;
	    super.a(graphics, component, bounceRatio, bgRatio);
	    paintingEnabled = true;
	}
    }

    @Override
    public void a(boolean bulk) {
	super.a(bulk);
	// Runs after the superclass call, whatever bulk is.
	v.B(false);
    }
}
