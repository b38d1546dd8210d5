/*
 * Builds one zone's details from SAX events and stores them as a Record. Start events create child
 * parsers: a ZoneTariff for parking, and a PropertyParser for each property, whose name/value pair
 * is copied into details when the property ends. Coordinates come from the centre attribute, and
 * text events fill the name, asset and partner fields.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ZoneDetails extends ResponseParser implements Record {

	/**
	 * write does not store this context, so an object filled by read has none until setContext is
	 * called.
	 */
	private DurationSource parentContext;
	public String locationName;
	public String parentName;
	public ZoneTariff parking;
	public double longitude;
	public double latitude;
	public boolean missingCoordinates = true;
	public MapStore details;
	private PropertyParser currentProperty;
	public String assetType;
	public String assetId;
	public String partnerId;
	public String partnerName;
	public String subject;
	public String assetUniqueId;
	public String assetOwnerUniqueId;

	/**
	 * Leaves details and the context null. read fills details, but parsing a property needs the
	 * details map made by the other constructor.
	 */
	public ZoneDetails() {}

	public ZoneDetails(DurationSource context) {
		details = context.createList().newMap();
		parentContext = context;
	}

	/**
	 * Also passes the new context to the tariff's durations when both exist.
	 */
	public void setContext(DurationSource context2) {
		parentContext = context2;
		if ((parking != null) && (parking.durations != null)) {
			parking.durations.setSource(context2);
		}
	}

	@Override
	public boolean delegateStart(String elementName, Attributes atrs)
	throws SAXException {
		if (!super.delegateStart(elementName, atrs)) {
			return false;
		}
		if ("parking".equals(elementName)) {
			parking = new ZoneTariff(parentContext);
			// A parking element hands later events to the new tariff and returns setChildParser's
			// answer without checking the other element names.
			return setChildParser(parking);
		}
		if ("property".equals(elementName)) {
			currentProperty = new PropertyParser();
			currentProperty.name = atrs.getValue("name");
			// The result of setChildParser is not used, and the method goes on to return true.
			setChildParser(currentProperty);
		}
		if ("coordinates".equals(elementName)) {
			String coords = atrs.getValue("centre");
			if (coords != null) {
				// The centre value is read as longitude then latitude: "24.75,59.43" gives
				// longitude 24.75 and latitude 59.43. Any count of parts other than two is
				// ignored.
				String[] parts = StringUtil.splitTokens(coords, ",");
				if (parts.length == 2) {
					try {
						latitude = Double.parseDouble(parts[1]);
						longitude = Double.parseDouble(parts[0]);
						// A value of exactly zero is still stored but leaves missingCoordinates
						// true. A parse failure is ignored, and a latitude parsed before the
						// longitude failed keeps its new value.
						if ((latitude != 0) && (longitude != 0)) {
							missingCoordinates = false;
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		return true;
	}

	@Override
	public boolean delegateEnd(String elementName)
	throws SAXException {
		if ("property".equals(elementName) && (currentProperty != null)) {
			// A property with no text has a null value and is not put into details.
			if ((currentProperty.name != null) && (currentProperty.value != null)) {
				details.put(currentProperty.name, currentProperty.value);
			}
			currentProperty = null;
		}
		return super.delegateEnd(elementName);
	}

	@Override
	public boolean delegateText(String elementName, String text)
	throws SAXException {
		if (!super.delegateText(elementName, text)) {
			return false;
		}
		// The names, partnerName and subject use append2, so text split across several events is
		// joined. The id and type fields are assigned, so a later chunk replaces an earlier one.
		if ("locationName".equals(elementName)) {
			locationName = append2(locationName, text);
		} else if ("locationParentName".equals(elementName)) {
			parentName = append2(parentName, text);
		} else if ("assetType".equals(elementName)) {
			assetType = text;
		} else if ("assetID".equals(elementName)) {
			assetId = text;
		} else if ("partnerID".equals(elementName)) {
			partnerId = text;
		} else if ("partnerName".equals(currentElement)) {
			partnerName = append2(partnerName, text);
		} else if ("subject".equals(currentElement)) {
			subject = append2(subject, text);
		} else if ("assetUniqueID".equals(currentElement)) {
			assetUniqueId = text;
		} else if ("assetOwnerUniqueID".equals(currentElement)) {
			assetOwnerUniqueId = text;
		}
		return true;
	}

	@Override
	public void write(DataWriter writer) throws IOException {
		// Fields are written in a fixed order that read must follow exactly, so adding a field
		// means changing both methods and the version.
		Serializer.writeStringMap(writer, details);
		Serializer.writeString(writer, locationName);
		Serializer.writeString(writer, parentName);
		Serializer.writeExternalizable(writer, parking);
		writer.writeDouble(longitude);
		writer.writeDouble(latitude);
		writer.writeBoolean(missingCoordinates);
		Serializer.writeString(writer, assetType);
		Serializer.writeString(writer, assetId);
		Serializer.writeString(writer, partnerId);
		Serializer.writeString(writer, partnerName);
		Serializer.writeString(writer, subject);
		Serializer.writeString(writer, assetUniqueId);
		Serializer.writeString(writer, assetOwnerUniqueId);
	}

	@Override
	public void read(int version, DataReader reader) throws IOException {
		details = Serializer.readStringMap(reader);
		locationName = Serializer.readString(reader);
		parentName = Serializer.readString(reader);
		parking = (ZoneTariff) Serializer.readExternalizable(reader, new RecordFactory() {
			@Override
			public Record create() {
				return new ZoneTariff();
			}
		});
		longitude = reader.readDouble();
		latitude = reader.readDouble();
		missingCoordinates = reader.readBoolean();
		assetType = Serializer.readString(reader);
		assetId = Serializer.readString(reader);
		partnerId = Serializer.readString(reader);
		partnerName = Serializer.readString(reader);
		subject = Serializer.readString(reader);
		assetUniqueId = Serializer.readString(reader);
		assetOwnerUniqueId = Serializer.readString(reader);
	}

	@Override
	public int getVersion() {
		// read ignores its version argument, so it expects the layout written by the current
		// write.
		return 2;
	}
}
