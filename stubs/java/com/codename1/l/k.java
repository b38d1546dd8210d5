// Stand-in for the obfuscated Codename One UI layer: Container, a component holding child components.
package com.codename1.l;

import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import com.codename1.l.d.f;
import java.util.ArrayList;
import java.util.IdentityHashMap;

public class k extends j {
    private final ArrayList<j> children = new ArrayList<j>();
    private final IdentityHashMap<j, Object> constraints = new IdentityHashMap<j, Object>();
    private final ArrayList<b_2> listeners = new ArrayList<b_2>();
    private f layout;
    private j lead;

    public k() {
        this(new com.codename1.l.d.c());
    }

    public k(f layout) {
        this.layout = layout;
    }

    String defaultUiid() {
        return "Container";
    }

    // ---- children

    public void p(j cmp) {
        insert(children.size(), null, cmp);
    }

    // add(cmp): the second plain add; it adds at the end like p(j).
    public void n(j cmp) {
        insert(children.size(), null, cmp);
    }

    public void b(int index, j cmp) {
        insert(index, null, cmp);
    }

    public void b(Object constraint, j cmp) {
        insert(children.size(), constraint, cmp);
    }

    public void a(Object constraint, j cmp) {
        insert(children.size(), constraint, cmp);
    }

    void insert(int index, Object constraint, j cmp) {
        if (cmp.parent != null) {
            cmp.parent.q(cmp);
        }
        if (constraint != null) {
            layout.a(constraint, cmp, this);
            constraints.put(cmp, constraint);
        }
        children.add(index, cmp);
        cmp.parent = this;
        g(true);
    }

    public void q(j cmp) {
        if (children.remove(cmp)) {
            constraints.remove(cmp);
            cmp.parent = null;
            if (lead == cmp) {
                lead = null;
            }
            g(true);
        }
    }

    public void I() {
        while (!children.isEmpty()) {
            q(children.get(children.size() - 1));
        }
    }

    // replace: next takes current's place at once; a transition then runs its frames on the UI thread
    // (nothing is drawn), so callers that wait for its motions see them end.
    public void b(j current, j next, com.codename1.l.a.h transition) {
        int index = children.indexOf(current);
        if (index < 0) {
            return;
        }
        Object constraint = constraints.get(current);
        q(current);
        insert(index, constraint, next);
        J();
        if (transition != null) {
            n.d().play(transition, current, next);
        }
    }

    public j b(int index) {
        return children.get(index);
    }

    public int by() {
        return children.size();
    }

    public int t(j cmp) {
        return children.indexOf(cmp);
    }

    // ---- layout

    public f w() {
        return layout;
    }

    public void a(f layout) {
        this.layout = layout;
        constraints.clear();
        g(true);
    }

    protected com.codename1.l.c.a_2 d() {
        com.codename1.l.c.a_2 size = layout.b(this);
        return new com.codename1.l.c.a_2(size.a(), size.b());
    }

    public void J() {
        x();
    }

    // layout: lays this container and every container below it out again.
    public void x() {
        layout.a(this);
        for (j child : new ArrayList<j>(children)) {
            if (child instanceof k) {
                ((k) child).x();
            }
        }
    }

    public void g(boolean shouldCalc) {
        super.g(shouldCalc);
        if (shouldCalc && parent != null) {
            parent.g(true);
        }
    }

    // ---- lead component and listeners

    public void o(j lead) {
        this.lead = lead;
    }

    // addActionListener: fired when the container, its lead or a button inside it is pressed.
    public void a(b_2 listener) {
        listeners.add(listener);
    }

    void press() {
        if (lead != null) {
            lead.press();
        } else {
            fireAction(this);
        }
    }

    void fireAction(Object source) {
        a_2 evt = new a_2(source);
        for (b_2 l : new ArrayList<b_2>(listeners)) {
            l.a(evt);
        }
        if (parent != null) {
            parent.fireAction(source);
        }
    }

    public void a(s g) {
        for (j child : new ArrayList<j>(children)) {
            if (child.aY()) {
                child.a(g);
            }
        }
    }
}
