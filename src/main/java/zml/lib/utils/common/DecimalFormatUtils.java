package zml.lib.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds values for reporting.
 */
public class DecimalFormatUtils {

	/**
	 * Rounds a value half up to two decimals. For example, 2.345 gives 2.35.
	 * 
	 * @param value
	 *            the value
	 * @return the rounded value
	 */
	public static double twoDecimalFormat(double value) {
		return round(value, 2);
	}

	/**
	 * Rounds a value half up to four decimals. For example, 0.12345 gives 0.1235.
	 * 
	 * @param value
	 *            the value
	 * @return the rounded value
	 */
	public static double fourDecimalFormat(double value) {
		return round(value, 4);
	}

	private static double round(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP)
				.doubleValue();
	}
}
