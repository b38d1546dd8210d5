/*
 * Sink for primitive values and strings used by Record.write; a reader has to take the values back
 * in exactly the order they were written.
 */
package ee.brivono.framework.mobile.serial;

import java.io.IOException;

public interface DataWriter {
	void writeDouble(double value) throws IOException;

	void writeInt(int value) throws IOException;

	void writeLong(long value) throws IOException;

	void writeString(String value) throws IOException;

	void writeBoolean(boolean value) throws IOException;
}
