/*
 * Accumulates a latitude/longitude bounding box from points passed to include, and stores its four
 * doubles as a Record in a fixed order.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class Bounds implements Record {

	/**
	 * The min fields start at the largest double and the max fields at its negative, so the first
	 * included point sets all four; with no point, min stays above max.
	 */
	public double minLatitude = Double.MAX_VALUE;
	public double minLongitude = Double.MAX_VALUE;
	public double maxLatitude = -Double.MAX_VALUE;
	public double maxLongitude = -Double.MAX_VALUE;

	/**
	 * Takes longitude first and latitude second, the reverse of the field and storage order.
	 */
	public void include(double longitude, double latitude) {
		if (longitude < minLongitude) {
			minLongitude = longitude;
		}
		if (longitude > maxLongitude) {
			maxLongitude = longitude;
		}
		if (latitude < minLatitude) {
			minLatitude = latitude;
		}
		if (latitude > maxLatitude) {
			maxLatitude = latitude;
		}
	}

	@Override
	public String toString() {
		return minLatitude+","+minLongitude+",0 "+maxLatitude+","+maxLongitude+",0";
	}

	@Override
	public void write(DataWriter writer) throws IOException {
		writer.writeDouble(minLatitude);
		writer.writeDouble(minLongitude);
		writer.writeDouble(maxLatitude);
		writer.writeDouble(maxLongitude);
	}

	@Override
	public void read(int version, DataReader reader) throws IOException {
		minLatitude = reader.readDouble();
		minLongitude = reader.readDouble();
		maxLatitude = reader.readDouble();
		maxLongitude = reader.readDouble();
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
