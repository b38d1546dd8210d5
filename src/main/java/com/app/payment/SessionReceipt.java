/*
 * Paints a session receipt card: a green panel with a title block, then a white panel holding a
 * two-column start/stop section, followed by optional label-value rows. The constructor passes its
 * settings to the superclass and loads the icon, painters, styles, separator images and label
 * texts in a Runnable handed to runOnFormThread. a(s) draws one of two layouts chosen by
 * titleAbovePanel: the title above the panel, with a car row and centred upper rows before the
 * white panel, or the title inside the panel. Both layouts then share the column section and
 * property rows. setDetails is the one shown setter and calls aD() itself.
 */
package com.app.payment;

import com.codename1.l.c.d;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.z;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.TextLines;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

public class SessionReceipt extends SessionBadgeComponent {

    private z greenPanel;
    private z whitePanel;
    private t sessionCarIcon;

    private e carLabelStyle;
    private e carValueStyle;
    private e propertyLabelStyle;
    private e propertyValueStyle;
    private e whitePanelTextStyle;
    private e upperTextStyle;

    /**
     * margin appears in a(s) as insetX: it insets the white panel from the green one, adds to
     * innerPadding to give the text start, and is the top gap when the title sits inside the
     * panel.
     */
    private int margin;
    private int innerPadding;
    private int separatorSpacing;
    private boolean titleAbovePanel;

    private String carLabelText;
    private String carValueText;
    private String startLabel2;
    private String stopLabel2;
    private String leftTopLabel;
    private String leftBottomLabel;
    private String rightTopLabel;
    private String rightBottomLabel;
    private String partnerLabel;
    private String partnerValue;
    private String expectedCostLabel;
    private String expectedCost;
    private String extraLabel;
    private String extraValue;

    /**
     * upperRows are drawn at a fixed rowSpacing step while the cursor then moves by
     * upperRowsHeight, so that height has to span every row; lowerRows step by each row's own
     * height.
     */
    private Vector upperRows;
    private Vector lowerRows;
    private int upperRowsHeight;
    private int rowSpacing;

    private t separatorLine;
    private t verticalSeparator;

    public SessionReceipt(final ParkingController panelsPage, final MobileApp mobileApp, boolean showTwoColumns) {
        super(panelsPage, mobileApp, Integer.MAX_VALUE, showTwoColumns, true);

        // Every asset and label is filled inside this Runnable, and a(s) uses them without null
        // checks, so it relies on the Runnable having run first.
        panelsPage.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                sessionCarIcon = mobileApp.loadResource("session_green_car.png");
                greenPanel = ReceiptPainters.createGreenPanel(mobileApp);
                whitePanel = ReceiptPainters.createEnterRowBorder(mobileApp, true, true);
                g snEngine = g.a();
                carLabelStyle = snEngine.a("LusoBadgeCarLabel");
                carValueStyle = snEngine.a("LusoBadgeCarValue");
                propertyLabelStyle = snEngine.a("LusoBadgePropertyLabel");
                propertyValueStyle = snEngine.a("LusoBadgePropertyValue");
                whitePanelTextStyle = snEngine.a("LusoBadgeWhitePanelText");
                upperTextStyle = snEngine.a("LusoBadgeUpperText");
                // The car, partner and expected-cost labels get a trailing space because the value
                // is drawn right where the label ends.
                carLabelText = panelsPage.resolve("car") + " ";
                startLabel2 = panelsPage.resolve("startLabel");
                stopLabel2 = panelsPage.resolve("stopLabel");
                partnerLabel = panelsPage.resolve("partnerNameLabel") + " ";
                separatorLine = mobileApp.loadResource("enter_row_separ_line.png");
                verticalSeparator = mobileApp.loadResource("enter_row_vert_separ_line.png");
                expectedCostLabel = panelsPage.resolve("expectedCostLabel") + " ";
            }
        });
    }

    @Override
    public void setDetails(String label, String value) {
        // The appended space separates label from value; a null label becomes "null ", so the
        // extra row depends in practice on value being non-null.
        this.extraLabel = label + " ";
        this.extraValue = value;
        aD();
    }

    @Override
    public void a(s sn) {
        int clipX = sn.f();
        int clipY = sn.h();
        int clipWidth = sn.i();
        int clipHeight = sn.j();
        int positionX = Q();
        int positionY = R();
        int insetX = margin;

        sn.a(positionX, positionY, V(), W());
        // Nothing but the clip change is made until cachedWidth is positive.
        if (cachedWidth > 0) {
            int contentX = positionX + innerPadding + insetX;
            VerticalExtent dim;
            if (titleAbovePanel) {
                dim = paintTitleBlock(sn, positionX, positionY);
                positionY += dim.getHeight() + dim.getSpacing();
                greenPanel.a(sn, new d(positionX, positionY, V(), W() - (positionY - R())));
                // Label and value are drawn after the icon's j() and centred on its k(); the value
                // follows the label by cPd.a(carLabelText).
                sn.a(sessionCarIcon, positionX, positionY);
                if (carValueText != null) {
                    sn.a(carLabelStyle.k());
                    p cPd = carLabelStyle.l();
                    sn.a(cPd);
                    sn.a(carLabelText, sessionCarIcon.j() + positionX, positionY + (sessionCarIcon.k() - cPd.a()) / 2);
                    p vPd = carValueStyle.l();
                    sn.a(vPd);
                    sn.a(carValueStyle.k());
                    sn.a(carValueText, sessionCarIcon.j() + positionX + cPd.a(carLabelText), positionY + (sessionCarIcon.k() - vPd.a()) / 2);
                }
                positionY += sessionCarIcon.k();
                sn.a(upperTextStyle.k());
                // Rows are centred across V() and placed rowSpacing apart, regardless of each
                // row's own height.
                for (int i = 0; i < upperRows.size(); i++) {
                    TextLines row = (TextLines) upperRows.elementAt(i);
                    row.draw(sn, positionX + (V() - row.getWidth()) / 2, positionY + i * rowSpacing);
                }
                // Past the upper rows plus one margin gap comes the white panel, inset by margin
                // on the left, right and bottom.
                positionY += upperRowsHeight + insetX;
                whitePanel.a(sn, new d(positionX + insetX, positionY, V() - insetX * 2, W() - (positionY - R()) - insetX));
                positionY += insetX;
                sn.a(whitePanelTextStyle.k());
                for (int i = 0; i < lowerRows.size(); i++) {
                    TextLines row = (TextLines) lowerRows.elementAt(i);
                    row.draw(sn, positionX + (V() - row.getWidth()) / 2, positionY);
                    positionY += row.getHeight();
                }
                // The separator under the lower rows is drawn only when there is at least one row.
                if (!lowerRows.isEmpty()) {
                    sn.a(separatorLine, contentX, positionY + separatorSpacing / 2, V() - (innerPadding + insetX) * 2, separatorLine.k());
                    positionY += separatorSpacing;
                }
            } else {
                // Title-inside layout: a margin gap, then the green panel, the title within it,
                // and the white panel directly below the title.
                positionY += insetX;
                greenPanel.a(sn, new d(positionX, positionY, V(), W() - (positionY - R())));
                dim = paintTitleBlock(sn, positionX, positionY);
                positionY += dim.getHeight() + dim.getSpacing();
                whitePanel.a(sn, new d(positionX + insetX, positionY, V() - insetX * 2, W() - (positionY - R()) - insetX));
                positionY += insetX;
            }


            // The columns split at V() / 2, each limited to half the width less innerPadding and
            // margin. For example, V() 400, innerPadding 10 and margin 8 put the left column 18
            // in, the right one at 200, each 182 wide.
            int halfPanelWidth = V() / 2 - innerPadding - insetX;
            int rightColumnX = positionX + V() / 2;
            int columnsTop = positionY;
            // Each column has three rows: the start or stop label in timeLabelStyle, a
            // timeValueStyle row framed by j(0) and j(2), then a dateValueStyle row.
            UiUtils.drawText(sn, startLabel2, timeLabelStyle, contentX, positionY, halfPanelWidth);
            UiUtils.drawText(sn, stopLabel2, timeLabelStyle, rightColumnX, positionY, halfPanelWidth);
            positionY += timeLabelStyle.l().a();
            positionY += timeValueStyle.j(0);
            UiUtils.drawText(sn, leftTopLabel, timeValueStyle, contentX, positionY, halfPanelWidth);
            UiUtils.drawText(sn, rightTopLabel, timeValueStyle, rightColumnX, positionY, halfPanelWidth);
            positionY += timeValueStyle.l().a();
            positionY += timeValueStyle.j(2);
            UiUtils.drawText(sn, leftBottomLabel, dateValueStyle, contentX, positionY, halfPanelWidth);
            UiUtils.drawText(sn, rightBottomLabel, dateValueStyle, rightColumnX, positionY, halfPanelWidth);
            positionY += dateValueStyle.l().a();
            // The vertical line runs on the centre line from the labels' top to the date row's
            // bottom; the horizontal one sits in the middle of separatorSpacing, across the same
            // inset as the text.
            sn.a(verticalSeparator, positionX + V() / 2, columnsTop, verticalSeparator.j(), positionY - columnsTop);
            sn.a(separatorLine, contentX, positionY + separatorSpacing / 2, V() - (innerPadding + insetX) * 2, separatorLine.k());
            positionY += separatorSpacing;

            // The optional rows stack in the order partner, extra detail, expected cost, and an
            // absent one takes no space.
            if (partnerValue != null) {
                positionY = drawPropertyRow(sn, contentX, positionY, partnerLabel, partnerValue);
            }
            if (extraLabel != null && extraValue != null) {
                positionY = drawPropertyRow(sn, contentX, positionY, extraLabel, extraValue);
            }
            if (expectedCost != null) {
                // This is the last row, so its returned position is not kept.
                drawPropertyRow(sn, contentX, positionY, expectedCostLabel, expectedCost);
            }
        }
        sn.b(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The value starts where the label ends, at labelX plus labelPd.a(label). The next row begins
     * one propertyValueStyle line lower, whatever the label style's line is.
     */
    private int drawPropertyRow(s sn, int labelX, int positionY, String label, String value) {
        sn.a(propertyLabelStyle.k());
        p labelPd = propertyLabelStyle.l();
        sn.a(labelPd);
        sn.a(label, labelX, positionY);
        sn.a(propertyValueStyle.l());
        sn.a(propertyValueStyle.k());
        int labelW = labelPd.a(label);
        sn.a(value, labelX + labelW, positionY);
        return positionY + propertyValueStyle.l().a();
    }

    @Override
    public void k(s sn) {
    }
}
