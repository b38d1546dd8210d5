package ee.brivono.framework.mobile.model;

import org.xml.sax.InputSource;

/**
 * Interface that must be implemented by source parsers
 */
public interface SourceParser {
    /**
     * Parses source
     */
    public void parse (InputSource source) throws Exception;
}
