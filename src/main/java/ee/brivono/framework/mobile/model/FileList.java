/*
 * Collects file entries from XML: each file start tag creates a FileInfo and makes it the child
 * parser, and the matching end tag adds it to files.
 */
package ee.brivono.framework.mobile.model;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FileList extends ResponseParser {
	
	public Vector files = new Vector();
	
	private FileInfo currentFile;

	@Override
	public boolean delegateStart(String tag, Attributes a) throws SAXException {
		if (!super.delegateStart(tag, a)) {
			return false;
		}
		
		if ("file".equals(tag)) {
			currentFile = new FileInfo();
			setChildParser(currentFile);
		}
		return true;
	}
	
	@Override
	public boolean delegateEnd(String tag) throws SAXException {
		// The entry is added before the parent's end handling runs. An end tag with no open entry
		// adds nothing, since currentFile is then null.
		if ("file".equals(tag)) {
			if (currentFile != null) {
				files.addElement(currentFile);
			}
			currentFile = null;
		}
		return super.delegateEnd(tag);
	}

	@Override
	public boolean isFinished() {
		return true;
	}

}
