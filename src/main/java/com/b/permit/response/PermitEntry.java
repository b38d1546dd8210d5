/*
 * Holds a permit entry, filled either from a permit element's attributes and text or through read,
 * and written back through write.
 */
package com.b.permit.response;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PermitEntry extends ResponseBase implements Record {
    public String permit;
    public String permitCode;
    public String targetType;
    public String groupName;

    public PermitEntry() {
    }

    public PermitEntry(Attributes attrs) {
        // permit is not an attribute; it comes only from the element's text in delegateText.
        permitCode = attrs.getValue("permitCode");
        targetType = attrs.getValue("targetType");
        groupName = attrs.getValue("groupName");
    }

    @Override
    public boolean delegateStart(String element, Attributes attributes) throws SAXException {
        if (!super.delegateStart(element, attributes))
            return false;
        return true;
    }

    @Override
    public boolean delegateText(String element, String data) throws SAXException {
        if (!super.delegateText(element, data))
            return false;
        // The match is on the element argument, so only the permit element's own text is gathered.
        if ("permit".equals(element))
            permit = append2(permit, data);
        return true;
    }

    @Override
    public String toString() {
        return permit;
    }

    @Override
    public void write(DataWriter dw) throws IOException {
        // The order permit, permitCode, targetType, groupName must match read exactly, or stored
        // records load into the wrong fields.
        Serializer.writeString(dw, permit);
        Serializer.writeString(dw, permitCode);
        Serializer.writeString(dw, targetType);
        Serializer.writeString(dw, groupName);
    }

    @Override
    public void read(int ver, DataReader dr) throws IOException {
        // The version argument is ignored; every stored version is read with the same four-string
        // layout.
        permit = Serializer.readString(dr);
        permitCode = Serializer.readString(dr);
        targetType = Serializer.readString(dr);
        groupName = Serializer.readString(dr);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
