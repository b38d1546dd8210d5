/*
 * Wraps a fixed text and draws the resulting rows, with a ComponentList built from the
 * controller's call search patterns taking part in the wrap. The wrapping runs in ad(): it
 * computes a width from af().V() minus twice Q(), rebuilds `lines` and stores the total row
 * height, which ad() returns. a(g) only draws what ad() built and then calls startAll on the
 * helper, and k(g) does nothing.
 */
package com.parking.app.ui;

import com.parking.app.ParkingController;
import com.app.core.logic.messages.CallPatterns;
import ee.brivono.framework.mobile.components.ComponentList;
import ee.brivono.framework.mobile.menu.LineBuilder;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.overlay.Placement;

import java.util.Vector;

public class ReceiptFooter extends com.codename1.l.k {
    private int cachedWidth;
    private int cachedHeight;

    private Vector lines;
    private String text;
    private com.codename1.l.f.e footerStyle;
    private ComponentList linkHelper;

    public ReceiptFooter(String text, ParkingController controller) {
        this.text = text;
        footerStyle = com.codename1.l.f.g.a().a("receiptFooterText");
        linkHelper = new ComponentList(CallPatterns.getCallSearchPatterns(controller), "receiptFooterTextLinks");
    }

    @Override
    public int ad() {
        final int width = af().V() - Q() * 2;
        // Rebuilding happens only when the computed width differs from `cachedWidth`; otherwise
        // the stored height is returned and `lines` is left as it is.
        if (cachedWidth != width) {
            final com.codename1.l.p font = footerStyle.l();
            lines = new Vector();
            final int fontHeight = font.a();
            final int gap = footerStyle.k();
            // `linkHelper` is passed into `appendWrappedText`, so `removeAll` must come before the
            // wrap and `paintAll` after it; swapping them would run `paintAll` on the previous
            // pass's state.
            linkHelper.removeAll(this);
            UiUtils.appendWrappedText(text, font, fontHeight, gap, lines, new LineBuilder(font, fontHeight, gap),
                    font.a(" "), new Placement(width, true, -1, -1), linkHelper);
            linkHelper.paintAll(this, Q());
            cachedHeight = UiUtils.totalRowHeight(lines);
        }
        return cachedHeight;
    }

    @Override
    public void a(com.codename1.l.s g) {
        // Nothing is drawn until ad() has filled `lines` and produced a positive total height.
        if (cachedHeight > 0 && lines != null) {
            UiUtils.drawRowsInRange(g, lines, Q(), R(), 0, 4, V());
            linkHelper.startAll();
        }
    }

    @Override
    public void k(com.codename1.l.s g) {
        // intentionally empty
    }
}
