/*
 * Adapts an ObjectOutputStream to DataWriter, passing each value straight to the stream in its
 * binary form.
 */
package ee.brivono.framework.mobile.android.serialization;

import java.io.IOException;
import java.io.ObjectOutputStream;

import ee.brivono.framework.mobile.serial.DataWriter;

public class ObjectStreamWriter implements DataWriter{
	private ObjectOutputStream stream;
	public ObjectStreamWriter(ObjectOutputStream output) {
		super();
		this.stream = output;
	}

	
	@Override
	public void writeDouble(double v) throws IOException {
		this.stream.writeDouble(v);
		
	}
	@Override
	public void writeString(String v) throws IOException {
		// writeUTF prefixes a two-byte length, so a string whose encoded form exceeds 65535 bytes
		// throws UTFDataFormatException.
		this.stream.writeUTF(v);
		
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		this.stream.writeBoolean(v);		
	}

	@Override
	public void writeInt(int v) throws IOException {
		this.stream.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		this.stream.writeLong(v);
		
	}

}
