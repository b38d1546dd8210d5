/*
 * Renders PermitInfo rows of a list. a(list, o, i, b) copies the permit's id and subject into
 * fields and returns this same component, and a(g) later draws those fields, so the renderer only
 * ever holds the last row passed in. Styles are looked up in a task handed to runOnFormThread, and
 * the row height given to j(height) is set by that same task, so the styles are null until it has
 * run. The arrow switches to its pressed image when the row is selected.
 */
package com.parking.app.ui;

import com.codename1.l.w;
import com.parking.app.ParkingController;
import com.b.permit.response.PermitInfo;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;

public class SessionListRenderer extends com.codename1.l.j implements com.codename1.l.e.f {
    private boolean selected;

    private com.codename1.l.f.e headerStyle;
    private com.codename1.l.f.e headerSmallStyle;
    private com.codename1.l.f.e iconStyle;
    private com.codename1.l.f.e textStyle;
    private com.codename1.l.f.e timeStyle;
    private com.codename1.l.f.e dateStyle;
    private com.codename1.l.f.e sessionEndDateStyle;

    private MobileApp theme;
    private ParkingController appContext;

    private String sessionName;
    private String sessionInfo;

    private com.codename1.l.t enterArrowIcon;
    private com.codename1.l.t enterArrowPressedIcon;
    private com.codename1.l.t clockIcon;

    public SessionListRenderer(MobileApp theme, ParkingController context) {
        this.theme = theme;
        this.appContext = context;
        a_("enterRow");

        enterArrowIcon = theme.loadResource("enterArrow.png");
        enterArrowPressedIcon = theme.loadResource("enterArrowPressed.png");
        clockIcon = theme.loadResource("blueClock.png");

        context.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                com.codename1.l.f.g uiManager = com.codename1.l.f.g.a();
                headerStyle = uiManager.a("sessionListHeader");
                headerSmallStyle = uiManager.a("sessionListHeaderSmaller");
                iconStyle = uiManager.a("sessionListIcon");

                textStyle = uiManager.a("sessionListText");
                timeStyle = uiManager.a("sessionListTime");
                dateStyle = uiManager.a("sessionListDate");
                sessionEndDateStyle = uiManager.a("sessionListEndDate");

                // Sums headerStyle.j(0), one header font a() and two text font a() values; for
                // example 4 + 20 + 2 * 16 = 56.
                int height = headerStyle.j(0) + headerStyle.l().a() + textStyle.l().a() * 2;
                j(height);
            }
        });
    }

    @Override
    public com.codename1.l.j a(w list, Object o, int i, boolean b) {
        selected = com.codename1.l.n.d().d(list) ? b : false;

        PermitInfo permitInfo = (PermitInfo) o;
        if(permitInfo != null) {
            sessionName = permitInfo.permitId;
            sessionInfo = permitInfo.subject != null ? permitInfo.subject : "";
        }

        return this;
    }

    @Override
    public void a(com.codename1.l.s g) {
        int origClipX = g.f();
        int origClipY = g.h();
        int origClipW = g.i();
        int origClipH = g.j();

        int x = Q();
        int y = R();
        g.a(x, y, V(), W());

        int dx = headerStyle.j(1) + x;
        // The width check, and the vertical offsets below it, always use headerStyle metrics, even
        // when headerSmallStyle is the style applied.
        if(headerStyle.l().a(sessionName) + dx > V()) {
            // use smaller style if the name is too wide
            UiUtils.applyStyle(g, headerSmallStyle);
        } else {
            UiUtils.applyStyle(g, headerStyle);
        }
        int dy = y + headerStyle.j(0);
        g.a(sessionName, dx, dy);

        dy += headerStyle.l().a();

        UiUtils.applyStyle(g, textStyle);
        g.a(sessionInfo, x + textStyle.j(1), dy);

        x += iconStyle.j(1);
        dy = y + textStyle.l().a();

        // paint arrow icon
        com.codename1.l.t icon;
        if(selected) {
            icon = enterArrowPressedIcon;
        } else {
            icon = enterArrowIcon;
        }
        // The arrow's left edge is placed 1.2 times icon.j() back from the right. With V() = 300
        // and icon.j() = 20 it lands at Q() + 276 and is centred within W().
        g.a(icon, Q() + V() - (int)(icon.j() * 1.2),
                y + ((W() - icon.k()) / 2));

        // Restores the four values saved from g at entry, undoing the g.a(x, y, V(), W()) call
        // made before drawing.
        g.b(origClipX, origClipY, origClipW, origClipH);
    }

    @Override
    public com.codename1.l.j a(w list) {
        return null;
    }

}
