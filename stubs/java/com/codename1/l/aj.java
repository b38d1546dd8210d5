// Stand-in for the obfuscated Codename One UI layer: TextField, a one-line text area with listeners.
package com.codename1.l;

import com.codename1.l.b.a_2;
import com.codename1.l.b.b_2;
import com.codename1.l.b.d;
import java.util.ArrayList;

public class aj extends ai {
    private static int defaultMaxSize = 124;
    private static String clearText;
    private static String t9Text;
    private final ArrayList<b_2> actionListeners = new ArrayList<b_2>();
    private final ArrayList<d> dataListeners = new ArrayList<d>();
    private int maxSize = defaultMaxSize;
    private int constraint;
    private String inputMode;
    private int cursor;
    private aj previous;

    public aj() {
    }

    String defaultUiid() {
        return "TextField";
    }

    public void a(b_2 listener) {
        actionListeners.add(listener);
    }

    // The second action listener variant: also told when editing is done.
    public void b(b_2 listener) {
        actionListeners.add(listener);
    }

    public void a(d listener) {
        dataListeners.add(listener);
    }

    public void b(d listener) {
        dataListeners.add(listener);
    }

    // Data-changed type 0 (changed) with the new length as index.
    void textChanged() {
        int length = v().length();
        for (d l : new ArrayList<d>(dataListeners)) {
            l.a(0, length);
        }
    }

    void edit(String text) {
        b(text.length() > maxSize ? text.substring(0, maxSize) : text);
        cursor = v().length();
        a_2 evt = new a_2(this);
        for (b_2 l : new ArrayList<b_2>(actionListeners)) {
            l.a(evt);
        }
    }

    public void B(int position) {
        cursor = position;
    }

    public void b(int constraint) {
        this.constraint = constraint;
    }

    public void f(int maxSize) {
        this.maxSize = maxSize;
    }

    public void m(String inputMode) {
        this.inputMode = inputMode;
    }

    public void z(int alignment) {
        O().b(alignment);
    }

    // Clears the text (the virtual keyboard's clear key).
    public void bV() {
        b("");
    }

    // Role uncertain: links the field before this one in the focus chain (f(j) links the next one).
    public void g(aj previous) {
        this.previous = previous;
    }

    // Role uncertain: whether the field can be edited now (focus is asked only then).
    public boolean w() {
        return editable && be();
    }

    public static void G(int maxSize) {
        defaultMaxSize = maxSize;
    }

    public static void k(String text) {
        clearText = text;
    }

    public static void l(String text) {
        t9Text = text;
    }
}
