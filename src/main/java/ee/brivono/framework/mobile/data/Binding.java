/*
 * Pairs a t target with a label, an enabled flag and low/high ints, and serializes everything
 * except the target. write and read use the same field order: label, enabled, low, high.
 */
package ee.brivono.framework.mobile.data;

import com.codename1.l.t;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class Binding implements Record {

    /**
     * Neither written by write nor set by read, so a record built by the no-arg constructor and
     * then read keeps a null target.
     */
    private t target;
    private String label;
    private boolean enabled;
    private int low;
    private int high;

    public Binding() {
    }

    public Binding(t target, String label) {
        // Defaults: not enabled, and low and high both -1.
        this(target, label, false, -1, -1);
    }

    public Binding(t target, String label, boolean enabled, int low, int high) {
        this.target = target;
        this.label = label;
        this.enabled = enabled;
        this.low = low;
        this.high = high;
    }

    /**
     * Returns null for a null binding instead of throwing.
     */
    public static t unwrap(Binding t) {
        return t != null ? t.getTarget() : null;

    }

    public boolean isEnabled() {
        return enabled;
    }

    public t getTarget() {
        return target;
    }

    public String getLabel() {
        return label;
    }

    public int getLow() {
        return low;
    }

    public int getHigh() {
        return high;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        Serializer.writeString(out, label);
        out.writeBoolean(enabled);
        out.writeInt(low);
        out.writeInt(high);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        label = Serializer.readString(in);
        enabled = in.readBoolean();
        low = in.readInt();
        high = in.readInt();
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
