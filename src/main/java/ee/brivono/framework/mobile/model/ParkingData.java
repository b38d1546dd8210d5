/*
 * Parses a KML ExtendedData block of name/value Data entries into parking fields and stores them
 * as a version 1 record. Each Data start tag records its name attribute, and the value text
 * accumulates. The Data end tag maps the pair onto a field, parsing numbers and choosing the kind.
 * kind starts at the KIND_CAR value and, once set to KIND_BIKES, stays there.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParkingData extends ResponseParser implements Record {
	
	public String name;
	
	public String address;
	
	public String missingOutlets;
	
	public String partnerId;
	
	public String code;
	
	public int assetCount;
	
	public int countSpaces;

	public int mapLevel;
	
	public int kind;
	
	protected String dataName;

	protected String dataValue;
	
	private String locale;

	public ParkingData() {
		kind = 1;
		// Only the language part of the default locale is kept, for later comparison with name_
		// keys. It is fixed when the instance is created.
		locale = Locale.getDefault().getLanguage();
	}

	@Override
	public boolean delegateStart(String tag, Attributes a) throws SAXException {
		if (!super.delegateStart(tag, a)) {
			return false;
		}
		if ("Data".equals(tag)) {
			dataName = a.getValue("name");
			// The value is cleared for each entry, so text from an earlier Data element does not
			// carry over.
			dataValue = null;
		}
		return true;
	}

	// once marked as bicycle parking, the kind is never overwritten
	protected void setKind(int k) {
		if (kind != Placemark.KIND_BIKES) {
			kind = k;
		}
	}
	
	@Override
	public boolean delegateEnd(String tag) throws SAXException {
		
		// A Data element without value text leaves every field unchanged.
		if ("Data".equals(tag) && dataName != null && dataValue != null) {
			if ("partnerID".equals(dataName)) {
				partnerId = dataValue;
			} else if ("assetCount".equals(dataName)) {
				// A non-numeric value prints the stack trace and keeps the previous count, which
				// is 0 for a new instance.
				try {
					assetCount = Integer.parseInt(dataValue);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("code".equals(dataName)) {
				code = dataValue;
			} else if ("countSpaces".equals(dataName)) {
				try {
					countSpaces = Integer.parseInt(dataValue);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if ("parkingMapArea".equals(dataName)) {
				setKind(Placemark.KIND_CAR);
			} else if ("chargingMapArea".equals(dataName)) {
				setKind(Placemark.KIND_ELECTRO);
			} else if (dataName != null && dataName.startsWith("name_")) {
				// The entry matching the locale always wins, and other languages fill name only
				// while it is null. With locale "et", name_en followed by name_et gives the
				// name_et value, and the reverse order keeps it too.
				if (dataName.equals("name_" + locale)) {
					name = dataValue;
				} else if (name == null) {
					name = dataValue;
				}
			} else if ("mapLevel".equals(dataName)) {
				try {
					mapLevel = Integer.parseInt(dataValue);
				} catch (Exception ex) {
					System.out.println("mapLevel parse ex: " + ex);
				}
			} else if ("bicycleParking".equals(dataName)) {
				setKind(Placemark.KIND_BIKES);
			} else if ("address".equals(dataName)) {
				address = dataValue;
			} else if ("missingOutlets".equals(dataName)) {
				missingOutlets = dataValue;
			}
		}
		
		return super.delegateEnd(tag);
	}

	@Override
	public boolean delegateText(String tag, String value) throws SAXException {
		if (!super.delegateText(tag, value)) {
			return false;
		}
		
		if ("value".equals(tag)) {
			// Text may arrive in chunks, and each chunk is joined onto dataValue via append2.
			dataValue = append2(dataValue, value);
		}
		return true;
	}

	@Override
	public void write(DataWriter out) throws IOException {
		// Order must match read. address and locale are not written, so a read instance keeps its
		// own values for them.
		Serializer.writeString(out, dataName);
		Serializer.writeString(out, dataValue);
		Serializer.writeString(out, name);
		Serializer.writeString(out, partnerId);
		Serializer.writeString(out, code);
		out.writeInt(assetCount);
		out.writeInt(countSpaces);
		out.writeInt(mapLevel);
		out.writeInt(kind);
		Serializer.writeString(out, missingOutlets);
	}

	@Override
	public void read(int version, DataReader in) throws IOException {
		dataName = Serializer.readString(in);
		dataValue = Serializer.readString(in);
		name = Serializer.readString(in);
		partnerId = Serializer.readString(in);
		code = Serializer.readString(in);
		assetCount = in.readInt();
		countSpaces = in.readInt();
		mapLevel = in.readInt();
		kind = in.readInt();
		missingOutlets = Serializer.readString(in);
	}

	@Override
	public int getVersion() {
		return 1;
	}

}
