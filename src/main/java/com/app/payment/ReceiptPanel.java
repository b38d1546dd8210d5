/*
 * Lays out and paints a receipt as a custom component. setReceipt passes its strings through
 * assignFields, which turns blanks into null and works out the placeholder and footer flags. ad()
 * turns the available width into a height through computeContentHeight, and a(s) paints through
 * drawContent. Both walk the same sections in the same order: the duration row, the left/right
 * pair (framed or single), the compact duration line, then the footer with its optional cost
 * breakdown. Each y step in drawing therefore has to match a height term. The styles and images
 * are set by the Runnable handed to runOnFormThread and are shared by every drawing helper, along
 * with contentWidth and compactLayout.
 */
package com.app.payment;

import com.codename1.l.d.f;
import com.codename1.l.f.e;
import com.codename1.l.f.g;
import com.codename1.l.k;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.items.FixedItemList;
import ee.brivono.framework.mobile.items.ItemValue;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.model.ParkingRecord;

public class ReceiptPanel extends k {

    /**
     * Resolved through app inside the constructor Runnable and upper-cased there. drawCostRow
     * draws this caption and the next two to the left of their matching values.
     */
    private String serviceCostCaption;
    
    private String convenienceFeeCaption;
    
    private String discountCaption;
    
    /**
     * Set by assignFields. It is true only when the footer label and value, the discount, the fee
     * and the service cost were all passed non-null. It decides whether the framed cost breakdown
     * is measured and drawn.
     */
    private boolean showFooter;

    /**
     * Null hides the duration row. assignFields may set it to "" as a placeholder, which keeps the
     * icon row while the paired left/right box is shown.
     */
    private String durationLabel;

    private String durationValue;
    
    private String leftFirstValue;
    
    private String leftSecondValue;

    private String leftLabel;
    
    private String rightLabel;
    
    private String rightFirstValue;
    
    private String rightSecondValue;

    private String footerLabel;

    private String footerValue;

    private String serviceCostValue;

    private String convenienceFeeValue;

    /**
     * Stored with a leading "-" added by assignFields, so a passed "2.00" is drawn as "-2.00".
     */
    private String discountValue;

    private e smallerValueStyle;

    private e largerValueStyle;

    private e iconLabelStyle;
    
    private e innerPanelStyle;
    
    private e lowerIconRowStyle;
    
    private e iconRowStyle;

    private t costIcon;

    private t durationIcon;
    
    /**
     * The nine pieces drawPanelFrame tiles: four corners, four edges and a centre.
     */
    private t panelTopLeft;
    private t panelTop;
    private t panelTopRight;
    private t panelBottomLeft;
    private t panelBottom;
    private t panelBottomRight;
    private t panelLeft;
    private t panelCenter;
    private t panelRight;
    
    protected ParkingController app;
    
    /**
     * Read once from app.isAlternateStyle() in the constructor. It switches the duration row, the
     * left/right box and the line unit used for that box.
     */
    private boolean compactLayout;
    
    /**
     * Width cached by ad() and read by a(s). While it is 0, nothing is painted.
     */
    private int contentWidth;

    public ReceiptPanel(final ParkingController app, final MobileApp mobileApp) {
        super();

        this.app = app;
        this.compactLayout = app.isAlternateStyle();
        // Every style and image field, and the three captions, stay null until this Runnable has
        // run. computeContentHeight and the draw helpers dereference them without checks.
        app.runOnFormThread(new Runnable() {

            public void run() {
                g uim = g.a();
                
                iconLabelStyle = uim.a("receiptIconLabel");
                largerValueStyle = uim.a("receiptLargerValueLabel");
                innerPanelStyle = uim.a("receiptInnerPanel");
                smallerValueStyle = uim.a("receiptLeftSmallerValueLabel");
                lowerIconRowStyle = uim.a("receiptLowerIconRow");
                iconRowStyle = uim.a("receiptIconRow");

                costIcon = mobileApp.loadResource("costIcon.png");
                durationIcon = mobileApp.loadResource("durationIcon.png");

                panelTopLeft = mobileApp.loadResource("receiptPanelTopL.png");
                panelTop = mobileApp.loadResource("receiptPanelTop.png");
                panelTopRight = mobileApp.loadResource("receiptPanelTopR.png");
                panelBottomLeft = mobileApp.loadResource("receiptPanelBottomL.png");
                panelBottom = mobileApp.loadResource("receiptPanelBottom.png");
                panelBottomRight = mobileApp.loadResource("receiptPanelBottomR.png");
                panelLeft = mobileApp.loadResource("receiptPanelLeft.png");
                panelCenter = mobileApp.loadResource("receiptPanelCenter.png");
                panelRight = mobileApp.loadResource("receiptPanelRight.png");

                // resolve must return non-null for each key, since toUpperCase is called on the
                // result directly.
                serviceCostCaption = app.resolve("serviceCostLabel").toUpperCase();
                convenienceFeeCaption = app.resolve("convenienceFee").toUpperCase();
                discountCaption = app.resolve("validatedDiscountLabel").toUpperCase();

            }

        });

        // Installs an anonymous f whose b always answers a fixed 100 by 100 a_2 and whose g
        // answers false. Its a(k) does nothing.
        a(new f() {

            public com.codename1.l.c.a_2 b(k cmp) {
                final int margin = 100;
                return new com.codename1.l.c.a_2(margin, margin);
            }

            public void a(k sl) {
            }

            public boolean g() {
                return false;
            }
        });
    }

    public void setReceipt(ParkingRecord pr, String durationLabel,
            String durationValue, String leftLabel, String leftFirstValue,
            String leftSecondValue, String rightLabel, String rightFirstValue,
            String rightSecondValue, String footerLabel, String footerValue,
            String serviceCostValue, String convenienceFeeValue,
            String discountValue, ItemValue recoveryValue, FixedItemList quickAmounts) {

        // All fields are assigned before the calls below, so whatever g(true), J() and aD() set
        // off sees the new receipt.
        assignFields(pr, durationLabel, durationValue, leftLabel, leftFirstValue,
                leftSecondValue, rightLabel, rightFirstValue, rightSecondValue,
                footerLabel, footerValue, serviceCostValue, convenienceFeeValue,
                discountValue, recoveryValue, quickAmounts);

        g(true);

        // af() is checked here before J() is called. ad() and a(s) call af() without this check.
        if (af() != null) {
            af().J();
        }

        aD();
    }

    @Override
    public int ad() {
        // Width left for content is af().V() minus twice Q(). For example, 360 with Q() = 12 gives
        // 336.
        int horizontalPadding = Q() * 2;
        int width = af().V() - horizontalPadding;

        // On a non-positive width, the height is 0 and contentWidth keeps its previous value.
        if (width <= 0) {
            return 0;
        }

        int height = computeContentHeight(width);
        // Cached only after a positive width. This is what lets a(s) start drawing.
        this.contentWidth = width;

        return height;
    }

    /**
     * Sums the height of each visible section in the order drawContent draws them. Any change to
     * one method has to be mirrored in the other, or rows will overlap or leave gaps.
     */
    protected int computeContentHeight(int width) {
        int h = 0;
        
        if (durationLabel != null) {
            h += iconRowStyle.i(2) + iconRowStyle.i(0);
            h += durationIcon.k();
        }
        
        if (rightLabel != null || leftLabel != null) {
            if (rightLabel != null && leftLabel != null) {
                // With both labels, the box is innerPanelStyle.i(0) + i(2) plus two line units. It
                // uses iconLabelStyle in compact mode and smallerValueStyle otherwise, matching
                // cutoutHeight in drawContent.
                h += 
                    (innerPanelStyle.i(0)
                    + innerPanelStyle.i(2)) 
                    + 
                    (2 * (compactLayout ? iconLabelStyle : smallerValueStyle).l().a());
            } else {
                // With one label, the row takes the larger of the icon height and two value lines.
                // With durationIcon.k() = 40 and a line unit of 16, max(40, 32) = 40.
                h += (iconRowStyle.i(2) + iconRowStyle.i(0))
                    + Math.max(durationIcon.k(), 2 * smallerValueStyle.l().a());
            }
        }
    
        // In compact mode the duration text moves below the box. It takes one largerValueStyle
        // line, or two when fitsOneLine reports that label and value don't fit across width.
        if (compactLayout) {
            if (durationLabel != null && durationValue != null && durationValue.length() > 0) {
                h += largerValueStyle.l().a();
                if (!fitsOneLine(width, durationLabel, durationValue)) {
                    h += largerValueStyle.l().a();
                }
            }
        }

        // The footer uses the normalized fields, so a blank footerValue (stored as null) hides the
        // whole footer even if showFooter was set from the raw parameters.
        if (footerLabel != null && footerValue != null) {
            h += costIcon.k();
            h += lowerIconRowStyle.j(0)
                + lowerIconRowStyle.j(2);
            // The breakdown box holds three smaller lines framed by innerPanelStyle.i(0) and i(2),
            // plus one larger line for the total drawn below it.
            if (showFooter) {
                h += innerPanelStyle.i(0)
                        + 3 * smallerValueStyle.l().a()
                        + innerPanelStyle.i(2)
                        + largerValueStyle.l().a();
            }
        }
        return h;
    }

    /**
     * Paints the receipt fields within the panel bounds and restores the original clip afterwards
     * 
     * @param g The graphics object to use when painting the panel
     */
    @Override
    public void a(s g) {
        int oClipX = g.f();
        int oClipY = g.h();
        int oClipWidth = g.i();
        int oClipHeight = g.j();


        int x = Q();
        int y = R();
        g.a(x, y, V(), W());

        // contentWidth stays 0 until ad() has measured a positive width, so nothing is painted
        // before the first measurement.
        if (contentWidth > 0) {
            drawContent(y, g, x);
        }

        g.b(oClipX, oClipY, oClipWidth, oClipHeight);
    }

    /**
     * Draws each section from the top, adding to y exactly what computeContentHeight added for the
     * same section. x and y are the component's Q() and R().
     */
    protected void drawContent(int y, s g, int x) {
        if (durationLabel != null) {
            y += iconRowStyle.i(0);
            // In compact mode only the icon is drawn here. Its label and value are drawn later by
            // drawIconValueLine, below the left/right box.
            y += drawIconLine(g, durationIcon, x, y,
                compactLayout ? null : durationLabel,
                compactLayout ? null : durationValue);

            y += iconRowStyle.i(2);
            
        }

        if (rightLabel != null || leftLabel != null) {
            if (rightLabel != null && leftLabel != null) {
                // Same formula as the two-label height term in computeContentHeight, so the frame
                // fills exactly the space that was measured.
                int cutoutHeight = innerPanelStyle.i(0)
                    + 2 * (compactLayout ? iconLabelStyle : smallerValueStyle).l().a() 
                    + innerPanelStyle.i(2);
                drawPanelFrame(g, new com.codename1.l.c.d(x, y, V(), cutoutHeight));
    
                int cutoutY = y + innerPanelStyle.i(0);
    
                // Right edge for the right field: the content's right side minus twice
                // largerValueStyle.j(3).
                int cutoutRightX = V() + x - 2 * largerValueStyle.j(3);
    
                int cutoutRightWidth = measureValueWidth(rightLabel, rightFirstValue, rightSecondValue);
                int cutoutLeftWidth = measureValueWidth(leftLabel, leftFirstValue, leftSecondValue);
    
                // The left field starts just past the duration icon column.
                int cutoutLeftX = x + durationIcon.j() + iconLabelStyle.j(1);
    
                int needWidth = cutoutLeftX + cutoutLeftWidth;
                int rightX = cutoutRightX - cutoutRightWidth;
                // If the fields would overlap, the left one is pulled left to end one
                // largerValueStyle.j(3) short of the right one. For example, needWidth 210 with
                // rightX 200 gives a deficit of 10. The left field then starts at 200 -
                // cutoutLeftWidth - j(3).
                int deficitWidth = needWidth - rightX;
                if (deficitWidth > 0) {
                    cutoutLeftX = rightX - cutoutLeftWidth - largerValueStyle.j(3);
                }
    
                if (compactLayout) { // Condensed display: the two receipt fields are stacked
                    // Each call returns one iconLabelStyle line unit, so the right field is drawn
                    // under the left, both from cutoutLeftX.
                    cutoutY += drawLabelWithValues(g, cutoutLeftX, cutoutY, leftLabel, leftFirstValue, leftSecondValue);
                    cutoutY += drawLabelWithValues(g, cutoutLeftX, cutoutY, rightLabel, rightFirstValue, rightSecondValue);
                } else {
                    // Side by side: each column draws its label with the two values stacked
                    // beneath one another. The box grows by two smaller lines, whatever the values
                    // are.
                    drawTwoColumns(g, cutoutLeftX, cutoutY, leftLabel, leftFirstValue, leftSecondValue);
                    drawTwoColumns(g, rightX, cutoutY, rightLabel, rightFirstValue, rightSecondValue);
                    cutoutY += 2 * smallerValueStyle.l().a();
                }
    
                y = cutoutY + innerPanelStyle.i(2);
            } else {
                y += iconRowStyle.i(0);
                // Only one of the labels is non-null here, so that side's strings are drawn with
                // the duration icon.
                if (rightLabel == null) {
                    drawRightAlignedValues(g, x, y, leftLabel, leftFirstValue, leftSecondValue);
                } else {
                    drawRightAlignedValues(g, x, y, rightLabel, rightFirstValue, rightSecondValue);
                }
                // Same step as the single-label term in computeContentHeight.
                y += Math.max(durationIcon.k(), 2 * smallerValueStyle.l().a());
                
                y += iconRowStyle.i(2);
            }
        }

        if (compactLayout) {
            // An empty durationValue skips the line, as does the "" placeholder case, where
            // assignFields set the value to null.
            if (durationLabel != null && durationValue != null && durationValue.length() > 0) {
                y += drawIconValueLine(g, x, y, durationLabel, durationValue);
            }
        }

        if (footerLabel != null && footerValue != null) {
            y += lowerIconRowStyle.j(0);
            // When the breakdown is shown, the icon row gets "" instead of the total, because
            // drawCostRow draws the total under the breakdown box.
            y += drawIconLine(g, costIcon, x, y, footerLabel, showFooter ? "" : footerValue);
            
            if (showFooter) {
                drawCostRow(g, x, y);
            }
        }
    }

    @Override
    public void k(s g) {
    }

    /**
     * Draws a framed box of three right-aligned rows (service cost, convenience fee, discount),
     * each value with its caption to its left, and then the footer total below the box in the
     * larger style.
     */
    private void drawCostRow(s g, int x, int y) {
        p vf = smallerValueStyle.l();
        com.codename1.l.c.d boundsRect =
            new com.codename1.l.c.d
            (
                x, y,
                V(),
                innerPanelStyle.i(0) 
                + vf.a() * 3
                + innerPanelStyle.i(2)
            );
        
        drawPanelFrame(g, boundsRect);

        // Prices end one largerValueStyle.j(3) inside the right side.
        int priceRightX = x + V() - largerValueStyle.j(3);
        
        // One space width from iconLabelStyle separates each caption from its value.
        int spaceWidth = iconLabelStyle.l().a(" ");
        
        // showFooter already requires discountValue, so when this method is called the block
        // always runs.
        if (discountValue != null) {
            y += innerPanelStyle.i(0);
            // drawRightAligned's return value, less one space, becomes the right edge of the
            // caption drawn next.
            int captionRightX =
                UiUtils.drawRightAligned(g, smallerValueStyle, serviceCostValue, priceRightX, y);        
            UiUtils.drawRightAligned(g, iconLabelStyle, serviceCostCaption, captionRightX - spaceWidth, y);        

            y += vf.a();
            captionRightX =
                UiUtils.drawRightAligned(g, smallerValueStyle, convenienceFeeValue, priceRightX, y);
            UiUtils.drawRightAligned(g, iconLabelStyle, convenienceFeeCaption, captionRightX - spaceWidth, y);        
    
            y += vf.a();
    
            captionRightX =
                UiUtils.drawRightAligned(g, smallerValueStyle, discountValue, priceRightX, y);
            UiUtils.drawRightAligned(g, iconLabelStyle, discountCaption, captionRightX - spaceWidth, y);        
    
            y += vf.a();
            y += innerPanelStyle.i(2);
            
            // y is now past the box's lower innerPanelStyle.i(2), so the total sits just under the
            // frame.
            UiUtils.drawRightAligned(g, largerValueStyle, footerValue, priceRightX, y);  
        }
    }

    /**
     * Draws boundsRect as nine tiles. Corners are drawn at their own size. Top and bottom edges
     * span the width between corners. Left, centre and right span the height left after the
     * top-left and bottom-left corner heights.
     */
    private void drawPanelFrame(s g, com.codename1.l.c.d boundsRect) {
        g.a(panelTopLeft, boundsRect.e(), boundsRect.f());
        UiUtils.drawWithSavedState(
            g,
            panelTop, 
            boundsRect.e() + panelTopLeft.j(), boundsRect.f(),
            boundsRect.c().a()
            - panelTopLeft.j()
            - panelTopRight.j(),
            panelTop.k()
        );

        g.a(panelTopRight, 
            boundsRect.e() + boundsRect.c().a() -
            panelTopRight.j(),
            boundsRect.f()
        );
        int cornerHeights = panelTopLeft.k() + panelBottomLeft.k();
        // The middle band's height. For a 100-high box with 12-high corners it is 100 - 24 = 76.
        // The box must be at least as tall as those two corners together.
        int heightCoeff = boundsRect.c().b() - cornerHeights;

        UiUtils.drawWithSavedState(
            g,
            panelLeft, 
            boundsRect.e(),
            boundsRect.f() + panelTopLeft.k(),
            panelLeft.j(),
            heightCoeff
        );

        int centerWidth = boundsRect.c().a() -
            panelLeft.j() -
            panelRight.j()
        ;
        UiUtils.drawWithSavedState(
            g,
            panelCenter, 
            boundsRect.e() + panelLeft.j(),
            boundsRect.f() + panelTopLeft.k(),
            centerWidth,
            heightCoeff
        );

        UiUtils.drawWithSavedState(
            g,
            panelRight, 
            boundsRect.e() + boundsRect.c().a() -
            panelRight.j(),
            boundsRect.f() + panelTopRight.k(),
            panelRight.j(),
            heightCoeff
        );

        g.a
        (
            panelBottomLeft, 
            boundsRect.e(), 
            boundsRect.f() + boundsRect.c().b() -
            panelBottomLeft.k()
        );
        
        UiUtils.drawWithSavedState(
            g,
            panelBottom, 
            boundsRect.e() + panelBottomLeft.j(), 
            boundsRect.f() + boundsRect.c().b() -
            panelBottomLeft.k(),
            boundsRect.c().a()
            - panelBottomLeft.j()
            - panelBottomRight.j()
            ,
            panelBottom.k()
        );
        
        int x;
        int y;

        x = boundsRect.e() + boundsRect.c().a() -
            panelBottomRight.j();
        y = boundsRect.f() + boundsRect.c().b() -
            panelBottomRight.k();
        g.a(panelBottomRight, x, y);
    }

    /**
     * Label width plus two spaces plus the wider of the two values, with a null value counted as
     * 0. For example, label 40, space 4, values 30 and 50 gives 40 + 8 + 50 = 98.
     */
    private int measureValueWidth(String label, String value1, String value2) {
        return
            iconLabelStyle.l().a(label)
            + iconLabelStyle.l().a(" ") * 2
            +
            (
                Math.max
                (
                    value1 != null ? smallerValueStyle.l().a(value1) : 0,
                    value2 != null ? smallerValueStyle.l().a(value2) : 0
                )
            )
        ;
    }

    /**
     * Draws the label at x. When both values are present, value2 is drawn ending at Q() + V() -
     * largerValueStyle.j(3) and value1 ends four space widths to its left. The method returns one
     * iconLabelStyle line unit. For example, right edge 300, w2 = 50, space 4 and w1 = 30 put
     * value2 at 250 and value1 at 204.
     */
    private int drawLabelWithValues(s g, int x, int y, String label, String value1, String value2) {
        int sx;

        UiUtils.applyStyle(g, iconLabelStyle);
        sx = x;
        g.a(label, sx, y);

        if (value1 != null && value2 != null) {
            int globalPriceRightX = Q();
            int priceRightX = globalPriceRightX + V()
                    - largerValueStyle.j(3);
            UiUtils.applyStyle(g, smallerValueStyle);
            int w1 = smallerValueStyle.l().a(value1);
            int w2 = smallerValueStyle.l().a(value2);
            int smallSpaceWidth = smallerValueStyle.l().a(" ");
            int space7Width = smallSpaceWidth * 4;
            priceRightX -= w2;
            g.a(value2, priceRightX, y);
            priceRightX -= space7Width;
            priceRightX -= w1;
            g.a(value1, priceRightX, y);
        }

        return iconLabelStyle.l().a();
    }

    /**
     * Label at x, then two spaces, then both values right-aligned in a column as wide as the wider
     * value, with value2 one line below value1. With w1 = 30 and w2 = 50, value1 starts 20 px
     * further right than value2. Nothing is drawn for the values unless both are non-null.
     */
    private void drawTwoColumns(s g, int x, int y, String label, String value1, String value2) {
        UiUtils.applyStyle(g, iconLabelStyle);
        int w = iconLabelStyle.l().a(label);
        g.a(label, x, y);

        if (value1 != null && value2 != null) {
            x += w
                    + (iconLabelStyle.l().a(" ") * 2);

            UiUtils.applyStyle(g, smallerValueStyle);
            int w1 = smallerValueStyle.l().a(value1);
            int w2 = smallerValueStyle.l().a(value2);
            w = Math.max(w1, w2);
            x += w;
            x -= w1;
            g.a(value1, x, y);
            x += w1;
            x -= w2;
            g.a(value2, x, y + smallerValueStyle.l().a());
        }
    }

    /**
     * Draws the duration icon and label on the left, then both values stacked and right-aligned
     * against the content's right side, less largerValueStyle.j(3).
     */
    private void drawRightAlignedValues(s g, int x, int y, String label, String value1, String value2) {
        drawIconLine(g, durationIcon, x, y, label, null);

        if (value1 != null && value2 != null) {
            UiUtils.applyStyle(g, smallerValueStyle);
            int wf = smallerValueStyle.l().a(value1);
            int wl = smallerValueStyle.l().a(value2);
            x += V();
            x -= largerValueStyle.j(3);
            // Centres the two value lines on the icon. With an icon height of 48 and a line unit
            // of 16, the offset is (48 - 32) / 2 = 8.
            y += (durationIcon.k() - 2 * smallerValueStyle.l().a()) / 2;
            x -= wf;
            g.a(value1, x, y);
            x += wf;
            x -= wl;
            g.a(value2, x, y + smallerValueStyle.l().a());
        }
    }

    /**
     * Draws the icon at x + iconLabelStyle.j(1), the optional label just after it and the optional
     * value right-aligned, both centred on the icon's height. It returns icon.k(), which callers
     * add to y.
     */
    private int drawIconLine(s g, t icon, int x, int y, String label, String value) {
        int tx = x + iconLabelStyle.j(1);
        g.a(icon, tx, y);

        if (label != null) {
            UiUtils.applyStyle(g, iconLabelStyle);
            
            // Vertical centring: with an icon height of 40 and a label line unit of 16, the label
            // is drawn 12 px below y.
            g.a(label, x + iconLabelStyle.j(1)
                    + icon.j(), y
                    + (icon.k() - iconLabelStyle.l().a()) / 2);
        }

        if (value != null) {
            UiUtils.applyStyle(g, largerValueStyle);
            x += V();
            x -= largerValueStyle.l().a(value);
            x -= largerValueStyle.j(3);
            g.a(value, x, y + (icon.k() - largerValueStyle.l().a()) / 2);
        }

        return icon.k();
    }

    /**
     * Draws the compact duration line. The label sits after the icon column, and the value is
     * right-aligned either on the same line or, when fitsOneLine says it doesn't fit across V(),
     * on the next line. It returns one or two largerValueStyle line units.
     */
    private int drawIconValueLine(s g, int x, int y, String label, String value) {
        boolean oneLine = fitsOneLine(V(), label, value);
        int x1 = x + durationIcon.j() + iconLabelStyle.j(1);
        int h = largerValueStyle.l().a();

        if (label != null) {
            UiUtils.applyStyle(g, iconLabelStyle);
            g.a(label, x1, y + (h - iconLabelStyle.l().a()) / 2);
        }

        if (!oneLine) {
            y += h;
        }

        if (value != null) {
            UiUtils.applyStyle(g, largerValueStyle);
            // The right edge comes from Q() + V(), not from the x passed in.
            x = Q() + V();
            x -= largerValueStyle.l().a(value);
            x -= largerValueStyle.j(3);

            g.a(value, x, y);
        }

        int consumedY;

        if (!oneLine) {
            consumedY = 2 * h;
        } else {
            consumedY = h;
        }

        return consumedY;
    }

    /**
     * Returns false only when both strings are present and label + icon column + value +
     * largerValueStyle.j(3) is wider than width. For example, 80 + 40 + 4 + 120 + 8 = 252 does not
     * fit in 240.
     */
    private boolean fitsOneLine(int width, String label, String amount) {
        if (label != null && amount != null) {
            int needWidth = iconLabelStyle.l().a(label)
                    + durationIcon.j() + iconLabelStyle.j(1)
                    + largerValueStyle.l().a(amount)
                    + largerValueStyle.j(3);
            if (needWidth > width) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the receipt strings into fields. Blank durationLabel, leftLabel, rightLabel and
     * footerValue become null; footerLabel and the value strings are kept as passed. It then
     * derives the duration placeholder, the negated discount and showFooter.
     */
    protected void assignFields(ParkingRecord pr, String durationLabel,
            String durationValue, String leftLabel, String leftFirstValue,
            String leftSecondValue, String rightLabel, String rightFirstValue,
            String rightSecondValue, String footerLabel, String footerValue,
            String serviceCostValue, String convenienceFeeValue,
            String discountValue, final ItemValue recoveryValue,
            final FixedItemList quickAmounts) {
        this.durationLabel = durationLabel;
        if (this.durationLabel != null && this.durationLabel.trim().length() == 0) {
            this.durationLabel = null;
        }

        this.durationValue = durationValue;

        this.leftLabel = leftLabel;
        if (this.leftLabel != null && this.leftLabel.trim().length() == 0) {
            this.leftLabel = null;
        }
        this.leftFirstValue = leftFirstValue;
        this.leftSecondValue = leftSecondValue;

        this.rightLabel = rightLabel;
        if (this.rightLabel != null && this.rightLabel.trim().length() == 0) {
            this.rightLabel = null;
        }
        this.rightFirstValue = rightFirstValue;
        this.rightSecondValue = rightSecondValue;

        this.footerLabel = footerLabel;

        this.footerValue = footerValue;
        if (this.footerValue != null && this.footerValue.trim().length() == 0) {
            this.footerValue = null;
        }

        // With both side labels, a missing duration row becomes "" with no value so the icon row
        // still shows. With just one side label, the duration row is hidden, because that side is
        // drawn beside the duration icon instead.
        if (this.leftLabel != null || this.rightLabel != null) {
            if (this.leftLabel != null && this.rightLabel != null) {
                if (this.durationLabel == null) {
                    this.durationLabel = "";
                    this.durationValue = null;
                }
            } else {
                this.durationLabel = null;
            }
        }

        this.serviceCostValue = serviceCostValue;
        this.convenienceFeeValue = convenienceFeeValue;
        this.discountValue = discountValue != null ?
            ("-" + discountValue) : null;

        // Uses the raw footerLabel and footerValue parameters and the stored cost fields. A blank
        // footerValue can set the flag, but the footer is then skipped anyway because
        // this.footerValue is null.
        final boolean showFooter =
            footerLabel != null && footerValue != null &&
            this.discountValue != null &&
            (this.convenienceFeeValue != null) &&
            this.serviceCostValue != null
        ;
        this.showFooter = showFooter;
    }
}
