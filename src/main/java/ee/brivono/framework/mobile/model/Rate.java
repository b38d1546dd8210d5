package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Fees structure
 */
public class Rate implements Record {

    /**
     * Fee start and end hours and minutes
     */
    public int startHour, startMinute, stopHour, stopMinute;

    /**
     * Fee cost
     */
    public String costText;

    /**
     * Rate type
     */
    public String type;

    /**
     * Fields keep their defaults: hours and minutes are 0, costText and type are null.
     */
    public Rate() {
        super();
    }

    /**
     * Constructor setting fee's start and end hours and minutes, current cost and type
     */
    public Rate(Attributes attributes) {
        super();
        // costText and type stay null when the attribute is absent, since SAX getValue returns
        // null for a missing name.
        startHour = StringUtil.getIntAttribute (attributes, "startHour");
        startMinute = StringUtil.getIntAttribute (attributes, "startMinute");
        stopHour = StringUtil.getIntAttribute (attributes, "stopHour");
        stopMinute = StringUtil.getIntAttribute (attributes, "stopMinute");
        costText = attributes.getValue("costText");
        type = attributes.getValue("type");
    }

    /**
     * Writes fee structure to a data writer
     */
    public void write (DataWriter writer) throws IOException {
        // Field order must match read(): four ints, then costText and type.
        writer.writeInt (startHour);
        writer.writeInt (startMinute);
        writer.writeInt (stopHour);
        writer.writeInt (stopMinute);
        Serializer.writeString (writer, costText);
        Serializer.writeString (writer, type);
    }

    /**
     * Reads fee structure values from data reader
     */
    public void read (int version, DataReader reader) throws IOException {
        // The version argument is ignored, so every stored Rate is read with this one layout.
        startHour = reader.readInt ();
        startMinute = reader.readInt ();
        stopHour = reader.readInt ();
        stopMinute = reader.readInt ();
        costText = Serializer.readString (reader);
        type = Serializer.readString (reader);
    }

    public int getVersion() {
        return 1;
    }
}
