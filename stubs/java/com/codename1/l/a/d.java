// Stand-in for the obfuscated Codename One UI layer: CommonTransitions, the slide transitions (a motion over the speed, nothing drawn).
package com.codename1.l.a;

public class d extends h {
    private final int speed;
    private f motion;

    d(int speed) {
        this.speed = speed;
    }

    /** createSlide(type, forward, speed, dialog) */
    public static d a(int type, boolean forward, int speed, boolean dialog) {
        return new d(speed);
    }

    /** createSlide(type, forward, speed) */
    public static d b(int type, boolean forward, int speed) {
        return new d(speed);
    }

    /** initTransition: a fresh motion from 0 to 100 over the speed. */
    public void a() {
        motion = f.d(0, 100, speed);
        motion.c();
    }

    public f f() {
        return motion;
    }

    public boolean c() {
        return motion != null && !motion.e();
    }

    public void a(com.codename1.l.s g) {
    }
}
