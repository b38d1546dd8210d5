package ee.brivono.framework.mobile.menu;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

/**
 * Serializable string with two ints. read must mirror write's order: value, first, second.
 */
public class MenuItemBase implements Record {

    private String value;
    private int first;
    private int second;

    public MenuItemBase() {
    }

    /**
     * label, id and order are stored in value, first and second.
     */
    public MenuItemBase(String label, int id, int order) {
        this.value = label;
        this.first = id;
        this.second = order;
    }

    public int getItemWidth() {
        return first;
    }

    public int getItemHeight() {
        return second;
    }

    public String getInfo() {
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
