/*
 * Record wrapping a single int, written and read as one int value with no version-dependent
 * handling and no accessor.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class IntRecord implements Record {
	private int value;

	@Override
	public void write(DataWriter dw) throws IOException {
		dw.writeInt(value);
	}

	@Override
	public void read(int version, DataReader dr) throws IOException {
		value = dr.readInt();
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
