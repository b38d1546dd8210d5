/*
 * Record of three strings and a nested StationRecord, serialized in declaration order. read builds
 * the StationRecord through a factory and ignores its own version argument.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class DetailRecord implements Record {
	private String name;
	private String kind;
	private String code;
	private StationRecord specs;

	@Override
	public void write(DataWriter dw) throws IOException {
		Serializer.writeString(dw, name);
		Serializer.writeString(dw, kind);
		Serializer.writeString(dw, code);
		Serializer.writeExternalizable(dw, specs);
	}

	@Override
	public void read(int version, DataReader dr) throws IOException {
		name = Serializer.readString(dr);
		kind = Serializer.readString(dr);
		code = Serializer.readString(dr);
		specs = (StationRecord) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new StationRecord();
			}
		});
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
