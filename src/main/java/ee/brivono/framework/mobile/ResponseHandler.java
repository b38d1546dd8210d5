package ee.brivono.framework.mobile;

/**
 * Receives a single reply.
 */
public interface ResponseHandler {
	/**
	 * Called with one Reply, which may be a success or an error.
	 */
	void onReply(Reply reply);
}
