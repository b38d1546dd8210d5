/*
 * Gathers the text of a coordinates element while XML is parsed and keeps it as one string, which
 * write and read store and restore through Serializer as a version 1 record.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

import org.xml.sax.SAXException;

public class Coordinates extends ResponseParser implements Record {
	
	public String coordinates;

	@Override
	public boolean delegateText(String tag, String value) throws SAXException {
		if (!super.delegateText(tag, value)) {
			return false;
		}
		if ("coordinates".equals(tag)) {
			coordinates = append2(coordinates, value);
			// Whitespace-only text is reset to null, so a blank element reads the same as a
			// missing one.
			if (coordinates != null && coordinates.trim().length() == 0) {
				coordinates = null;
			}
		}
		return true;
	}

	@Override
	public void write(DataWriter out) throws IOException {
		Serializer.writeString(out, coordinates);
	}

	@Override
	public void read(int version, DataReader in) throws IOException {
		coordinates = Serializer.readString(in);
	}

	@Override
	public int getVersion() {
		return 1;
	}

}
