/*
 * Creates reusable painters for the receipts' framed panels, each built from a set of images whose
 * file names share an id prefix. Every factory loads its images once and returns an anonymous z
 * whose a(s, d) draws them around the bounds it is given, so one painter can be drawn many times
 * at different sizes. createBorder draws corner images, edge strips and a middle band, with
 * optional top or bottom corners. createPanel stretches a center image between top and bottom
 * strips. The two int helpers supply the padding and separator sizes ParkingReceipt uses for
 * layout.
 */
package com.app.payment;

import com.codename1.l.c.d;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.z;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;

public class ReceiptPainters {

    public static z createWhiteOnRedBorder(final MobileApp mobileApp) {
        // Both corner flags are always on, and "white_on_red" is the only id for which
        // createBorder loads a top strip image.
        return createBorder(mobileApp, true, true, "white_on_red");
    }

    public static z createEnterRowBorder(final MobileApp mobileApp, final boolean showTopCorners, final boolean showBottomCorners) {
        return createBorder(mobileApp, showTopCorners, showBottomCorners, "enter_row");
    }

    public static z createBorder(final MobileApp mobileApp,
            final boolean drawTopCorners, final boolean drawBottomCorners, final String id) {
        // Images are loaded once here and captured by the returned painter, which reads only them,
        // the two flags and the bounds passed to each call.
        final t bl = mobileApp.loadResource(id + "_bottom_left.png");
        final t br = mobileApp.loadResource(id + "_bottom_right.png");
        final t tl = mobileApp.loadResource(id + "_top_left.png");
        final t l = mobileApp.loadResource(id + "_left.png");
        final t b = mobileApp.loadResource(id + "_bottom.png");
        final t r = mobileApp.loadResource(id + "_right.png");
        final t tr = mobileApp.loadResource(id + "_top_right.png");
        final t separatorLine = mobileApp.loadResource(id + "_separ_line.png");
        // For any other id, top is null and the top band is drawn with g.d over the same span
        // instead.
        final t top = "white_on_red".equals(id) ? mobileApp.loadResource(id + "_top.png") : null;

        return new z() {
            @Override
            public void a(s g, d bounds) {
                g.a(0xFFFFFF);

                // The insets equal the corner k() values only on sides whose corners are drawn,
                // and are 0 otherwise, so the middle band and side strips reach the very edge on a
                // side without corners.
                int topInset = drawTopCorners ? tl.k() : 0;
                int bottomInset = drawBottomCorners ? bl.k() : 0;

                if (drawTopCorners) {
                    // The top strip starts half a corner j() inside the top-left corner and is
                    // widened by twice that, so it runs under both corners, which are drawn after
                    // it. For example, x 0, c().a() 300 and corner j() values of 20 give gap 10
                    // and a strip from 10 with width 280.
                    int gap = tl.j() / 2;
                    if (top != null) {
                        UiUtils.drawWithSavedState(g, top,
                                bounds.e() + tl.j() - gap, bounds.f(),
                                bounds.c().a() - tl.j() - tr.j() + gap * 2,
                                top.k());
                    } else {
                        g.d(bounds.e() + tl.j() - gap, bounds.f(),
                                bounds.c().a() - tl.j() - tr.j() + gap * 2,
                                tl.k());
                    }
                    g.a(tl, bounds.e(), bounds.f());
                    g.a(tr, bounds.e() + bounds.c().a() - tr.j(), bounds.f());
                }

                // The middle band is drawn first, then the left and right strips over its edges,
                // all between the two insets.
                g.d(bounds.e(), bounds.f() + topInset, bounds.c().a(), bounds.c().b() - topInset - bottomInset);
                UiUtils.drawWithSavedState(g, l, bounds.e(), bounds.f() + topInset, l.j(), bounds.c().b() - topInset - bottomInset);
                UiUtils.drawWithSavedState(g, r, bounds.e() + bounds.c().a() - r.j(), bounds.f() + topInset, r.j(), bounds.c().b() - topInset - bottomInset);

                if (drawBottomCorners) {
                    UiUtils.drawWithSavedState(g, b, bounds.e() + bl.j(), bounds.f() + bounds.c().b() - b.k(), bounds.c().a() - bl.j() - br.j(), b.k());
                    g.a(bl, bounds.e(), bounds.f() + bounds.c().b() - bl.k());
                    g.a(br, bounds.e() + bounds.c().a() - br.j(), bounds.f() + bounds.c().b() - br.k());
                } else {
                    // Without bottom corners, a separator line replaces them, inset by bl.j() on
                    // both sides and placed three of its own k() above the bottom edge.
                    int inset = bl.j();
                    UiUtils.drawWithSavedState(g, separatorLine, bounds.e() + inset, bounds.f() + bounds.c().b() - separatorLine.k() * 3, bounds.c().a() - 2 * inset, separatorLine.k());
                }
            }
        };
    }

    public static z createRedPanel(final MobileApp mobileApp) {
        return createPanel(mobileApp, "red");
    }

    public static z createGreenPanel(final MobileApp mobileApp) {
        return createPanel(mobileApp, "green");
    }

    public static z createPanel(final MobileApp mobileApp, final String id) {
        final t top = mobileApp.loadResource(id + "_panel_top.png");
        final t tl = mobileApp.loadResource(id + "_panel_top_left.png");
        final t tr = mobileApp.loadResource(id + "_panel_top_right.png");
        final t center = mobileApp.loadResource(id + "_panel_center.png");
        final t bl = mobileApp.loadResource(id + "_panel_bottom_left.png");
        final t br = mobileApp.loadResource(id + "_panel_bottom_right.png");
        final t bottom = mobileApp.loadResource(id + "_panel_bottom.png");

        return new z() {
            @Override
            public void a(s g, d bounds) {
                // overlap is a third of the top-left corner's k(), capped at 3 (24 gives 8, then
                // 3; 6 gives 2). The centre band begins overlap above the top strip's lower edge
                // and ends overlap past where the bottom strip begins.
                int overlap = tl.k() / 3;
                if (overlap > 3) {
                    overlap = 3;
                }
                int prevClipX = g.f();
                int prevClipY = g.h();
                int prevClipW = g.i();
                int prevClipH = g.j();

                // the center image is drawn wider than the bounds and clipped to them
                g.a(bounds.e(), bounds.f() + tl.k() - overlap,
                        bounds.c().a(), bounds.c().b() - tl.k() - bl.k() + (overlap * 2));
                // The centre image starts 20 left of the bounds and is 40 wider, reaching 20 past
                // each side; the saved values go back through g.b straight afterwards.
                g.a(center, bounds.e() - 20, bounds.f() + tl.k() - overlap,
                        bounds.c().a() + 40, bounds.c().b() - tl.k() - bl.k() + (overlap * 2));
                g.b(prevClipX, prevClipY, prevClipW, prevClipH);

                int gap = tl.j() / 2;
                // Top and bottom strips use the same half-corner gap as createBorder, and the four
                // corners are drawn last, over the strip ends.
                UiUtils.drawWithSavedState(g, top,
                        bounds.e() + tl.j() - gap, bounds.f(),
                        bounds.c().a() - tl.j() - tr.j() + gap * 2,
                        top.k());
                UiUtils.drawWithSavedState(g, bottom,
                        bounds.e() + tl.j() - gap, bounds.f() + bounds.c().b() - bl.k(),
                        bounds.c().a() - tl.j() - tr.j() + gap * 2,
                        bottom.k());

                g.a(tl, bounds.e(), bounds.f());
                g.a(tr, bounds.e() + bounds.c().a() - tr.j(), bounds.f());
                g.a(bl, bounds.e(), bounds.f() + bounds.c().b() - bl.k());
                g.a(br, bounds.e() + bounds.c().a() - br.j(), bounds.f() + bounds.c().b() - bl.k());
            }
        };
    }

    public static int computeMargin(int contentWidth) {
        // 2% of the width, truncated, never below 5: 400 gives 8, and any width under 300 gives 5.
        int m = (int) (contentWidth * 0.02);
        return m < 5 ? 5 : m;
    }

    public static int triple(int margin) {
        // ParkingReceipt uses this product as both its separator gap and its separator height.
        return margin * 3;
    }
}
