// Stand-in for the obfuscated Codename One UI layer: Transition between a source and a destination component.
package com.codename1.l.a;

import com.codename1.l.j;

public abstract class h implements a_2 {
    private j source, destination;

    public h() {
    }

    /** Set by Container.replace before a() (initTransition) and the animation frames. */
    public final void init(j source, j destination) {
        this.source = source;
        this.destination = destination;
    }

    /** initTransition */
    public void a() {
    }

    public j g() {
        return source;
    }

    public j h() {
        return destination;
    }
}
