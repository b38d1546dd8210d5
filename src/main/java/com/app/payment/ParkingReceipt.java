/*
 * Builds and paints a receipt card: a red panel with a title, an inset white panel, then optional
 * rows for the car plate, a two-line property, and (in session mode) duration, start, stop and
 * cost, ending with a footer of wrapped text. The constructor loads images, styles and label texts
 * inside a Runnable handed to runOnFormThread, and the setters only store strings and flags. ad()
 * adds up the card's height and, as it goes, fills padding, separatorGap, separatorHeight,
 * detailLines and tpl. a(s) reads those values and draws only when tpl is positive, so ad() must
 * have run to its end before the card is drawn.
 */
package com.app.payment;

import com.codename1.l.c.a_2;
import com.codename1.l.c.d;
import com.codename1.l.d.f;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.k;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.z;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.HtmlBoldParser;
import ee.brivono.framework.mobile.menu.TextLines;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

public class ParkingReceipt extends k {

    /**
     * redPanel is painted behind the whole card including the title; whitePanel is painted below
     * the title, inset by padding on the left, right and bottom.
     */
    private z redPanel;
    private z whitePanel;
    /**
     * padding, separatorGap and separatorHeight hold 0 until ad() first gets past its early
     * returns; each later ad() call recomputes them from the current content width, and a(s) reads
     * them.
     */
    private int padding;
    private int separatorGap;

    private e titleStyle;
    private e labelStyle;
    private e valueStyle;
    private e footerStyle;
    private e footerBoldStyle;

    private t locationIcon;
    private t carIcon;
    private t durationIcon;
    private t moneyIcon;
    private t separatorLine;
    private int separatorHeight;

    private String carLabel;
    private String locationLabel;
    private String durationLabel;
    private String startLabel;
    private String stopLabel;
    private String costLabel;
    /**
     * Resolved template whose %s1 and %s2 markers are replaced by firstPlaceholder and
     * secondPlaceholder, each set in bold, when the footer is built in session mode.
     */
    private String costDetailsTemplate; 

    private String title;
    private String carPlate;
    private String propertyLine1;
    private String propertyLine2;
    private String startValue;
    private String startSuffix;
    private String stopValue;
    private String stopSuffix;
    private String durationValue;
    private String costValue;
    private String firstPlaceholder;
    private String secondPlaceholder;
    private String fallbackText;

    /**
     * sessionMode turns on the duration, start, stop and cost rows and chooses the template footer
     * over fallbackText.
     */
    private boolean sessionMode;

    /**
     * Footer rows, replaced by a new Vector on every ad() call that gets past the early returns,
     * then drawn centred by a(s).
     */
    private Vector detailLines; 

    /**
     * Set to contentWidth only as the last step of ad(), after detailLines and the spacing fields
     * are filled, so a(s) can use tpl > 0 to tell that layout has run.
     */
    protected int tpl;

    public ParkingReceipt(final ParkingController panelsPage, final MobileApp mobileApp) {
        // Every asset, style and label is filled inside this Runnable, and ad() and a(s) use them
        // without null checks, so they rely on it having run before the first layout.
        panelsPage.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                redPanel = ReceiptPainters.createRedPanel(mobileApp);
                whitePanel = ReceiptPainters.createWhiteOnRedBorder(mobileApp);

                g engine = g.a();
                titleStyle = engine.a("LusoParkParkingReceiptTitle");
                labelStyle = engine.a("LusoBadgePropertyLabel");
                valueStyle = engine.a("LusoBadgePropertyValue");
                footerStyle = engine.a("LusoParkParkingReceiptFooter");
                footerBoldStyle = engine.a("LusoParkParkingReceiptFooterBold");

                // Only the car label gets a colon appended; the other labels are used exactly as
                // resolved.
                carLabel = panelsPage.resolve("car") + ":";
                locationLabel = panelsPage.resolve("receiptLocation");
                durationLabel = panelsPage.resolve("receiptDuration");
                startLabel = panelsPage.resolve("receiptStart");
                stopLabel = panelsPage.resolve("receiptStop");
                costLabel = panelsPage.resolve("receiptCost");
                costDetailsTemplate = panelsPage.resolve("receiptCostDetails");

                carIcon = mobileApp.loadResource("receipt_car_icon.png");
                locationIcon = mobileApp.loadResource("receipt_location_icon.png");
                durationIcon = mobileApp.loadResource("receipt_duration_icon.png");
                moneyIcon = mobileApp.loadResource("receipt_money_icon.png");
                separatorLine = mobileApp.loadResource("receipt_separ_line.png");
            }
        });
        a(new f() {
            @Override
            public a_2 b(k cmp) {
                return new a_2(100, 100);
            }
            @Override
            public void a(k cmp) {
            }
            @Override
            public boolean g() {
                return false;
            }
        });
    }

    @Override
    public int ad() {
        // With no title the height is 0. tpl is left as it was, so a(s) keeps using the previous
        // layout's tpl and detailLines.
        if (title == null) {
            return 0;
        }
        // Content width is af().V() less Q() on both sides; for example 420 and 10 give 400.
        int contentWidth = af().V() - Q() * 2;
        if (contentWidth <= 0) {
            return 0;
        }
        int h = 0;

        // 2% of the width with a floor of 5, and three times that for the separators: at 400 wide
        // padding is 8 and separatorGap and separatorHeight are 24; at 200 wide the floor gives 5
        // and 15.
        padding = ReceiptPainters.computeMargin(contentWidth);
        separatorGap = ReceiptPainters.triple(padding);
        separatorHeight = separatorGap;
        // Each amount added from here mirrors one drawing step of a(s), in the same order: title
        // spacing and line, white-panel margin, rows, separators, footer. A change on one side
        // must be matched on the other, or the total no longer equals what a(s) draws.
        h += titleStyle.j(0);
        h += titleStyle.l().a();
        h += titleStyle.j(2);
        h += padding * 2;

        // A car row is carIcon.k() high, the value drawLabelValueRow returns, plus one separator
        // band.
        if (carPlate != null) {
            h += carIcon.k();
            h += separatorHeight;
        }
        // The property block is two valueStyle lines high and counts only when both lines are set,
        // the same test a(s) uses.
        if (propertyLine1 != null && propertyLine2 != null) {
            h += valueStyle.l().a() * 2;
            h += separatorHeight;
        }
        // The duration row, padding, and two drawDoubleRow rows of one valueStyle line each, then
        // a separator; the cost row adds moneyIcon.k() and padding only when costValue is set.
        if (sessionMode) {
            h += durationIcon.k();
            h += padding;
            h += valueStyle.l().a() * 2;
            h += separatorHeight;
            if (costValue != null) {
                h += moneyIcon.k();
                h += padding;
            }
        }

        // The footer is built as plain strings and HtmlBoldParser pieces in reading order. For
        // example, "A %s1 B %s2" gives "A ", bold " X ", " B ", bold " Y ", where X and Y are the
        // two placeholder values.
        Vector costParts = new Vector();
        if (sessionMode) {
            // the template marks the two bold values with %s1 and %s2
            int i = costDetailsTemplate.indexOf("%s1");
            // A marker at index 0 adds no empty prefix. A missing %s1 (i is -1) skips both the
            // prefix and the first bold piece and leaves the whole template for the %s2 search.
            if (i > 0) {
                costParts.addElement(costDetailsTemplate.substring(0, i));
            }
            if (i >= 0) {
                costParts.addElement(new HtmlBoldParser(" " + firstPlaceholder + " "));
            }
            // Skipping three characters drops the %s1 marker itself. %s2 is searched only after
            // that point, so a %s2 placed before %s1 stays inside the prefix as literal text.
            String remaining = i >= 0 ? costDetailsTemplate.substring(i + 3) : costDetailsTemplate;
            int j = remaining.indexOf("%s2");
            if (j > 0) {
                costParts.addElement(remaining.substring(0, j));
            }
            if (j >= 0) {
                costParts.addElement(new HtmlBoldParser(" " + secondPlaceholder + " "));
                // Text after %s2 is added only when some remains; with no %s2 at all, the rest is
                // added whole unless it is empty.
                if (j + 3 < remaining.length()) {
                    costParts.addElement(remaining.substring(j + 3));
                }
            } else if (remaining.length() > 0) {
                costParts.addElement(remaining);
            }
        } else if (fallbackText != null) {
            costParts.addElement(fallbackText);
        }
        detailLines = new Vector();
        p boldPd = footerBoldStyle.l();
        p regPd = footerStyle.l();
        int boldSp = boldPd.a(" ");
        int regSp = regPd.a(" ");
        int rowSpacing = footerStyle.k();
        // Rows wrap to contentWidth - (padding + separatorGap) * 2, for example 400 - (8 + 24) * 2
        // = 336, the same inset a(s) uses for contentX and rightEdge.
        UiUtils.drawRichTextList(detailLines, costParts, boldPd, regPd,
                boldPd.a(), regPd.a(), rowSpacing, boldSp, regSp, contentWidth - (padding + separatorGap) * 2);
        h += UiUtils.totalRowHeight(detailLines);
        // Bottom margin under the footer, twice the padding.
        h += padding * 2;

        tpl = contentWidth;

        return h;
    }

    @Override
    public void a(s g) {
        // The four values read from g here are passed back to g.b at the end, after g.a(x, y, V(),
        // W()) has been called with the component's bounds for the drawing.
        int curX = g.f();
        int curY = g.h();
        int curWidth = g.i();
        int curHeight = g.j();
        int x = Q();
        int y = R();
        int w = V();

        g.a(x, y, V(), W());
        // Since tpl is set last in ad(), padding, separatorGap and detailLines are all filled
        // before anything below reads them.
        if (tpl > 0) {
            int cursorY = y;
            redPanel.a(g, new d(x, cursorY, w, W()));
            // The title is framed by titleStyle.j(0) above and titleStyle.j(2) below, the same
            // amounts ad() adds.
            cursorY += titleStyle.j(0);
            UiUtils.drawText(g, title, titleStyle, x, cursorY, w);
            cursorY += titleStyle.l().a();
            cursorY += titleStyle.j(2);
            // The white panel's height is W() less the space already used above it (cursorY - R())
            // and less padding at the bottom.
            whitePanel.a(g, new d(x + padding, cursorY, w - padding * 2, W() - (cursorY - R()) - padding));
            cursorY += padding * 2;
            // Every row shares these positions. Each icon is placed at iconX minus its own j(), so
            // the location icon starts exactly at contentX, and labels start padding after iconX.
            // For example, x 0, padding 8, gap 24 and a location icon j() of 20 give contentX 32,
            // iconX 52 and labelX 60, and w 400 gives rightEdge 368.
            int contentX = x + padding + separatorGap;
            int iconGap = locationIcon.j();
            int iconX = contentX + iconGap;
            int labelX = iconX + padding;
            int rightEdge = x + w - separatorGap - padding;
            if (carPlate != null) {
                cursorY += drawLabelValueRow(g, carIcon, iconX, cursorY, labelX, rightEdge, carLabel, carPlate);
                cursorY += drawSeparatorLine(g, contentX, cursorY, rightEdge);
            }
            if (propertyLine1 != null && propertyLine2 != null) {
                {
                int courtH = valueStyle.l().a() * 2;
                // Icon and label are centred in the two-line block: with courtH 40 and an icon k()
                // of 24, the icon sits 8 below cursorY.
                int courtIconY = cursorY + (courtH - locationIcon.k()) / 2;
                g.a(locationIcon, iconX - locationIcon.j(), courtIconY);
                UiUtils.applyStyle(g, labelStyle);
                int labelH = labelStyle.l().a();
                int labelY = cursorY + (courtH - labelH) / 2;
                g.a(locationLabel, labelX, labelY);
                p valPd = valueStyle.l();
                int vw1 = valPd.a(propertyLine1);
                UiUtils.applyStyle(g, valueStyle);
                // The two lines are stacked one valueStyle line apart, each offset back from
                // rightEdge by its own valPd.a result.
                g.a(propertyLine1, rightEdge - vw1, cursorY);
                int vw2 = valPd.a(propertyLine2);
                g.a(propertyLine2, rightEdge - vw2, cursorY + valPd.a());
                cursorY += courtH;
                cursorY += drawSeparatorLine(g, contentX, cursorY, rightEdge);
                }
            }
            if (sessionMode) {
                // Drawn inline because durationValue may be null, in which case only the icon and
                // label appear; the row still advances by durationIcon.k(), as ad() assumes.
                g.a(durationIcon, iconX - durationIcon.j(), cursorY);
                UiUtils.applyStyle(g, labelStyle);
                int dLabelY = cursorY + (durationIcon.k() - labelStyle.l().a()) / 2;
                g.a(durationLabel, labelX, dLabelY);
                if (durationValue != null) {
                    int durW = valueStyle.l().a(durationValue);
                    UiUtils.applyStyle(g, valueStyle);
                    int durY = cursorY + (durationIcon.k() - valueStyle.l().a()) / 2;
                    g.a(durationValue, rightEdge - durW, durY);
                }
                cursorY += durationIcon.k();
                cursorY += padding;
                // Label, value and suffix map to drawDoubleRow's row1Label, row2Label and
                // row2Suffix.
                cursorY += drawDoubleRow(g, labelX, cursorY, rightEdge, startLabel, startValue, startSuffix);
                cursorY += drawDoubleRow(g, labelX, cursorY, rightEdge, stopLabel, stopValue, stopSuffix);
                cursorY += drawSeparatorLine(g, contentX, cursorY, rightEdge);
                if (costValue != null) {
                    cursorY += drawLabelValueRow(g, moneyIcon, iconX, cursorY, labelX, rightEdge, costLabel, costValue);
                    cursorY += padding;
                }
            }
            g.a(footerStyle.k());
            // Each footer row is centred with x + (w - width) / 2 and placed below the previous
            // one by that row's own height.
            for (int i = 0; i < detailLines.size(); i++) {
                TextLines line = (TextLines) detailLines.elementAt(i);
                line.draw(g, x + (w - line.getWidth()) / 2, cursorY);
                cursorY += line.getHeight();
            }
        }

        g.b(curX, curY, curWidth, curHeight);
    }

    /**
     * Label and value are each centred against icon.k() by half the difference from their style's
     * l().a(); if a style's value is larger, the offset is negative and the text starts above y.
     * The return value icon.k() is the height ad() reserves for this row.
     */
    private int drawLabelValueRow(s g, t icon, int iconX, int y, int labelX, int rightEdge,
            String label, String value) {
        g.a(icon, iconX - icon.j(), y);
        UiUtils.applyStyle(g, labelStyle);
        int h1 = labelStyle.l().a();
        g.a(label, labelX, y + (icon.k() - h1) / 2);
        int valW = valueStyle.l().a(value);
        UiUtils.applyStyle(g, valueStyle);
        int h2 = valueStyle.l().a();
        g.a(value, rightEdge - valW, y + (icon.k() - h2) / 2);
        return icon.k();
    }

    private int drawSeparatorLine(s g, int x, int y, int right) {
        // The line sits in the middle of the separatorHeight band and is stretched from x to
        // right; with separatorHeight 24 it is 12 below y.
        g.a(separatorLine, x, y + separatorHeight / 2, right - x, separatorLine.k());
        return separatorHeight;
    }

    /**
     * The label goes at labelX; on the right the suffix is offset from rightEdge by its labelStyle
     * width value, and the value by that plus its own valueStyle value, so the two meet end to
     * end. The label and suffix share a y shifted by half the difference between the styles' line
     * values. The suffix is drawn while labelStyle is applied, before the switch to valueStyle.
     */
    private int drawDoubleRow(s g, int labelX, int y, int rightEdge,
            String row1Label, String row2Label, String row2Suffix) {
        int bigH = valueStyle.l().a();
        int smallH = labelStyle.l().a();
        int lbl1Y = y + (bigH - smallH) / 2;
        UiUtils.applyStyle(g, labelStyle);
        g.a(row1Label, labelX, lbl1Y);
        int suffixW = labelStyle.l().a(row2Suffix);
        g.a(row2Suffix, rightEdge - suffixW, lbl1Y);
        int val2W = valueStyle.l().a(row2Label);
        int totalW = suffixW + val2W;
        UiUtils.applyStyle(g, valueStyle);
        g.a(row2Label, rightEdge - totalW, y);

        return valueStyle.l().a();
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setCarPlate(String plate) {
        this.carPlate = plate;
        if (plate != null) {
            plate.trim().length();
        }
    }
    public void setPropertyLines(String line1, String line2) {
        this.propertyLine1 = line1;
        this.propertyLine2 = line2;
    }
    public void setTimes(String sv, String ss, String stv, String sts, String dv) {
        this.startValue = sv;
        // A space is put before each suffix so it stands apart from the value; a null suffix
        // becomes the text " null".
        this.startSuffix = " " + ss;
        this.stopValue = stv;
        this.stopSuffix = " " + sts;
        this.durationValue = dv;
    }
    public void setSessionDetails(boolean isSession, String costValue,
            String firstPlaceholder, String secondPlaceholder, String fallbackText) {
        // When isSession is false the cost and placeholder fields are still stored, but ad() and
        // a(s) read only fallbackText.
        this.sessionMode = isSession;
        this.costValue = costValue;
        this.firstPlaceholder = firstPlaceholder;
        this.secondPlaceholder = secondPlaceholder;
        this.fallbackText = fallbackText;
    }
    public void refreshLayout() {
        // None of the setters above call anything beyond storing their values; this method calls
        // g(true), J() on af() when it is present, and aD().
        g(true);
        if (af() != null) {
            af().J();
        }
        aD();
    }
    @Override
    public void k(s g) {
    }
}
