// Stand-in for the obfuscated Codename One UI layer: FlowLayout, rows left to right (align 1 left, 4 center, 3 right).
package com.codename1.l.d;

import com.codename1.l.j;
import com.codename1.l.k;

public class c extends f {
    private int align = 1;

    public c() {
    }

    public c(int align) {
        this.align = align;
    }

    public void a(int align) {
        this.align = align;
    }

    public void a(k parent) {
        int left = padding(parent, 1);
        int width = parent.V() - left - padding(parent, 3);
        int y = padding(parent, 0);
        int i = 0;
        while (i < parent.by()) {
            int rowEnd = i;
            int rowW = 0;
            int rowH = 0;
            while (rowEnd < parent.by()) {
                j cmp = parent.b(rowEnd);
                int w = outerW(cmp);
                if (rowEnd > i && rowW + w > width) {
                    break;
                }
                rowW += w;
                rowH = Math.max(rowH, outerH(cmp));
                rowEnd++;
            }
            int x = left + (align == 4 ? (width - rowW) / 2 : align == 3 ? width - rowW : 0);
            for (; i < rowEnd; i++) {
                j cmp = parent.b(i);
                int w = outerW(cmp);
                place(cmp, x, y, w, outerH(cmp));
                x += w;
            }
            y += rowH;
        }
    }

    public com.codename1.l.c.a_2 b(k parent) {
        int w = 0;
        int h = 0;
        for (int i = 0; i < parent.by(); i++) {
            j cmp = parent.b(i);
            w += outerW(cmp);
            h = Math.max(h, outerH(cmp));
        }
        return padded(parent, w, h);
    }
}
