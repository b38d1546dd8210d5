package ee.brivono.framework.mobile.model;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects one CarInfo per car element, in document order.
 */
public class CarList extends ResponseParser {

    public Vector cars = items = new Vector();

    @Override
    public boolean delegateStart(String elementName, Attributes atrs)
            throws SAXException {
        if (!super.delegateStart(elementName, atrs)) {
            return false;
        }
        if ("car".equals(elementName)) {
            CarInfo carEntry = new CarInfo(atrs);
            cars.addElement(carEntry);
            return setChildParser(carEntry);
        }
        return true;
    }

    @Override
    public boolean delegateEnd(String elementName)
            throws SAXException {
        // The entry just added is dropped when it got no text, so only named cars remain. The size
        // check covers an end tag with no entry.
        if ("car".equals(elementName)) {
            if (cars.size() > 0) {
                CarInfo car = (CarInfo) cars.elementAt(cars.size() - 1);
                if (car.name == null) {
                    cars.removeElementAt(cars.size() - 1);
                }
            }
        }
        return super.delegateEnd(elementName);
    }

}
