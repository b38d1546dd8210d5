// Stand-in for the obfuscated Codename One UI layer: AnimationObject, one frame of a Timeline with its start and end time.
package com.codename1.l.a;

public class b_2 {
    private final int start, end;

    public b_2(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int j() {
        return start;
    }

    public int k() {
        return end;
    }
}
