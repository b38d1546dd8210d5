/*
 * Pairs a station Placemark, a SessionRecord for a connector and an int index, all exposed through
 * getters. write emits station, connector and index in that order, and read consumes them in the
 * same order, building the nested objects through factories.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.model.Placemark;

import java.io.IOException;

public class ChargerRecord implements Record {
	private Placemark station;
	private SessionRecord connector;
	private int index;

	@Override
	public void write(DataWriter dw) throws IOException {
		Serializer.writeExternalizable(dw, station);
		Serializer.writeExternalizable(dw, connector);
		dw.writeInt(index);
	}

	/**
	 * The version is not consulted; the stream holds the three entries in the order write puts
	 * them.
	 */
	@Override
	public void read(int version, DataReader dr) throws IOException {
		station = (Placemark) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new Placemark();
			}
		});
		connector = (SessionRecord) Serializer.readExternalizable(dr, new RecordFactory() {
			@Override
			public Record create() {
				return new SessionRecord();
			}
		});
		index = dr.readInt();
	}

	@Override
	public int getVersion() {
		return 1;
	}

	public Placemark getStation() {
		return station;
	}

	public SessionRecord getConnector() {
		return connector;
	}

	/**
	 * The index is restored from the stream as is; nothing here checks its range.
	 */
	public int getIndex() {
		return index;
	}
}
