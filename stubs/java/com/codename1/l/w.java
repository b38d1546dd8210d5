// Stand-in for the obfuscated Codename One UI layer: List, items of a list model drawn by a cell renderer.
package com.codename1.l;

import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import com.codename1.l.e.f;
import com.codename1.l.e.g;
import java.util.ArrayList;

public class w<T> extends j {
    private final ArrayList<b_2> listeners = new ArrayList<b_2>();
    private g model;
    private f renderer;

    public w(g model) {
        this.model = model == null ? new com.codename1.l.e.d() : model;
    }

    String defaultUiid() {
        return "List";
    }

    public void a(b_2 listener) {
        listeners.add(listener);
    }

    public void a(g model) {
        this.model = model;
        g(true);
    }

    public g I() {
        return model;
    }

    public void a(f renderer) {
        this.renderer = renderer;
        g(true);
    }

    public f M() {
        return renderer;
    }

    public void a(int index) {
        model.c(index);
    }

    public int G() {
        return model.b();
    }

    public Object H() {
        int index = model.b();
        return index >= 0 && index < model.a() ? model.a(index) : null;
    }

    // addItem: the item goes to the end of the model.
    public void c(Object item) {
        model.a(item);
        g(true);
    }

    public int x() {
        return model.a();
    }

    /** Selects an item as a user would and fires the action listeners. */
    void select(int index) {
        a(index);
        press();
    }

    void press() {
        a_2 evt = new a_2(this);
        for (b_2 l : new ArrayList<b_2>(listeners)) {
            l.a(evt);
        }
    }

    /** The component the renderer gives for item index (null without a renderer). */
    j cell(int index) {
        return renderer == null ? null : renderer.a(this, model.a(index), index, index == model.b());
    }

    protected com.codename1.l.c.a_2 d() {
        com.codename1.l.f.e style = aL();
        int w = 0;
        int h = 0;
        for (int i = 0; i < model.a(); i++) {
            j cell = cell(i);
            if (cell != null) {
                w = Math.max(w, cell.ac());
                h += cell.ad();
            }
        }
        return new com.codename1.l.c.a_2(w + style.i(1) + style.i(3), h + style.i(0) + style.i(2));
    }
}
