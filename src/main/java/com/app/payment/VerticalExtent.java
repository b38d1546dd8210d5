package com.app.payment;

/**
 * Height of a painted title block and the offset below its top at which the content after it
 * starts.
 */
public class VerticalExtent {

    private final int height;
    private final int offset;

    public VerticalExtent(int height, int offset) {
        this.height = height;
        this.offset = offset;
    }

    public int getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getSpacing() {
        return offset;
    }
}
