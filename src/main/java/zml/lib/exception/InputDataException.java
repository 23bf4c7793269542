package zml.lib.exception;

/**
 * Thrown when the input data is invalid, insufficient or incompatible. The error code is the
 * code of its kind.
 */
public class InputDataException extends ZMLException {

	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of input data errors.
	 */
	public enum InputDataExceptions {
		/** The data is missing or holds invalid values. */
		INPUT_DATA_INVALID,
		/** There is too little data. */
		INPUT_DATA_INSUFFICIENT,
		/** The data does not fit the model or the other data. */
		INPUT_DATA_INCOMPATIBLE
	}

	/**
	 * Creates an input data exception of the given kind.
	 * 
	 * @param kind
	 *            the kind of error
	 * @param message
	 *            the message
	 */
	public InputDataException(InputDataExceptions kind, String message) {
		super(getCode(kind), message);
	}

	/**
	 * Gets the numeric code of a kind of input data error.
	 * 
	 * @param kind
	 *            the kind of error
	 * @return its code
	 */
	public static int getCode(InputDataExceptions kind) {
		switch (kind) {
		case INPUT_DATA_INVALID:
			return 6001;
		case INPUT_DATA_INSUFFICIENT:
			return 6002;
		default:
			return 6003;
		}
	}
}
