package com.b.permit.response;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects rates. Attributes give the figures and the element text gives the name.
 */
public class RatesResponse extends ResponseBase implements Record {
	public Vector rates;
	private RateRecord currentRate;

	public RatesResponse() {
		rates = items = new Vector();
	}

	@Override
	public boolean delegateStart(String name, Attributes attrs)
			throws SAXException {
		if (!super.delegateStart(name, attrs)) {
			return false;
		}
		if ("rate".equals(name)) {
			// currentRate keeps the latest rate so the text that follows lands on it.
			currentRate = new RateRecord(attrs);
			rates.addElement(currentRate);
		}
		return true;
	}

	@Override
	public boolean delegateText(String name, String value)
			throws SAXException {
		if (!super.delegateText(name, value)) {
			return false;
		}
		// Text before the first rate element is ignored.
		if ("rate".equals(name) && currentRate != null) {
			currentRate.rateName = append2(currentRate.rateName, value);
		}
		return true;
	}

	@Override
	public void write(DataWriter out) throws IOException {
		// Only the list is stored.
		Serializer.writeVector(out, rates);
	}

	@Override
	public void read(int version, DataReader in) throws IOException {
		rates = items = Serializer.readVector(in, new RecordFactory() {
			@Override
			public Record create() {
				return new RateRecord();
			}
		});
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
