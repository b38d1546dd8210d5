package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.util.Equality;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CarInfo extends ResponseParser {

    public String name;
    public String country;
    public String classId;
    public String carId;

    /**
     * country, classID and carID come from the attributes. name comes from the element text.
     */
    public CarInfo(Attributes atrs) {
        country = atrs.getValue("country");
        classId = atrs.getValue("classID");
        carId = atrs.getValue("carID");
    }

    @Override
    public boolean delegateText(String elementName, String text) throws SAXException {
        if (!super.delegateText(elementName, text)) {
            return false;
        }
        if ("car".equals(elementName)) {
            // Appended because text can arrive in chunks.
            name = append2(name, text);
        }
        return true;
    }

    /**
     * Compares by name only, ignoring country and the IDs. A null other gives false.
     */
    public boolean isSameCar(CarInfo other) {
        if (other != null) {
            return Equality.equalsNullSafe(name, other.name);
        }
        return false;
    }
}
