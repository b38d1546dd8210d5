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
 * Collects attribute specs. Each element's attributes build a ParamSpec, and its text becomes that
 * spec's value.
 */
public class AttributesResponse extends ResponseBase implements Record {
    public Vector attributes;
    private ParamSpec currentAttribute;

    public AttributesResponse() {
        attributes = new Vector();
    }

    @Override
    public boolean delegateStart(String name, Attributes attrs)
            throws SAXException {
        if (!super.delegateStart(name, attrs)) {
            return false;
        }
        if ("attribute".equals(name)) {
            // currentAttribute keeps pointing at the last opened element, so the text that follows
            // lands on that entry.
            currentAttribute = new ParamSpec(attrs);
            attributes.addElement(currentAttribute);
        }
        return true;
    }

    @Override
    public boolean delegateText(String name, String value)
            throws SAXException {
        if (!super.delegateText(name, value)) {
            return false;
        }
        // Text that arrives before any attribute element is dropped by the null check.
        if ("attribute".equals(name) && currentAttribute != null) {
            currentAttribute.value = append2(currentAttribute.value, value);
        }
        return true;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        // Only the list is stored. currentAttribute is parse state and is not written.
        Serializer.writeVector(out, attributes);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        attributes = Serializer.readVector(in, new RecordFactory() {
            @Override
            public Record create() {
                return new ParamSpec();
            }
        });
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
