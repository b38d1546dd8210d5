/*
 * Serializes a count together with a Binding payload as a versioned Record. write() emits the int
 * count and then the payload through Serializer. read() takes them back in that same order, so the
 * two methods must change together.
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class SerialPair2 implements Record {

	private int count;
	private Binding payload;

	public SerialPair2() {
	}

	public SerialPair2(int count, Binding payload) {
		this.count = count;
		this.payload = payload;
	}

	public int getCount() {
		return this.count;
	}

	public Binding getPayload() {
		return this.payload;
	}

	@Override
	public void write(DataWriter out) throws IOException {
		out.writeInt(this.count);
		Serializer.writeExternalizable(out, this.payload);
	}

	@Override
	public void read(int version, DataReader in) throws IOException {
		// The version argument is not consulted, and getVersion() always reports 1.
		this.count = in.readInt();
		// The factory gives Serializer a new Binding each time it needs one for the payload.
		this.payload = (Binding)Serializer.readExternalizable(in,new RecordFactory() {
			@Override
			public Record create() {
				return new Binding();
			}
		});
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
