/*
 * Represents one KML placemark: it parses its name, description and style text and hands
 * ExtendedData, Polygon and Point elements to child parsers. It stores its fields, except parent,
 * as a version 1 record. parseGeometry turns a coordinate string into point arrays, a bounding
 * box, a center and a position. The kind constants are shared with ParkingData, which uses them
 * for its kind field.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Placemark extends ResponseParser implements Record {
	
	public static final int KIND_CAR = 1;
	
	public static final int KIND_ELECTRO = 2;
	
	public static final int KIND_BIKES = 6;
	
	public int type;
	
	public double latitude;

	public double longitude;

	public double centerLatitude;

	public double centerLongitude;
	
	public String styleUrl;
	
	public String name;
	
	public String description;
	
	public boolean visible;
	
	public double[] latitudes;
	
	public double[] longitudes;
	
	public ParkingData extendedData;
	
	public Bounds bounds;
	
	public Coordinates polygon;
	
	public Coordinates point;
	
	public boolean stub;

	/**
	 * The placemark that encloses a hidden one, which lends it its name. It is not stored.
	 */
	public Placemark parent;

	/**
	 * This constructor takes the ParkingData as given. The no-argument one creates its own and
	 * leaves stub false.
	 */
	public Placemark(boolean stub, ParkingData data) {
		this.stub = stub;
		this.extendedData = data;
	}
	
	public Placemark() {
		extendedData = new ParkingData();
	}
	
	public boolean fetchRatingUrl() {
		// True only for a non-stub placemark whose type is not KIND_ELECTRO and whose extended
		// data has no code.
		return !stub && type != KIND_ELECTRO && extendedData.code == null;
	}
	
	protected void parseGeometry(String geometry, String delimiter) {
		// Two passes run over the chunks: the first counts valid points and grows bounds, and the
		// second fills arrays of exactly that size. With delimiter " ", "24.1,59.4,0 24.3,59.5,0"
		// gives latitudes {59.4, 59.5}, longitudes {24.1, 24.3} and a center of 59.45, 24.2.
		String[] chunks = StringUtil.splitTokens(geometry, delimiter);
		int count = 0;
		bounds = new Bounds();
		double[] lalo = new double[2];
		for (int i = 0 ; i < chunks.length ; ++i) {
			if (parseLatLon(chunks[i], lalo)) {
				double la = lalo[0];
				double lo = lalo[1];
				bounds.include(la, lo);
				++count;
			}
		}
		if (count >= 2) {
			latitudes = new double[count];
			longitudes = new double[count];
			count = 0;
			for (int i = 0 ; i < chunks.length ; ++i) {
				if (parseLatLon(chunks[i], lalo)) {
					latitudes[count] = lalo[0];
					longitudes[count] = lalo[1];
					++count;
				}
			}
		} else {
			// Fewer than two valid points leave no arrays.
			latitudes = null;
			longitudes = null;
		}
		
		int pcount = 0;
		// Each space-separated point piece with three parts and a non-empty lon and lat sets the
		// position, so the last one wins, and pcount counts them. A non-numeric part throws
		// NumberFormatException.
		if (this.point != null && this.point.coordinates != null) {
			String[] pointPieces = StringUtil.splitTokens(this.point.coordinates, " ");
			for (int p = 0 ; p < pointPieces.length ; ++p) {
				String[] latlon = StringUtil.splitTokens(pointPieces[p], ",");
				if (latlon.length == 3 && latlon[0].length() > 0 && latlon[1].length() > 0) {
					latitude = Double.parseDouble(latlon[1]);
					longitude = Double.parseDouble(latlon[0]);
					++pcount;
				}
			}
		}
		
		// The center is refreshed only when arrays exist; otherwise it keeps its earlier values.
		if (latitudes != null) {
			centerLatitude = (bounds.maxLatitude + bounds.minLatitude) / 2;
			centerLongitude = (bounds.maxLongitude + bounds.minLongitude) / 2;
		}
		
		// without exactly one explicit point, the position falls back to the center values
		if (pcount != 1) {
			longitude = centerLatitude;
			latitude = centerLongitude;
		}
	}
	
	// KML coordinates come as "lon,lat,alt"; b receives {lat, lon}
	protected boolean parseLatLon(String latlon, double[] b) {
		String[] latlon2 = StringUtil.splitTokens(latlon, ",");
		// A chunk without exactly three parts, such as "24.1,59.4", is skipped.
		if (latlon2.length == 3) {
			b[0] = Double.parseDouble(latlon2[1]);
			b[1] = Double.parseDouble(latlon2[0]);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean delegateStart(String tag, Attributes a) throws SAXException {
		if (!super.delegateStart(tag, a)) {
			return false;
		}
		
		if ("ExtendedData".equals(tag)) {
			setChildParser(extendedData);
		} else if ("Polygon".equals(tag)) {
			// One Coordinates instance serves every Polygon element of this placemark.
			if (polygon == null) {
				polygon = new Coordinates();
			}
			setChildParser(polygon);
		} else if ("Point".equals(tag)) {
			if (point == null) {
				point = new Coordinates();
			} else {
				// The new Coordinates starts from the earlier point text. The previous object is
				// left unchanged, while the new one keeps adding to that text.
				String coord = point.coordinates;
				point = new Coordinates();
				point.coordinates = coord;
			}
			setChildParser(point);
		}
		
		return true;
	}
	
	@Override
	public boolean delegateText(String tag, String value) throws SAXException {
		if (!super.delegateText(tag, value)) {
			return false;
		}
		
		if ("name".equals(tag)) {
			name = append2(name, value);
		} else if ("description".equals(tag)) {
			description = append2(description, value);
		} else if ("styleUrl".equals(tag)) {
			styleUrl = append2(styleUrl, value);
		}
		return true;
	}

	@Override
	public void write(DataWriter out) throws IOException {
		// Order must match read: longitude is written before latitude, and parent is not stored.
		out.writeInt(type);
		out.writeDouble(longitude);
		out.writeDouble(latitude);
		out.writeDouble(centerLatitude);
		out.writeDouble(centerLongitude);
		Serializer.writeString(out, styleUrl);
		Serializer.writeString(out, name);
		Serializer.writeString(out, description);
		out.writeBoolean(visible);
		Serializer.writeDoubleArray(out, latitudes);
		Serializer.writeDoubleArray(out, longitudes);
		
		Serializer.writeExternalizable(out, bounds);
		Serializer.writeExternalizable(out, extendedData);
		Serializer.writeExternalizable(out, polygon);
		Serializer.writeExternalizable(out, point);
		
		out.writeBoolean(stub);
	}

	@Override
	public void read(int version, DataReader in) throws IOException {
		type = in.readInt();
		longitude = in.readDouble();
		latitude = in.readDouble();
		centerLatitude = in.readDouble();
		centerLongitude = in.readDouble();
		styleUrl = Serializer.readString(in);
		name = Serializer.readString(in);
		description = Serializer.readString(in);
		visible = in.readBoolean();
		latitudes = Serializer.readDoubleArray(in);
		longitudes = Serializer.readDoubleArray(in);
		// Each factory supplies the empty instance that Serializer fills, and the cast relies on
		// it matching the field.
		bounds = (Bounds) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new Bounds();
			}
		});
		extendedData = (ParkingData) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new ParkingData();
			}
		});
		polygon = (Coordinates) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new Coordinates();
			}
		});
		point = (Coordinates) Serializer.readExternalizable(in, new RecordFactory() {
			@Override
			public Record create() {
				return new Coordinates();
			}
		});
		stub = in.readBoolean();
	}

	@Override
	public int getVersion() {
		return 1;
	}

}
