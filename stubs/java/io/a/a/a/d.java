// Stand-in for the obfuscated crash reporter's SDK core (io.a.a.a.d): the Context a kit works in.
package io.a.a.a;

import android.content.Context;
import android.content.ContextWrapper;

public class d extends ContextWrapper {
    public d(Context base, String kitIdentifier, String kitPath) {
        super(base);
    }
}
