/*
 * Serializable rectangle of four int edges that writes and reads itself through the Record
 * interface, always at version 1.
 */
package ee.brivono.framework.mobile.net;

import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class Bounds implements Record {

    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Leaves all four edges at zero, so an instance can be created first and filled by read
     * afterwards.
     */
    public Bounds() {
    }

    public Bounds( int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    @Override
    public void write( DataWriter out) throws IOException {

        // Field order here must match read: left, top, right, bottom, each as one int.
        out.writeInt( left);
        out.writeInt( top);
        out.writeInt( right);
        out.writeInt( bottom);
    }

    @Override
    public void read( int version, DataReader in) throws IOException {

        // The version argument is not consulted; the four ints are read back in the order write
        // produced them.
        left = in.readInt();
        top = in.readInt();
        right = in.readInt();
        bottom = in.readInt();
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
