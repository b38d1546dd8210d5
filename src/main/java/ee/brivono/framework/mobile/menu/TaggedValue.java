package ee.brivono.framework.mobile.menu;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

/**
 * Serializable string with two ints. read must mirror write's order: value, first, second.
 */
public class TaggedValue implements Record {

    private String value;
    private int first;
    private int second;

    public TaggedValue() {
    }

    /**
     * label, id and order are stored in value, first and second.
     */
    public TaggedValue(String label, int id, int order) {
        this.value = label;
        this.first = id;
        this.second = order;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        Serializer.writeString(out, value);
        out.writeInt(first);
        out.writeInt(second);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        value = Serializer.readString(in);
        first = in.readInt();
        second = in.readInt();
    }

    @Override
    public int getVersion() {
        return 1;
    }

}
