package com.b.permit.response;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Permits plus the location time zone, parsed from XML and also stored as a record.
 */
public class PermitsResponse extends ResponseBase implements Record {
    public Vector permits;
    public String timezoneId;

    public PermitsResponse() {
        permits = items = new Vector();
    }

    @Override
    public boolean delegateStart(String name, Attributes attrs)
            throws SAXException {
        if (!super.delegateStart(name, attrs)) {
            return false;
        }
        // Each item is added before its child parser takes over, so the list keeps document order.
        if ("permit".equals(name)) {
            PermitEntry pe = new PermitEntry(attrs);
            permits.addElement(pe);
            return setChildParser(pe);
        }
        return true;
    }

    @Override
    public boolean delegateText(String name, String value)
            throws SAXException {
        if (!super.delegateText(name, value)) {
            return false;
        }
        if ("locationTimezoneID".equals(name)) {
            timezoneId = append2(timezoneId, value);
        }
        return true;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        // timezoneId follows the vector, and read must consume the values in the same order.
        Serializer.writeVector(out, permits);
        Serializer.writeString(out, timezoneId);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        // The factory supplies empty PermitEntry instances for readVector to fill.
        permits = items = Serializer.readVector(in, new RecordFactory() {
            @Override
            public Record create() {
                return new PermitEntry();
            }
        });
        timezoneId = Serializer.readString(in);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
