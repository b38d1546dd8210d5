/*
 * Holds one file entry parsed from XML, filling id, name and time from the text of their matching
 * elements, with repeated text chunks joined through append2. isFinished always reports false for
 * this parser.
 */
package ee.brivono.framework.mobile.model;

import org.xml.sax.SAXException;

public class FileInfo extends ResponseParser {
	
	public String id;
	
	public String name;
	
	public String time;

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public boolean delegateText(String tag, String value) throws SAXException {
		if (!super.delegateText(tag, value)) {
			return false;
		}
		
		if ("id".equals(tag)) {
			id = append2(id, value);
		} else if ("name".equals(tag)) {
			name = append2(name, value);
		} else if ("time".equals(tag)) {
			time = append2(time, value);
		}
		return true;
	}

}
