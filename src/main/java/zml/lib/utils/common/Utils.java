package zml.lib.utils.common;

/**
 * General helpers.
 */
public class Utils {

	/**
	 * Tells whether a field holds a value.
	 * 
	 * @param field
	 *            the field
	 * @return true when the field is not null and not blank
	 */
	public static boolean hasValue(String field) {
		return (field != null) && !field.isBlank();
	}
}
