/*
 * Record with three int ids, a ZoneDetails, a label and a list of Placemark objects. ZoneDetails
 * is written directly rather than through Serializer: its version int comes before its data, and
 * read passes that stored version to a fresh ZoneDetails.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.model.Placemark;
import ee.brivono.framework.mobile.model.ZoneDetails;

import java.io.IOException;

public class SessionRecord implements Record {
	private int firstId;
	private int secondId;
	private int thirdId;

	private ZoneDetails items;

	private String label;

	private ObjectList extra;

	/**
	 * items must be non-null here, because its getVersion and write are called on it directly.
	 */
	@Override
	public void write(DataWriter dw) throws IOException {
		dw.writeInt(firstId);
		dw.writeInt(secondId);
		dw.writeInt(thirdId);
		dw.writeInt(items.getVersion());
		items.write(dw);
		Serializer.writeString(dw, label);
		Serializer.writeObjectList(dw, extra);
	}

	@Override
	public void read(int version, DataReader dr) throws IOException {
		firstId = dr.readInt();
		secondId = dr.readInt();
		thirdId = dr.readInt();
		items = new ZoneDetails();
		items.read(dr.readInt(), dr);
		label = Serializer.readString(dr);
		// Each list element is rebuilt as a Placemark through the factory.
		extra = Serializer.readObjectList(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new Placemark();
			}
		});
	}

	@Override
	public int getVersion() {
		return 1;
	}

	public ObjectList getExtra() {
		return extra;
	}

	public ZoneDetails getItems() {
		return items;
	}
}
