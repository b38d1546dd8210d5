// Stand-in for the obfuscated Codename One UI layer: DefaultListModel, items in a vector.
package com.codename1.l.e;

import java.util.Vector;

public class d<T> implements g<T> {
    private final Vector<Object> items;
    private int selected;

    public d() {
        items = new Vector<Object>();
    }

    public d(Vector items) {
        this.items = new Vector<Object>(items);
    }

    public int a() {
        return items.size();
    }

    public Object a(int index) {
        return index >= 0 && index < items.size() ? items.elementAt(index) : null;
    }

    public void a(Object item) {
        items.addElement(item);
    }

    public void a(Object item, int index) {
        items.insertElementAt(item, index);
        if (index <= selected && items.size() > 1) {
            selected++;
        }
    }

    public void a(int index, Object item) {
        items.setElementAt(item, index);
    }

    public void b(int index) {
        items.removeElementAt(index);
        if (index < selected) {
            selected--;
        }
        if (selected >= items.size()) {
            selected = Math.max(0, items.size() - 1);
        }
    }

    public void c() {
        items.removeAllElements();
        selected = 0;
    }

    public int b() {
        return selected;
    }

    public void c(int index) {
        selected = index;
    }

    // Role uncertain (an index a subclass overrides as "selected"); here the selected index.
    public int d() {
        return b();
    }
}
