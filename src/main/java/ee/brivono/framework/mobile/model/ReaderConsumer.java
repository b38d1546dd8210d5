/*
 * Callback that is handed a character reader and may throw any exception.
 */
package ee.brivono.framework.mobile.model;

import java.io.InputStreamReader;

public interface ReaderConsumer {
	
	void consume(InputStreamReader in) throws Exception;

}
