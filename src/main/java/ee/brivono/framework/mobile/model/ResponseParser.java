/*
 * Parses a server XML reply with SAX, requiring "response" as the root element and branching on
 * its status attribute. When status is "0", the text of the nested elements fills the error and
 * pending-service fields. Otherwise each element and text chunk goes to the delegate hooks, which
 * subclasses override after calling super. A child parser set through setChildParser receives the
 * delegated events until the closing tag of the element that installed it.
 */
package ee.brivono.framework.mobile.model;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML Parser for server responses.
 */
public class ResponseParser extends DefaultHandler {
    public String errorCode;
    public String errorInfo;
    public String pendingServiceURL;
    public String pendingServiceInterface;
    public String pendingServiceOperation;
    public String pendingServiceConsentInquiry;
    public String pendingServiceID;
    public String pendingServiceTime;
    public String language;
    public String authChallenge;
    /**
     * Taken in milliseconds when the parser is created.
     */
    public long startTime = System.currentTimeMillis();

    protected String currentElement;
    private boolean isError;
    private boolean inData;
    /**
     * Inside data each element adds two, once in startElement and once in delegateStart, and
     * endElement and delegateEnd each remove one, so the count stays balanced.
     */
    private int depth;
    private ResponseParser childParser;
    public Vector items;

    public String testRatingDialog() { return null; }

    ///
    /// Implement delegate methods.
    ///

    public boolean delegateStart (String elementName, Attributes attributes) throws SAXException {
        depth++;
        currentElement = elementName;
        if (childParser != null) {
            childParser.delegateStart(elementName, attributes);
            // Returning false tells the overriding subclass to skip its own handling of this
            // element.
            return false;
        }
        return true;
    }

    public boolean delegateEnd(String elementName) throws SAXException {
        // A child parser never sees its own opening tag, so that element's closing tag drives its
        // depth below zero. Example: the parent gets <parking> and installs a child at depth 0; on
        // </parking> the child drops to -1 and returns true, so the parent detaches it.
        if (--depth < 0) { return true;	}
        if (childParser != null) {
            if (childParser.delegateEnd(elementName))
                childParser = null;
        }
        currentElement = null;
        return false;
    }

    public boolean delegateText (String elementName, String value) throws SAXException {
        if (childParser != null) {
            childParser.delegateText (elementName, value);
            return false;
        }
        return true;
    }

    ///
    /// Implement SAX methods.
    ///

    public void startElement (String namespaceURI, String localName, String qName, Attributes attributes)
        throws SAXException {

        // Uses the qualified name when present, otherwise the local name.
        currentElement = qName != null && qName.length() != 0 ? qName : localName;
        if (inData) {
            // delegateStart counts the depth once more
            depth++;
            delegateStart (currentElement, attributes);
        }
        else {
            // In an error reply, nested elements are neither checked nor counted, so only
            // currentElement steers processText.
            if (isError) return;

            if (! "response".equals(currentElement)) throw new SAXException ("1020");

            // Only status "0" marks an error; any other value, or a missing attribute, switches to
            // data mode.
            isError = "0".equals(attributes.getValue("status"));
            inData = !isError;
        }
    }

    public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
        currentElement = null;
        // Error-reply elements never raise depth, so their end tags stop here without reaching
        // delegateEnd.
        if (depth == 0) {
            return;
        }
        depth--;
        delegateEnd (qName != null && qName.length() != 0 ? qName : localName);
    }

    public void characters (char[] cha, int a, int b) throws SAXException {
        if (isTextIgnored()) return;
        processText(new String (cha, a, b));
    }

    /**
     * Checks whether text outside of an element or directly in the response element should be ignored
     */
    private boolean isTextIgnored() {
        // currentElement is null after each end tag, so whitespace between elements is dropped.
        return currentElement == null || depth == 0 && "response".equals (currentElement);
    }

    /**
     * Compiles error code, error info, language etc together with pending service URLs,
     * or passes the text on to the delegates
     */
    private void processText(String text) throws SAXException {
        if (isError) {
            if ("errorCode".equals(currentElement)) {
                errorCode = text;
            } else if ("errorInfo".equals(currentElement)) {
                // SAX may split one text node across several characters calls, so these fields
                // concatenate the chunks.
                errorInfo = append2(errorInfo, text);
            } else if ("language".equals(currentElement)) {
                language = text;
            } else if ("authChallenge".equals(currentElement)) {
                authChallenge = text;
            } else if ("pendingServiceURL".equals(currentElement)) {
                pendingServiceURL = append2(pendingServiceURL, text);
            } else if ("pendingServiceInterface".equals(currentElement)) {
                pendingServiceInterface = text;
            } else if ("pendingServiceOperation".equals(currentElement)) {
                pendingServiceOperation = text;
            } else if ("pendingServiceTime".equals(currentElement)) {
                pendingServiceTime = text;
            } else if ("pendingServiceConsentInquiry".equals(currentElement)) {
                pendingServiceConsentInquiry = text;
            } else if ("pendingServiceID".equals(currentElement)) {
                pendingServiceID = append2(pendingServiceID, text);
            } else if ("item".equals(currentElement)) {
                if (items == null) items = new Vector();
                items.addElement (text);
            }
        }
        else if (inData) {
            delegateText (currentElement, text);
        }
        else throw new SAXException ("1021");
    }

    protected String append2(String s1, String s2) {
        return s1 != null ? s1 + s2 : s2;
    }

    public boolean isFinished() {
        return false;
    }

    /**
     * Returns false so a delegateStart override can return this result directly.
     */
    protected boolean setChildParser(ResponseParser p) {
        childParser = p; // for delegate purposes
        return false;
    }

    public boolean isError () {
        return isError;
    }

    protected boolean isInData() {
        return inData;
    }

    protected void setInData (boolean inData) {
        this.inData = inData;
    }
}
