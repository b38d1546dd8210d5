/*
 * Abstract record of display attributes: flags, a priority, text fields and nested records for
 * detail, map action, info and meta. It serializes its eleven fields in one fixed order. write and
 * read must list the fields in the same sequence, because the stream carries no field names.
 * Nested records go through Serializer, and on read a factory names the concrete type to build.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.upload.Payload;

import java.io.IOException;

public abstract class BaseRecord implements Record {
	private boolean enabled;

	private boolean visible;

	private DetailRecord detail;

	private int priority;

	private String title;

	private MapViewAction mapAction;

	private String subtitle;

	private boolean active;

	private IntRecord info;

	private Payload meta;

	private String description;

	/**
	 * Used by the anonymous subclass that ItemEntry creates when reading; fields stay at their
	 * defaults until read fills them.
	 */
	public BaseRecord() {
	}

	public BaseRecord(boolean enabled, boolean visible, DetailRecord detail, int priority, String title, MapViewAction mapAction, String subtitle, boolean active, IntRecord info, Payload meta, String description) {
		this.enabled = enabled;
		this.visible = visible;
		this.detail = detail;
		this.priority = priority;
		this.title = title;
		this.mapAction = mapAction;
		this.subtitle = subtitle;
		this.active = active;
		this.info = info;
		this.meta = meta;
		this.description = description;
	}

	@Override
	public void write(DataWriter dw) throws IOException {
		dw.writeBoolean(enabled);
		dw.writeBoolean(visible);
		Serializer.writeExternalizable(dw, detail);
		dw.writeInt(priority);
		Serializer.writeString(dw, title);
		Serializer.writeExternalizable(dw, mapAction);
		Serializer.writeString(dw, subtitle);
		dw.writeBoolean(active);
		Serializer.writeExternalizable(dw, info);
		Serializer.writeExternalizable(dw, meta);
		Serializer.writeString(dw, description);
	}

	/**
	 * The version argument is ignored and the layout has a single form. The order mirrors write;
	 * for example, priority is read as the fourth entry, after the detail record.
	 */
	@Override
	public void read(int version, DataReader dr) throws IOException {
		enabled = dr.readBoolean();
		visible = dr.readBoolean();
		detail = (DetailRecord) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new DetailRecord();
			}
		});
		priority = dr.readInt();
		title = Serializer.readString(dr);
		mapAction = (MapViewAction) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new MapViewAction();
			}
		});
		subtitle = Serializer.readString(dr);
		active = dr.readBoolean();
		info = (IntRecord) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new IntRecord();
			}
		});
		meta = (Payload) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new Payload();
			}
		});
		description = Serializer.readString(dr);
	}

	/**
	 * read ignores the version, so a different layout would need a version test in read like the
	 * version >= 2 check in StationRecord.
	 */
	@Override
	public int getVersion() {
		return 1;
	}
}
