// Stand-in for the obfuscated Codename One UI layer: ActionEvent.
package com.codename1.l.b;

public class a_2 {
    private final Object source;

    public a_2(Object source) {
        this.source = source;
    }

    public Object e() {
        return source;
    }

    // getCommand: only a source constructor is used, so a command that fires an event is its source.
    public com.codename1.l.i_2 f() {
        return source instanceof com.codename1.l.i_2 ? (com.codename1.l.i_2) source : null;
    }
}
