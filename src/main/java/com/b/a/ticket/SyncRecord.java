/*
 * Record that bundles permit data with display fields for storage through the framework
 * serializer. The full constructor fills every data field. The controller constructor creates an
 * empty record whose read method refills the stored fields from a reader, using the controller to
 * rebuild each item. write and read must visit the fields in the same order. After a read, entries
 * and count keep their defaults of null and 0.
 */
package com.b.a.ticket;

import com.parking.app.ParkingController;
import com.parking.app.ui.AttachmentField;
import com.b.permit.response.PermitContainer;
import com.b.permit.response.PermitEntry;
import com.b.permit.response.PermitsResponse;
import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.net.MonthYear;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class SyncRecord implements Record {
    private PermitContainer header;
    /**
     * Written as a vector. On read, each element is rebuilt as an AttachmentField tied to context,
     * so context matters only for reading.
     */
    private Vector items;
    private PermitEntry meta;
    private PermitsResponse summary;
    private String title;
    private String status;
    private Date date;
    private MonthYear location;
    private String code;
    private String footer;
    private Vector entries;
    private int count;
    private String note;
    /**
     * Set only by the controller constructor. A record built with the full constructor keeps it
     * null, so reading into such a record creates AttachmentFields with a null controller.
     */
    private ParkingController context;

    /**
     * Takes thirteen values in positional order. Several share the types String and Vector, so a
     * swapped argument still compiles.
     */
    public SyncRecord(PermitContainer header, Vector items, PermitEntry meta, PermitsResponse summary, String title, String status, Date date, MonthYear location, String code, String footer, Vector entries, int count, String note) {
        this.header = header;
        this.items = items;
        this.meta = meta;
        this.summary = summary;
        this.title = title;
        this.status = status;
        this.date = date;
        this.location = location;
        this.code = code;
        this.footer = footer;
        this.entries = entries;
        this.count = count;
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    public Vector getEntries() {
        return this.entries;
    }

    public int getCount() {
        return this.count;
    }

    public MonthYear getLocation() {
        return this.location;
    }

    /**
     * Creates an empty record for read to fill. All data fields start null and count starts at 0.
     */
    public SyncRecord(ParkingController parkingController) {
        this.context = parkingController;
    }

    public PermitContainer getHeader() {
        return this.header;
    }

    public PermitEntry getMeta() {
        return this.meta;
    }

    public PermitsResponse getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public String getStatus() {
        return this.status;
    }

    public Vector getItems() {
        return this.items;
    }

    public Date getDate() {
        return this.date;
    }

    public String getCode() {
        return this.code;
    }

    public String getFooter() {
        return this.footer;
    }

    // entries and count are not part of the stored form
    @Override
    public void write(DataWriter dataWriter) throws IOException {
        // This order defines the stored layout: header, items, meta, summary, title, status, date,
        // location, code, footer, note. read consumes exactly the same sequence.
        Serializer.writeExternalizable(dataWriter, this.header);
        Serializer.writeVector(dataWriter, this.items);
        Serializer.writeExternalizable(dataWriter, this.meta);
        Serializer.writeExternalizable(dataWriter, this.summary);
        Serializer.writeString(dataWriter, this.title);
        Serializer.writeString(dataWriter, this.status);
        Serializer.writeDate(dataWriter, this.date);
        // The MonthYear location is written with writePoint and read back with readPoint.
        Serializer.writePoint(dataWriter, this.location);
        Serializer.writeString(dataWriter, this.code);
        Serializer.writeString(dataWriter, this.footer);
        Serializer.writeString(dataWriter, this.note);
    }

    @Override
    public void read(int i, DataReader dataReader) throws IOException {
        // Each factory supplies an empty instance of the expected type for the serializer to fill.
        // The cast then matches the factory's type.
        this.header = (PermitContainer) Serializer.readExternalizable(dataReader, new RecordFactory() {
            @Override
            public Record create() {
                return new PermitContainer();
            }
        });
        this.items = Serializer.readVector(dataReader, new RecordFactory() {
            @Override
            public Record create() {
                // SyncRecord.this is required because plain this inside the anonymous factory
                // refers to the factory itself.
                return new AttachmentField(SyncRecord.this.context);
            }
        });
        this.meta = (PermitEntry) Serializer.readExternalizable(dataReader, new RecordFactory() {
            @Override
            public Record create() {
                return new PermitEntry();
            }
        });
        this.summary = (PermitsResponse) Serializer.readExternalizable(dataReader, new RecordFactory() {
            @Override
            public Record create() {
                return new PermitsResponse();
            }
        });
        this.title = Serializer.readString(dataReader);
        this.status = Serializer.readString(dataReader);
        this.date = Serializer.readDate(dataReader);
        this.location = Serializer.readPoint(dataReader);
        this.code = Serializer.readString(dataReader);
        this.footer = Serializer.readString(dataReader);
        this.note = Serializer.readString(dataReader);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
