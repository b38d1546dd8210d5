// Stand-in for the obfuscated Codename One UI layer: Timeline, an animated image made of timed frames.
package com.codename1.l.a;

public class g extends com.codename1.l.t {
    private final b_2[] frames;
    private int time;

    public g(b_2[] frames) {
        super(null);
        this.frames = frames;
    }

    public int a() {
        return frames.length;
    }

    /** setTime */
    public void d(int time) {
        this.time = time;
    }

    public b_2 f(int index) {
        return frames[index];
    }
}
