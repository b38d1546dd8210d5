/*
 * Paints a row with a bubble on the left and wrapped title and subtitle text to its right. The
 * bubble is a disabled PackageNameBubble when a package name is given, otherwise a PriceLabel.
 * ad() does all the measuring and wrapping and stores textHeight and the line vectors in fields,
 * which a(s) then reads. a(s) therefore depends on ad() having run for the current width. Results
 * are cached in lastWidth and preferredHeight and recomputed only when the available width
 * changes.
 */
package com.app.parking.gui.form.priceplan;

import com.parking.app.ParkingController;
import com.codename1.l.j;
import com.codename1.l.p;
import com.codename1.l.s;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.util.Vector;

public class PackageSelectButton extends j {

    private Drawable2 bubble;
    // the height is recalculated when the available width changes
    private int lastWidth;
    private int preferredHeight;
    private double scaleFactor;
    private String title;
    private String subtitle;
    private int textHeight;
    private com.codename1.l.f.e subtitleStyle;
    private com.codename1.l.f.e titleStyle;
    private Vector titleLines;
    private Vector subtitleLines;
    private p subtitleFont, titleFont;

    public PackageSelectButton(MobileApp engine, ParkingController parent, String title, String price, String subtitle,
            com.codename1.l.f.e titleStyle, com.codename1.l.f.e subtitleStyle, Double scaleFactor, boolean isPriceplanTheomeOn, String packageName) {
        this.title = title;
        this.subtitle = subtitle;
        this.titleStyle = titleStyle;
        this.subtitleStyle = subtitleStyle;
        // A null scale factor falls back to 1 before it is passed to the line measuring and
        // drawing helpers.
        this.scaleFactor = scaleFactor != null ? scaleFactor.doubleValue() : 1;

        com.codename1.l.t templateImage = engine.loadResource("disabled_Oval_Priceplan.png");
        // Both text fonts derive from the template image's k() value with integer division. A
        // value of 100 gives a title size of 20 and a subtitle size of 14.
        titleFont = createFont((int) (templateImage.k() / 5));
        subtitleFont = createFont((int) (templateImage.k() / 7));
        // A package name takes precedence: the price is then ignored and the bubble is always
        // built in its disabled variant.
        if (packageName != null) {
            bubble = new PackageNameBubble(engine, packageName, true);
        } else {
            bubble = new PriceLabel(templateImage, price, parent);
        }
        e(false);
        a_("disabledPackageSelect");
        if (isPriceplanTheomeOn) {
            aL().b(3, 1);
        } else {
            aL().b(1, 1);
        }
    }

    private static p createFont(int size) {
        // Clamps the size to at least 1, so a very small template image never asks for a zero or
        // negative font size.
        if (size <= 0) {
            size = 1;
        }
        return p.a("DINPro", "DINPro.ttf").a(size, 0);
    }

    @Override
    public int ad() {
        com.codename1.l.f.e style = aL();
        // The width is half of af().V() minus the style's j(1) and j(3). Any change to it
        // invalidates the cached layout, while an unchanged width returns the stored height
        // without rewrapping.
        int iWidth = af().V() / 2 - style.j(1) - style.j(3);

        if (lastWidth != iWidth) {
            lastWidth = iWidth;

            // The bubble's getWidth() is the minimum height. Only text taller than it raises the
            // result.
            preferredHeight = bubble.getWidth();

            // Text wraps in what is left after removing the bubble's getHeight() and the style's
            // i(1) and i(3) margins.
            int defaultTextWidth = iWidth - bubble.getHeight() - style.i(1) - style.i(3);
            textHeight = 0;
            // Title lines are kept only when both title and titleStyle are set. Otherwise
            // titleLines is cleared, so a(s) skips the title.
            if (this.title != null) {
                if (titleStyle != null) {
                    p font = titleStyle.l();
                    titleLines = UiUtils.wrapText(title, titleFont, defaultTextWidth);
                    textHeight += UiUtils.measureTextHeight(titleLines, font, scaleFactor);
                } else {
                    titleLines = null;
                }
            } else {
                titleLines = null;
            }
            // The subtitle height is added to the title height, because the two blocks are drawn
            // one after the other.
            if (this.subtitle != null && subtitleStyle != null) {
                p font = subtitleStyle.l();
                subtitleLines = UiUtils.wrapText(subtitle, subtitleFont, defaultTextWidth);
                textHeight += UiUtils.measureTextHeight(subtitleLines, font, scaleFactor);
            }

            // Worked example: bubble getWidth() 80, text 95 and margins i(0)=5, i(2)=5 give 105.
            // With text 60 instead, the result is 90.
            if (textHeight > preferredHeight) {
                preferredHeight = textHeight;
            }
            preferredHeight += style.i(0) + style.i(2); // top and bottom margins
        }
        return preferredHeight;
    }

    @Override
    protected com.codename1.l.f.a_2 D() {
        return aL().F();
    }

    private int drawLines(s g, Vector lines, p font, int xt, int cury) {
        // Returns the y position after the last drawn line, which a(s) carries into the next
        // block.
        return UiUtils.drawLinesFromVector(lines, 0, g, font, xt, cury, 0, 1, scaleFactor);
    }

    @Override
    public void a(s g) {
        com.codename1.l.f.e st = aL();
        int bItemLeft = Q();
        int bItemTop = R();

        int posx = bItemLeft + st.i(1);
        // The bubble's vertical offset uses its getWidth() against W(). For example, W()=120 and
        // 80 give an offset of 20.
        int posy = bItemTop + (W() - bubble.getWidth()) / 2;

        bubble.paint(g, posx, posy);

        // draw the text to the right of the bubble, with different sizes
        int xt = bItemLeft + st.i(1) + bubble.getHeight();
        // The right margin i(3) is added as the gap between the bubble and the text.
        xt += st.i(3);

        // Centers the text block using textHeight from the last ad() run.
        int curypos = bItemTop + (W() - textHeight) / 2;
        // offset based on the main font
        if (titleStyle != null) {
            p f = titleStyle.l();
            // Adds a fifth of the title font's a() value. The compound assignment truncates, so
            // from y 100 a value of 24 gives 104.
            curypos += f.a() * 0.2;
        }

        // Each block applies its own style's k() to g and continues at the y returned by the
        // previous block.
        if (titleLines != null && titleStyle != null) {
            g.a(titleStyle.k());
            curypos = drawLines(g, titleLines, titleFont, xt, curypos);
        }

        if (subtitleLines != null && subtitleStyle != null) {
            g.a(subtitleStyle.k());
            curypos = drawLines(g, subtitleLines, subtitleFont, xt, curypos);
        }
    }
}
