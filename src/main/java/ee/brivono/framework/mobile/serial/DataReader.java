/*
 * Source of primitive values and strings for Record.read; each method consumes the next value and
 * may throw IOException.
 */
package ee.brivono.framework.mobile.serial;

import java.io.IOException;

public interface DataReader {
	String readString() throws IOException;

	boolean readBoolean() throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	double readDouble() throws IOException;
}
