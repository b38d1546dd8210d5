/*
 * Object that writes itself to a DataWriter and rebuilds itself from a DataReader, given the
 * version its data was written with.
 */
package ee.brivono.framework.mobile.serial;

import java.io.IOException;

public interface Record {
	void read(int version, DataReader reader) throws IOException;

	void write(DataWriter writer) throws IOException;

	int getVersion();
}
