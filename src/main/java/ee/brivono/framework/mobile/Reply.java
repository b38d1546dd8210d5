package ee.brivono.framework.mobile;

/**
 * Reply that carries either a message or an error code.
 */
public class Reply {
	/**
	 * Each constructor fixes success. Failures leave message null; successes leave detail null and
	 * errorCode 0.
	 */
	private boolean success;
	private String detail;
	private int errorCode;
	private String message;

	public Reply(String message) {
		this.success = true;
		this.message = message;
	}

	public Reply(int errorCode, String detail) {
		this.success = false;
		this.detail = detail;
		this.errorCode = errorCode;
	}

	/**
	 * Returns whether this Reply is marked success.
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Returns the status message of a successful reply.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the error code if the reply was not a success.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
