/*
 * Base parser for KML that turns each Placemark element into a Placemark, adds it to placemarks
 * and hands parsing of that element to it. The root kml element is handled in startElement, which
 * sets data mode and records kmlFound. Subclasses supply the ParkingData that each placemark
 * carries. placemarks must be assigned before parsing, since it is not created here.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.collections.ObjectList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class KmlHandler extends ResponseParser {

	public ObjectList placemarks;

	private boolean kmlFound;

	public KmlHandler() { }

	public boolean isKmlFound() {
		return kmlFound;
	}

	@Override
	public boolean delegateStart(String tag, Attributes a) throws SAXException {
		if (!super.delegateStart(tag, a)) {
			return false;
		}
		if ("Placemark".equals(tag)) {
			Placemark pm = createPlacemark();
			placemarks.add(pm);
			return setChildParser(pm);
		}
		return true;
	}
	
	public Placemark createPlacemark() {
		// kmlFound becomes the placemark's stub flag, so placemarks read after a kml root are
		// created with stub true.
		return new Placemark(kmlFound, createParkingData());
	}

	@Override
	public boolean delegateText(String tag, String str) throws SAXException {
		if (!super.delegateText(tag, str)) {
			return false;
		}
		return true;
	}

	@Override
	public void startElement(String ns, String tag, String fullTag, Attributes a) throws SAXException {
		
		// the root "kml" element switches data mode on and is recorded as found
		if (!isInData() && "kml".equals((fullTag == null || fullTag.length() == 0) ? tag : fullTag)) {
			// The root tag is consumed here and never reaches super.startElement. The qualified
			// name is checked, or the local name when that is empty.
			setInData(true);
			kmlFound = true;
		} else {
			super.startElement(ns, tag, fullTag, a);
		}
	}
	
	public abstract ParkingData createParkingData();

}
