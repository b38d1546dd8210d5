/*
 * Works as a child parser. The caller sets name from the element's attribute, and value gathers
 * the text of property elements through append2, so text that arrives in several chunks is joined.
 * Both overrides return false whenever the superclass rejects the event.
 */
package ee.brivono.framework.mobile.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects the text of a property element.
 */
public class PropertyParser extends ResponseParser {

    public String value;
    public String name;

    @Override
    public boolean delegateStart(String elementName, Attributes atrs)
            throws SAXException {
        if (!super.delegateStart(elementName, atrs)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean delegateText(String elementName, String text) throws SAXException {
        if (!super.delegateText(elementName, text)) {
            return false;
        }
        if ("property".equals(elementName)) {
            value = append2(value, text);
        }
        return true;
    }
}
