// Stand-in for the obfuscated Codename One UI layer: ListCellRenderer, a component per list item.
package com.codename1.l.e;

import com.codename1.l.j;
import com.codename1.l.w;

public interface f {
    j a(w list, Object value, int index, boolean selected);

    j a(w list);
}
