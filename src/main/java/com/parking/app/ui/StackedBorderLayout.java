/*
 * Stacks up to three components, added under "North", "Center" and "South", from top to bottom;
 * any other constraint throws. b(parent) adds up their heights from preferredHeightOf (ad() plus
 * style.j(0) and j(2)) and takes the largest ac(). a(parent) gives north and south those heights
 * and lets center fill whatever remains of parent.W(), but never less than center's own height, so
 * the stack can run past the bottom.
 */
package com.parking.app.ui;

public class StackedBorderLayout extends com.codename1.l.d.f {
    private com.codename1.l.j northComponent;
    private com.codename1.l.j centerComponent;
    private com.codename1.l.j southComponent;
    /**
     * A single object is reused and returned by every b() call, so the next call overwrites a size
     * a caller still holds.
     */
    private com.codename1.l.c.a_2 preferredSize = new com.codename1.l.c.a_2();

    public StackedBorderLayout() {
        super();
    }

    @Override
    public void a(Object constraints, com.codename1.l.j cmp, com.codename1.l.k source) {
        // Adding a second component under the same constraint replaces the first.
        if ("Center".equals(constraints)) {
            centerComponent = cmp;
            return;
        }
        if ("North".equals(constraints)) {
            northComponent = cmp;
            return;
        }
        if ("South".equals(constraints)) {
            southComponent = cmp;
            return;
        }
        throw new IllegalArgumentException("Not supported constraint: " + constraints);
    }

    @Override
    public com.codename1.l.c.a_2 b(com.codename1.l.k parent) {
        int prefW = 0;
        int prefH = 0;
        preferredSize.a(0);
        preferredSize.b(0);

        if (northComponent != null) {
            int h = preferredHeightOf(northComponent);
            prefH += h;
            prefW = maxInt(prefW, northComponent.ac());
        }
        if (centerComponent != null) {
            int h = preferredHeightOf(centerComponent);
            prefH += h;
            prefW = maxInt(prefW, centerComponent.ac());
        }
        if (southComponent != null) {
            int h = preferredHeightOf(southComponent);
            prefH += h;
            prefW = maxInt(prefW, southComponent.ac());
        }

        preferredSize.a(prefW);
        preferredSize.b(prefH);
        return preferredSize;
    }

    /**
     * Adds the style's j(0) and j(2) around ad(); a(parent) subtracts them again before setting a
     * size.
     */
    private static int preferredHeightOf(com.codename1.l.j component) {
        com.codename1.l.f.e style = component.aL();
        int h = component.ad();
        h += style.j(0);
        h += style.j(2);  // bottom
        return h;
    }

    @Override
    public void a(com.codename1.l.k parent) {
        int width = parent.V();
        int height = parent.W();

        int y = 0;
        if (northComponent != null) {
            com.codename1.l.f.e style = northComponent.aL();
            int x = style.j(1);
            northComponent.g(x);
            // After this block `y` equals `j(0)` + `ad()` + `j(2)`, which is north's preferred
            // height. Example: `ad()` = 50, `j(0)` = 4, `j(2)` = 6 puts center at 60.
            y = style.j(0);
            northComponent.h(y);
            int w = width - x - style.j(3); // right
            northComponent.k(w);
            int h = preferredHeightOf(northComponent);
            h -= y;
            h -= style.j(2); // bottom
            northComponent.l(h);
            y += h + style.j(2); // bottom
        }

        // South's height is computed before center is placed so that center can stop above it.
        int hSouth = 0;
        if (southComponent != null) {
            hSouth = preferredHeightOf(southComponent);
        }

        if (centerComponent != null) {
            com.codename1.l.f.e style = centerComponent.aL();
            int x = style.j(1); // left
            centerComponent.g(x);
            int top = style.j(0); // top
            centerComponent.h(y + top);
            int w = width - x - style.j(3); // right
            centerComponent.k(w);
            // stretch center column over space between northComponent and southComponent
            int h = height - hSouth - y;
            // ... but not below its preferred height
            int hCenterPref = preferredHeightOf(centerComponent);
            // Example: with parent.W() = 400, y = 60 and hSouth = 40, center gets 300. If its own
            // preferredHeightOf is 350 it takes 350 instead, and south then starts at 410, below
            // the parent.
            if (h < hCenterPref) {
                h = hCenterPref;
            }
            centerComponent.l(h - top - style.j(2)); // minus top and bottom
            y += h;
        }

        if (southComponent != null) {
            com.codename1.l.f.e style = southComponent.aL();
            int x = style.j(1); // left
            southComponent.g(x);
            int top = style.j(0); // top
            // South starts right after center's full slot, or right after north when there is no
            // center.
            southComponent.h(y + top);
            int w = width - x - style.j(3); // right
            southComponent.k(w);
            int h = hSouth;
            h -= top;
            h -= style.j(2); // bottom
            southComponent.l(h);
        }
    }

    private static int maxInt(int a, int b) {
        if (b > a) return b;
        return a;
    }

    @Override
    public boolean h() {
        return true;
    }
}
