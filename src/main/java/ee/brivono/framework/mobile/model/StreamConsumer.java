/*
 * Callback that is handed a raw byte input stream and may throw any exception.
 */
package ee.brivono.framework.mobile.model;

import java.io.InputStream;

public interface StreamConsumer {
	
	void consume(InputStream in) throws Exception;

}
