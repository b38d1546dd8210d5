/*
 * Holds a named parameter with a mode and a value, built from XML attributes or stored as a
 * Record. write and read must keep the same field order (value, name, mode), and getVersion
 * reports 1.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

import org.xml.sax.Attributes;

public class ParamSpec implements Record {
    public String value;
    public String name;
    public String mode;

    public ParamSpec() {
    }

    public ParamSpec(Attributes attrs) {
        name = attrs.getValue("name");
        // value is not taken from the attributes and stays null until it is set or read back.
        mode = attrs.getValue("mode");
    }

    public boolean isRequired() {
        // Any mode other than exactly "required", including null, counts as not required.
        return "required".equals(mode);
    }

    @Override
    public void write(DataWriter dw) throws IOException {
        Serializer.writeString(dw, value);
        Serializer.writeString(dw, name);
        Serializer.writeString(dw, mode);
    }

    @Override
    public void read(int version, DataReader dr) throws IOException {
        value = Serializer.readString(dr);
        name = Serializer.readString(dr);
        mode = Serializer.readString(dr);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
