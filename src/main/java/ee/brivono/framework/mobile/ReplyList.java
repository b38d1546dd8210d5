package ee.brivono.framework.mobile;

/**
 * An array of Replies.
 */
public class ReplyList {
	private Reply[] replies;

	/**
	 * Fixed size. Out-of-range set calls are ignored; out-of-range or unset get calls return null.
	 */
	public ReplyList(int replyNumber) {
		replies = new Reply[replyNumber];
	}

	/**
	 * Places the reply at the given position in this list.
	 */
	public void setReply(int pos, Reply reply) {
		if (pos >= 0 && pos < replies.length) {
			replies[pos] = reply;
		}
	}

	/**
	 * Gets the reply at the given position in this list.
	 */
	public Reply getReply(int pos) {
		Reply r = null;
		if (pos >= 0 && pos < replies.length) {
			r = replies[pos];
		}
		return r;
	}
}
