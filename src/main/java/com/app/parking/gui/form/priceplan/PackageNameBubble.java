/*
 * Paints a package name on a background image, split at its first space into one or two centered
 * lines. The constructor picks the normal or disabled image and style variant and sizes the font
 * from a fifth of the image's k() value. paint draws the image and then the lines. The size
 * reported through Drawable2 is the image's own size.
 */
package com.app.parking.gui.form.priceplan;

import com.codename1.l.f.g;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;

public class PackageNameBubble implements Drawable2 {

    private t background;
    private com.codename1.l.f.e style;
    private p font;
    private String firstLine;
    private String secondLine;

    public PackageNameBubble(MobileApp engine, String text, boolean disabled) {
        background = engine.loadResource("oval_priceplan_name" + (disabled ? "_disabled" : "") + ".png");
        font = createFont(background.k() / 5);
        style = g.a().a("PriceBubbleWithPackageName" + (disabled ? "Disabled" : ""));
        style.a(font);
        int positionOfSpace = text.indexOf(" ");
        // Only a space after the first character splits the text. "Gold Plus Max" becomes "Gold"
        // and "Plus Max". A leading space (index 0) or no space (-1) keeps the whole text as
        // firstLine and leaves secondLine null, which paint uses to choose the single-line branch.
        if (positionOfSpace > 0) {
            firstLine = text.substring(0, positionOfSpace);
            secondLine = text.substring(positionOfSpace + 1);
        } else {
            firstLine = text;
        }
    }

    private static p createFont(float size) {
        return p.a("DINPro", "DINPro.ttf").a(size, 0);
    }

    @Override
    public void paint(s g, int x, int y) {
        g.a(background, x, y);
        g.a(style.k());
        if (secondLine == null) {
            UiUtils.drawCenteredLine(g, firstLine, style, x, y + (getWidth() - font.a()) / 2, getHeight());
        } else {
            // For two lines, y is offset by half of getWidth() minus two font.a() steps, so the
            // pair is centered as a block. The second line is then placed one font.a() below the
            // first.
            y = y + (getWidth() - font.a() * 2) / 2;
            UiUtils.drawCenteredLine(g, firstLine, style, x, y, getHeight());
            UiUtils.drawCenteredLine(g, secondLine, style, x, y + font.a(), getHeight());
        }
    }

    @Override
    public int getWidth() {
        return background.k();
    }

    @Override
    public int getHeight() {
        return background.j();
    }
}
