/*
 * Callback that processes a FileRequest and may throw any exception.
 */
package ee.brivono.framework.mobile.cache;

import ee.brivono.framework.mobile.net.FileRequest;

public interface ResponseHandler {
	void handle(FileRequest req) throws Exception;
}
