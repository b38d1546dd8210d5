// Stand-in for the obfuscated Codename One UI layer: Motion, a value that moves linearly from a source to a destination over a duration.
package com.codename1.l.a;

public class f {
    private final int source, destination, duration;
    private long start = -1;

    f(int source, int destination, int duration) {
        this.source = source;
        this.destination = destination;
        this.duration = duration;
    }

    public static f d(int source, int destination, int duration) {
        return new f(source, destination, duration);
    }

    /** start */
    public void c() {
        start = System.currentTimeMillis();
    }

    /** isFinished: once started and its duration has passed. */
    public boolean e() {
        return start >= 0 && System.currentTimeMillis() - start >= duration;
    }

    /** The value now: the source before the start, the destination once finished. */
    public int f() {
        if (start < 0) {
            return source;
        }
        long elapsed = System.currentTimeMillis() - start;
        if (duration <= 0 || elapsed >= duration) {
            return destination;
        }
        return (int) (source + (destination - source) * elapsed / duration);
    }

    public int g() {
        return source;
    }

    // Uncertain role (compared between two motions to pick the longer): decided as the duration.
    public int h() {
        return duration;
    }
}
