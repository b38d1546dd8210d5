package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.collections.ObjectList;
import ee.brivono.framework.mobile.collections.Storage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects one Reservation per asset element into a list created by the given Storage.
 */
public class AssetList extends ResponseParser {

    private Storage loader;
    public ObjectList assets;

    public AssetList(Storage loader) {
        this.loader = loader;
        assets = loader.newList();
    }

    @Override
    public boolean delegateStart(String elementName, Attributes atrs)
            throws SAXException {
        // A false from the base class stops handling here too.
        if (!super.delegateStart(elementName, atrs)) {
            return false;
        }
        if ("asset".equals(elementName)) {
            Reservation reservation = new Reservation(loader, atrs);
            // Added before its child elements are parsed, so the child parser fills the listed
            // object in place.
            assets.add(reservation);
            return setChildParser(reservation);
        }
        return true;
    }

    @Override
    public boolean delegateText(String elementName, String text) throws SAXException {
        if (!super.delegateText(elementName, text)) {
            return false;
        }
        return true;
    }


}
