/*
 * Holds four offsets and a flag for each, scales flagged offsets against a SizeProvider's width or
 * height, and serialises both arrays as version 1 records.
 */
package ee.brivono.framework.mobile.android.render;

import java.io.IOException;

import com.codename1.l.f.e;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

public class SkinLayout implements Record {

    /**
     * Shared by every instance: the largest width seen by any flagged lookup at index 0 or 2.
     */
    private static int maxScale;

    // used for scaling.
    private SizeProvider style;

    private byte[] flags;
    private int[] offsets;

    /**
     * Copies the byte array from bridge.H() and four ints from bridge.d(false, i); no style is set
     * here.
     */
    public SkinLayout(e bridge) {
        flags = bridge.H();
        offsets = new int[4];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = bridge.d(false, i);
        }
    }

    public SkinLayout(SizeProvider style) {
        this.style = style;
    }

    public SizeProvider getStyle() {
        return style;
    }

    private int offsetAt(int index) {
        return offsets[index];
    }

    public int scaledAt(int index) {
        int size = offsetAt(index);
        return applyScale(flags, size, index);
    }

    /**
     * A flag of 1 treats val as a percentage: indexes 0 and 2 use the width, other indexes the
     * height. A smaller width is raised to maxScale, so with a stored maximum of 480, a width of
     * 360 and val 10 the result is 48, not 36. Null flags or a flag other than 1 return val
     * unchanged.
     */
    private int applyScale(byte[] flags, int val, int index) {
        if (flags != null) {
            boolean requiresAdjust = flags[index] == 1;
            if (!requiresAdjust) {
                return val;
            }
            if (index == 0 || (index == 2)) {
                int width = style.getWidth();
                if (width < SkinLayout.maxScale) {
                    width = SkinLayout.maxScale;
                } else if (width > SkinLayout.maxScale) {
                    SkinLayout.maxScale = width;
                }
                int scaledByWidth = (int) (width / 100f * val);
                return scaledByWidth;
            } else {
                int newSize = (int) (style.getHeight() / 100f * val);
                return newSize;
            }
        }
        return val;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void write(DataWriter io) throws IOException {
        // read must take the arrays in this same order, offsets first and then flags.
        Serializer.writeIntArray(io, offsets);
        Serializer.writeByteArray(io, flags);
    }

    @Override
    public void read(int version, DataReader io) throws IOException {
        offsets = Serializer.readIntArray(io);
        flags = Serializer.readByteArray(io);
    }
}
