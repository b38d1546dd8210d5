/*
 * Binary record that pairs one CustomFieldsData with a long timestamp. write emits the nested
 * record and then the long, and read consumes them in the same order, using a factory that builds
 * an empty CustomFieldsData to fill.
 */
package ee.brivono.framework.mobile.vehicle;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class CustomFieldsRecord implements Record {
    private CustomFieldsData customFields;
    private long savedAt;
    
    public CustomFieldsRecord() {
    }

    @Override
    public int getVersion() {
        return 1;
    }

    public CustomFieldsRecord(CustomFieldsData customFields, long savedAt) {
        this.customFields = customFields;
        this.savedAt = savedAt;
    }

    @Override
    public void write(DataWriter writer) throws IOException {
        Serializer.writeExternalizable(writer, customFields);
        writer.writeLong(savedAt);
    }

    @Override
    public void read(int versionNumber, DataReader reader) throws IOException {
        // The factory gives the serializer an empty instance to fill, and the result is cast back
        // to CustomFieldsData.
        customFields = (CustomFieldsData) Serializer.readExternalizable(reader, new RecordFactory() {
            @Override
            public Record create() {
                return new CustomFieldsData();
            }
        });

        savedAt = reader.readLong();
    }
}
