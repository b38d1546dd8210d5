// Stand-in for the obfuscated Codename One UI layer: BorderLayout (North, South, East, West, Center).
package com.codename1.l.d;

import com.codename1.l.j;
import com.codename1.l.k;
import java.util.HashMap;

public class a_2 extends f {
    private final HashMap<String, j> slots = new HashMap<String, j>();

    public a_2() {
    }

    public void a(Object constraint, j cmp, k parent) {
        slots.values().remove(cmp);
        slots.put(String.valueOf(constraint), cmp);
    }

    public boolean h() {
        return true;
    }

    /** The component in a slot, if it is still a child of parent and shown. */
    private j slot(k parent, String name) {
        j cmp = slots.get(name);
        return cmp != null && cmp.af() == parent && cmp.aY() ? cmp : null;
    }

    public void a(k parent) {
        int left = padding(parent, 1);
        int top = padding(parent, 0);
        int right = parent.V() - padding(parent, 3);
        int bottom = parent.W() - padding(parent, 2);
        j north = slot(parent, "North");
        j south = slot(parent, "South");
        j east = slot(parent, "East");
        j west = slot(parent, "West");
        j center = slot(parent, "Center");
        if (north != null) {
            int h = outerH(north);
            place(north, left, top, right - left, h);
            top += h;
        }
        if (south != null) {
            int h = outerH(south);
            place(south, left, bottom - h, right - left, h);
            bottom -= h;
        }
        if (west != null) {
            int w = outerW(west);
            place(west, left, top, w, bottom - top);
            left += w;
        }
        if (east != null) {
            int w = outerW(east);
            place(east, right - w, top, w, bottom - top);
            right -= w;
        }
        if (center != null) {
            place(center, left, top, right - left, bottom - top);
        }
    }

    public com.codename1.l.c.a_2 b(k parent) {
        j north = slot(parent, "North");
        j south = slot(parent, "South");
        j east = slot(parent, "East");
        j west = slot(parent, "West");
        j center = slot(parent, "Center");
        int middleW = (west == null ? 0 : outerW(west)) + (center == null ? 0 : outerW(center))
                + (east == null ? 0 : outerW(east));
        int middleH = Math.max(west == null ? 0 : outerH(west),
                Math.max(center == null ? 0 : outerH(center), east == null ? 0 : outerH(east)));
        int w = Math.max(middleW, Math.max(north == null ? 0 : outerW(north), south == null ? 0 : outerW(south)));
        int h = middleH + (north == null ? 0 : outerH(north)) + (south == null ? 0 : outerH(south));
        return padded(parent, w, h);
    }
}
