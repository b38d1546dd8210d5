/*
 * Adapts an ObjectInputStream to DataReader by passing each read straight to the stream. Values
 * must be read back in the order and types in which they were written, for example by
 * ObjectStreamWriter.
 */
package ee.brivono.framework.mobile.android.serialization;

import java.io.IOException;
import java.io.ObjectInputStream;

import ee.brivono.framework.mobile.serial.DataReader;

public class ObjectStreamReader implements DataReader{
	private ObjectInputStream stream;
	public ObjectStreamReader(ObjectInputStream input) {
		super();
		this.stream = input;
	}
	
	@Override
	public String readString() throws IOException {
		// readUTF expects the length-prefixed modified UTF-8 form that writeUTF produces.
		return this.stream.readUTF();
	}

	@Override
	public boolean readBoolean() throws IOException {
		return this.stream.readBoolean();
	}

	@Override
	public int readInt() throws IOException {
		return this.stream.readInt();
	}

	@Override
	public long readLong() throws IOException {
		return this.stream.readLong();
	}
	@Override
	public double readDouble() throws IOException {
		return this.stream.readDouble();
	}

}
