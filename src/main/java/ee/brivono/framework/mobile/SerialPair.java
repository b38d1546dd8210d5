/*
 * Record holding two strings: write and read use the same order, second then first, so a pair
 * survives a round trip. toString shows only first, and the version it reports is always 1.
 */
package ee.brivono.framework.mobile;

import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;

public class SerialPair implements Record{

	private String  second, first;

	
	/**
	 * The no-arg constructor leaves both fields null until read fills them.
	 */
	public SerialPair() { }
	
	public SerialPair(String first, String second) {
		this.second = second;
		this.first = first;
	}

	@Override
	public void write(DataWriter s) throws IOException {
		s.writeString(second);
		s.writeString(first);
	}

	@Override
	public void read(int version, DataReader s) throws IOException {
		this.second = s.readString();
		this.first = s.readString();
	}

	public String getSecond() {
		return second;
	}

	public String getFirst() {
		return first;
	}
	
	@Override
	public String toString() {
		return this.first;
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
