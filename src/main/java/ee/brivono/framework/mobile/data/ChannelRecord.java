/*
 * Serializable record that holds a BookingResult, a StringMap table, a count and an active flag.
 * write emits them in that order, and read restores them in the same order. read builds empty
 * BookingResult and StringMap instances through factories, and Serializer fills those instances.
 */
package ee.brivono.framework.mobile.data;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.model.BookingResult;

import java.io.IOException;

public class ChannelRecord implements Record {

    private BookingResult channel;
    private StringMap table;
    /**
     * count and active have no setter or constructor argument, and only read sets them, so
     * otherwise they stay 0 and false.
     */
    private int count;
    private boolean active;

    public ChannelRecord() {
    }

    public ChannelRecord(BookingResult channel, StringMap table) {
        this.channel = channel;
        this.table = table;
    }

    public BookingResult getChannel() {
        return channel;
    }

    public StringMap getTable() {
        return table;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        Serializer.writeExternalizable(out, channel);
        Serializer.writeExternalizable(out, table);
        out.writeInt(count);
        out.writeBoolean(active);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        // Each factory supplies an empty instance of the expected type, so the cast after
        // readExternalizable matches.
        channel = (BookingResult) Serializer.readExternalizable(in, new RecordFactory() {
            @Override
            public Record create() {
                return new BookingResult();
            }
        });
        table = (StringMap) Serializer.readExternalizable(in, new RecordFactory() {
            @Override
            public Record create() {
                return new StringMap();
            }
        });
        count = in.readInt();
        active = in.readBoolean();
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
