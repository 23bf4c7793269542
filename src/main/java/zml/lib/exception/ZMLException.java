package zml.lib.exception;

/**
 * The checked exception of the library. Each error carries a numeric code.
 */
public class ZMLException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The numeric code of the error. */
	private final int errorCode;

	/**
	 * Creates an exception with a code and a message.
	 * 
	 * @param errorCode
	 *            the numeric code of the error
	 * @param message
	 *            the message
	 */
	public ZMLException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Creates an exception with a code, a message and a cause.
	 * 
	 * @param errorCode
	 *            the numeric code of the error
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause, or null
	 */
	public ZMLException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the numeric code of the error.
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
