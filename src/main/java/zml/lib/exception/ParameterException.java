package zml.lib.exception;

/**
 * Thrown when a parameter, or a combination of parameters, is not allowed.
 */
public class ParameterException extends ZMLException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a parameter exception.
	 * 
	 * @param errorCode
	 *            the numeric code of the error
	 * @param message
	 *            the message
	 */
	public ParameterException(int errorCode, String message) {
		super(errorCode, message);
	}
}
