package zml.lib.utils.timeseries;

import java.util.List;
import java.util.Objects;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;

/**
 * Checks on time series before they are modelled.
 */
public class TimeSeriesUtils {

	/** The fewest points a series needs. */
	private static final int MIN_POINTS = 7;

	/**
	 * Checks that a series can be modelled.
	 * 
	 * @param series
	 *            the series
	 * @throws InputDataException
	 *             INPUT_DATA_INVALID for a null series or a null value, INPUT_DATA_INSUFFICIENT
	 *             for fewer than 7 points
	 */
	public static void preCheckTimeSeries(List<Double> series)
			throws InputDataException {
		// An immutable list rejects contains(null), so the values are scanned instead.
		if ((series == null) || series.stream().anyMatch(Objects::isNull)) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID,
					"Time series cannot be null or hold null values !");
		}
		if (series.size() < MIN_POINTS) {
			throw new InputDataException(
					InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Time series should have at least " + MIN_POINTS + " points !");
		}
	}
}
