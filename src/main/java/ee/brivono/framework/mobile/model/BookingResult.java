/*
 * Holds the settings the HTTP helpers use for each request and stores them as a Record: base
 * server URL, acting partner, user agent, two-letter language, API version and a refresh flag.
 * write and read handle the fields in the same fixed order, so a change to one needs the same
 * change to the other and normally a new version number.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class BookingResult implements Record {

    public String serverUrl;
    public String partnerId;
    public String userAgent;
    public String language;
    public String version;
    public boolean forceRefresh = false;

    @Override
    public void write(DataWriter writer) throws IOException {
        Serializer.writeString(writer, serverUrl);
        Serializer.writeString(writer, partnerId);
        Serializer.writeString(writer, userAgent);
        Serializer.writeString(writer, language);
        Serializer.writeString(writer, version);
        writer.writeBoolean(forceRefresh);
    }

    @Override
    public void read(int version, DataReader reader) throws IOException {
        serverUrl = Serializer.readString(reader);
        partnerId = Serializer.readString(reader);
        userAgent = Serializer.readString(reader);
        language = Serializer.readString(reader);
        // The method's version parameter shadows this field, so the field needs this.
        this.version = Serializer.readString(reader);
        forceRefresh = reader.readBoolean();
    }

    @Override
    public int getVersion() {
        return 1;
    }

}
