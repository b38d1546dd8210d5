package com.b.permit.response;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * One permit: code, type, rates and attributes, with each list parsed by a fresh child parser.
 */
public class PermitContainer extends ResponseBase implements Record {
    public String permitCode;
    public RatesResponse rates;
    public AttributesResponse attributes;
    private String permitType;

    public PermitContainer() {
    }

    @Override
    public boolean delegateStart(String name, Attributes attrs)
            throws SAXException {
        if (!super.delegateStart(name, attrs)) {
            return false;
        }
        // A new child is made per element, so a repeated currentRatesList replaces the earlier one
        // instead of merging with it.
        if ("currentRatesList".equals(name)) {
            rates = new RatesResponse();
            return setChildParser(rates);
        } else if ("attributes".equals(name)) {
            attributes = new AttributesResponse();
            return setChildParser(attributes);
        }
        return true;
    }

    @Override
    public boolean delegateText(String name, String value)
            throws SAXException {
        if (!super.delegateText(name, value)) {
            return false;
        }
        if ("permitCode".equals(name)) {
            permitCode = append2(permitCode, value);
        } else if ("permitType".equals(name)) {
            permitType = append2(permitType, value);
        }
        return true;
    }

    /**
     * Always returns false.
     */
    public boolean isCancelable() {
        return false;
    }

    /**
     * True only for permit type "R".
     */
    public boolean fetchRatingUrl() {
        return "R".equals(permitType);
    }

    @Override
    public void write(DataWriter out) throws IOException {
        // rates and attributes stay null when their elements were absent. The order rates,
        // attributes, code, type must match read.
        Serializer.writeExternalizable(out, rates);
        Serializer.writeExternalizable(out, attributes);
        Serializer.writeString(out, permitCode);
        Serializer.writeString(out, permitType);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        // Factories supply empty instances to fill, and the cast relies on each factory's type.
        rates = (RatesResponse) Serializer.readExternalizable(in, new RecordFactory() {
            @Override
            public Record create() {
                return new RatesResponse();
            }
        });
        attributes = (AttributesResponse) Serializer.readExternalizable(in, new RecordFactory() {
            @Override
            public Record create() {
                return new AttributesResponse();
            }
        });
        permitCode = Serializer.readString(in);
        permitType = Serializer.readString(in);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
