package ee.brivono.framework.mobile;

/**
 * Receives a list of replies.
 */
public interface ResultHandler {
	/**
	 * Receives a ReplyList whose unset entries read back as null.
	 */
	void onReplies(ReplyList replies);
}
