/*
 * Builds a list of IdCard objects, one per idcard start tag, each made the child parser for its
 * own element.
 */
package ee.brivono.framework.mobile.model;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IdCardList extends ResponseParser {
	
	public Vector cards = new Vector();

	@Override
	public boolean delegateStart(String tag, Attributes a) throws SAXException {
		if (!super.delegateStart(tag, a)) {
			return false;
		}
		
		if ("idcard".equals(tag)) {
			IdCard card = new IdCard(a);
			// The card is listed at its start tag, before its number text arrives, and the result
			// of setChildParser becomes this method's result.
			cards.addElement(card);
			return setChildParser(card);
		}
		return true;
	}

}
