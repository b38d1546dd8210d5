/*
 * Entry combining an ItemRecord owner, a BaseRecord of display attributes, ChannelRecord settings,
 * an archived flag and a note. write emits the five parts in that order, and read restores them in
 * the same order. Each nested record is rebuilt through a factory that names the type to create.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.data.ChannelRecord;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class ItemEntry implements Record {
	private ee.brivono.framework.mobile.data.ItemRecord owner;

	private BaseRecord base;

	private ChannelRecord settings;

	private boolean archived;

	private String note;

	public ItemEntry() {
	}

	public ItemEntry(ee.brivono.framework.mobile.data.ItemRecord owner, BaseRecord base, ChannelRecord settings, boolean archived, String note) {
		this.owner = owner;
		this.base = base;
		this.settings = settings;
		this.archived = archived;
		this.note = note;
	}

	@Override
	public void write(DataWriter dw) throws IOException {
		Serializer.writeExternalizable(dw, owner);
		Serializer.writeExternalizable(dw, base);
		Serializer.writeExternalizable(dw, settings);
		dw.writeBoolean(archived);
		Serializer.writeString(dw, note);
	}

	@Override
	public void read(int version, DataReader dr) throws IOException {
		owner = (ee.brivono.framework.mobile.data.ItemRecord) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new ee.brivono.framework.mobile.data.ItemRecord();
			}
		});
		// BaseRecord is abstract, so the factory returns an empty anonymous subclass. The restored
		// object is of that anonymous type rather than the subclass that was written, and holds
		// only BaseRecord's fields.
		base = (BaseRecord) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new BaseRecord() {
				};
			}
		});
		settings = (ChannelRecord) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new ChannelRecord();
			}
		});
		archived = dr.readBoolean();
		note = Serializer.readString(dr);
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
