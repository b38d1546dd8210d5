/*
 * Static paint helpers for list rows: paintItem draws a row's icon and text, paintWrappedText
 * draws a label's text wrapped to its inner width and right-aligned, and paintSelection fills a
 * rectangle and centers the text in it. paintItem and paintSelection take their style from a
 * different getter when parent.G() is true. paintWrappedText keeps the wrapped lines and their
 * total height on the component under string keys and recomputes them only when the width or the
 * text changes.
 */
package com.b.a.g.list;

import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.f.e;
import com.codename1.l.p;
import com.codename1.l.r;
import com.codename1.l.s;
import com.codename1.l.t;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.LineBuilder;
import ee.brivono.framework.mobile.menu.TextLines;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

public class ListItemPainter {
    private final static Object LOCK = new Object();
    private static boolean initialized = false;
    private static String cachedText = null;

    public static com.codename1.l.c.a_2 createSpacer(d_2 component) {
        // A component without an Integer prefHeight makes intValue throw a NullPointerException.
        return new com.codename1.l.c.a_2(10, ((Integer) component.e("prefHeight")).intValue());
    }

    public static void paintItem(s g, d_2 parent) {
        t icon;
        e style;
        if (parent.G()) {
            style = parent.aM();
            icon = parent.n();
        } else {
            style = parent.aL();
            icon = parent.u();
        }
        if (icon != null) {
            Integer maxIconLenInt = (Integer) parent.e("iconMaxLen");
            int iconLenDiff = 0;
            if (maxIconLenInt != null) {
                // Centers icons narrower than iconMaxLen in that slot: iconMaxLen 40 and an icon
                // width of 24 give a shift of 8 to the left.
                iconLenDiff = (maxIconLenInt.intValue() - icon.j()) / 2;
            }
            g.a(icon, parent.V() - icon.j() - iconLenDiff - style.i(3), parent.R() + (parent.W() - icon.k()) / 2);
        }
        String text = parent.bw();
        if (text != null) {
            UiUtils.applyStyle(g, style);
            int x = parent.Q() + style.i(1);
            int y = parent.R();
            g.a(text, x, y + (parent.W() - style.l().a()) / 2);
        }
    }

    public static void setSubtitle(MobileApp mainInstance, ParkingController controller, r form) {
        // If findLabel returns null for innerFormTitle, this call throws a NullPointerException.
        mainInstance.findLabel("innerFormTitle", form).b(controller.resolve("engenieSelectClosestChargerSubtitle"));
    }

    public static void paintWrappedText(s g, ai parent) {
        int width = parent.V();
        e style = parent.aL();
        int maxW = (parent.V() - style.i(3)) - style.i(1);
        String text = parent.v();
        Integer oldCalcW = (Integer) parent.e("calcW");
        String oldText = (String) parent.e("calcText");
        // A null text is stored as a null calcText, so it is wrapped again on every paint.
        if (oldCalcW == null || width != oldCalcW.intValue() || oldText == null || !oldText.equals(text)) {
            p font = style.l();
            Vector lines = new Vector();
            int lineH = parent.aL().k();
            LineBuilder currLineBuff = new LineBuilder(font, font.a(), lineH);
            int spaceWidth = font.a(" ");
            UiUtils.appendWrappedText(text, font, font.a(), lineH, lines, currLineBuff, spaceWidth, maxW, true, -1, -1);
            int totalH = UiUtils.totalRowHeight(lines);
            parent.b("textH", new Integer(totalH));
            parent.b("calcW", new Integer(width));
            parent.b("lines", lines);
            parent.b("calcText", text);
        }
        // Both entries exist here, since the first paint always runs the block above.
        int maxH = ((Integer) parent.e("textH")).intValue();
        Vector lines = (Vector) parent.e("lines");
        // lines are right-aligned to the inner right edge
        int x = parent.Q() + width - style.i(3);
        // The block of lines is centered: a W() of 100 and a textH of 60 start the first line at
        // R()+20.
        int y = parent.R() + ((parent.W() - maxH) / 2);
        for (int i = 0; i < lines.size(); i++) {
            TextLines lineObj = (TextLines) lines.elementAt(i);
            lineObj.getWidth();
            lineObj.draw(g, x - lineObj.getWidth(), y, 0);
            y += lineObj.getHeight();
        }
    }

    public static void paintSelection(s g, d_2 parent) {
        e style;
        if (parent.G()) {
            style = parent.aO();
        } else {
            style = parent.aL();
        }
        int x = parent.Q();
        int y = parent.R();
        int W = parent.V();
        int H = parent.W();
        int centerHor = parent.af().Q() + (W / 2);
        // The arguments to g.d start one further right and are two narrower when textOnRightSide
        // is true: with x 0 and W 100 they are 1 and 98, otherwise 0 and 99; y and H are inset by
        // 1 and 2.
        boolean textOnRightSide = centerHor > parent.Q();
        g.a(style.k());
        g.d((textOnRightSide ? 1 : 0) + x, y + 1, W - (textOnRightSide ? 2 : 1), H - 2);
        int tW = style.l().a(parent.bw());
        UiUtils.applyStyle(g, style);
        g.a(16777215);
        // The text is centered by its measured width: W 100 and tW 40 put it at x+30.
        g.a(parent.bw(), x + ((W - tW) / 2), y + ((H - style.l().a()) / 2));
    }

    public static String getContainerName() {
        return "listBackgroundContainer";
    }
}
