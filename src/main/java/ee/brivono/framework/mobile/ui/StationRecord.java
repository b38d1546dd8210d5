/*
 * Station details record at version 2, with strings, flags, counts and coordinates written in a
 * fixed order and website appended last. Keeping website at the end lets read accept a version 1
 * stream as the same sequence without that final string.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class StationRecord implements Record {
	private String ref;
	private String title;
	private String address;
	private String phone;
	private boolean open;
	private int count;
	private String provider;
	private String website;
	private int rank;
	private String country;
	private String region;
	private boolean free;
	private double latitude;
	private double longitude;
	private int power;
	private String operator;
	private boolean verified;

	/**
	 * The write order differs from the field declaration order; for example, rank follows provider
	 * and website comes after verified. read must keep exactly this sequence.
	 */
	@Override
	public void write(DataWriter dw) throws IOException {
		Serializer.writeString(dw, ref);
		Serializer.writeString(dw, title);
		Serializer.writeString(dw, address);
		Serializer.writeString(dw, phone);
		dw.writeBoolean(open);
		dw.writeInt(count);
		Serializer.writeString(dw, provider);
		dw.writeInt(rank);
		Serializer.writeString(dw, country);
		Serializer.writeString(dw, region);
		dw.writeBoolean(free);
		dw.writeDouble(latitude);
		dw.writeDouble(longitude);
		dw.writeInt(power);
		Serializer.writeString(dw, operator);
		dw.writeBoolean(verified);
		Serializer.writeString(dw, website);
	}

	@Override
	public void read(int version, DataReader dr) throws IOException {
		ref = Serializer.readString(dr);
		title = Serializer.readString(dr);
		address = Serializer.readString(dr);
		phone = Serializer.readString(dr);
		open = dr.readBoolean();
		count = dr.readInt();
		provider = Serializer.readString(dr);
		rank = dr.readInt();
		country = Serializer.readString(dr);
		region = Serializer.readString(dr);
		free = dr.readBoolean();
		latitude = dr.readDouble();
		longitude = dr.readDouble();
		power = dr.readInt();
		operator = Serializer.readString(dr);
		verified = dr.readBoolean();
		// Only version 2 or later carries website. A version 1 stream ends at verified, so reading
		// further would take data that belongs to whatever follows; website is set to null
		// instead.
		if (version >= 2) {
			website = Serializer.readString(dr);
		} else {
			website = null;
		}
	}

	/**
	 * The provider's web page for this station, or null when the stream had none.
	 */
	public String getWebsite() {
		return website;
	}

	@Override
	public int getVersion() {
		return 2;
	}
}
