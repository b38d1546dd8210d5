package com.b.permit.response;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Stored rate. write and read must keep the same field order, or stored records decode into the
 * wrong fields.
 */
public class RateRecord implements Record {
    public String rateName;
    public String totalChargeText;
    public String rateId;
    public int issuingPeriodMon;
    public int issuingPeriodSec;
    public String issuingOrigin;

    public RateRecord() {
    }

    /**
     * Both period attributes are read through StringUtil.getIntAttribute, so a missing or
     * non-numeric value does not abort parsing. rateName is not set here; it comes later from the element text.
     */
    public RateRecord(Attributes attrs) {
        issuingPeriodMon = StringUtil.getIntAttribute(attrs, "issuingPeriodMon");
        totalChargeText = attrs.getValue("totalChargeText");
        rateId = attrs.getValue("rateID");
        issuingPeriodSec = StringUtil.getIntAttribute(attrs, "issuingPeriodSec");
        issuingOrigin = attrs.getValue("issuingOrigin");
    }

    /**
     * Timed when the seconds period is nonzero or the origin is "D". For example, seconds 0 with
     * origin "D" is still timed.
     */
    public boolean isTimed() {
        return issuingPeriodSec != 0 || "D".equals(issuingOrigin);
    }

    @Override
    public String toString() {
        // Null until element text has set rateName.
        return rateName;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        Serializer.writeString(out, rateName);
        Serializer.writeString(out, totalChargeText);
        Serializer.writeString(out, rateId);
        out.writeInt(issuingPeriodMon);
        out.writeInt(issuingPeriodSec);
        Serializer.writeString(out, issuingOrigin);
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        rateName = Serializer.readString(in);
        totalChargeText = Serializer.readString(in);
        rateId = Serializer.readString(in);
        issuingPeriodMon = in.readInt();
        issuingPeriodSec = in.readInt();
        issuingOrigin = Serializer.readString(in);
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
