// Stand-in for the obfuscated Codename One UI layer: GridLayout, equal cells in rows and columns.
package com.codename1.l.d;

import com.codename1.l.j;
import com.codename1.l.k;

public class d extends f {
    private final int rows;
    private final int columns;

    public d(int rows, int columns) {
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
    }

    private int rowCount(k parent) {
        return Math.max(rows, (parent.by() + columns - 1) / columns);
    }

    public void a(k parent) {
        int left = padding(parent, 1);
        int top = padding(parent, 0);
        int cellW = (parent.V() - left - padding(parent, 3)) / columns;
        int cellH = (parent.W() - top - padding(parent, 2)) / rowCount(parent);
        for (int i = 0; i < parent.by(); i++) {
            place(parent.b(i), left + (i % columns) * cellW, top + (i / columns) * cellH, cellW, cellH);
        }
    }

    public com.codename1.l.c.a_2 b(k parent) {
        int cellW = 0;
        int cellH = 0;
        for (int i = 0; i < parent.by(); i++) {
            j cmp = parent.b(i);
            cellW = Math.max(cellW, outerW(cmp));
            cellH = Math.max(cellH, outerH(cmp));
        }
        return padded(parent, cellW * columns, cellH * rowCount(parent));
    }
}
