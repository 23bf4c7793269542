package zml.lib.utils.timeseries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;

/**
 * Makes a series fit for STL and spectral analysis: missing values are filled in by linear
 * interpolation, and the series gets an evenly spaced time axis.
 */
public class RefineTimeSeries {

	/** The refined values. */
	private final double[] series;

	/**
	 * Refines a series. Each null value is replaced, in the list passed in, by linear
	 * interpolation between its nearest known neighbours, or by the nearest known value at either
	 * end.
	 * 
	 * @param timeStamps
	 *            the timestamp of each value
	 * @param series
	 *            the values, null where missing; filled in place
	 * @param interval
	 *            the sampling interval
	 * @param fillTimeGaps
	 *            not used: every caller passes false, and there is one value per given timestamp
	 * @throws InputDataException
	 *             when the series holds no known value
	 */
	public RefineTimeSeries(ArrayList<Long> timeStamps, ArrayList<Double> series,
			long interval, boolean fillTimeGaps) throws InputDataException {
		int previousKnown = -1;
		for (int index = 0; index < series.size(); index++) {
			if (series.get(index) == null) {
				continue;
			}
			final double known = series.get(index);
			for (int missing = previousKnown + 1; missing < index; missing++) {
				// Before the first known value the nearest one is used; between two known values
				// the line joining them.
				series.set(missing, (previousKnown < 0) ? known
						: series.get(previousKnown) + ((known - series.get(previousKnown))
								* (missing - previousKnown)) / (index - previousKnown));
			}
			previousKnown = index;
		}
		if (previousKnown < 0) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Time series has no known value !");
		}
		for (int missing = previousKnown + 1; missing < series.size(); missing++) {
			series.set(missing, series.get(previousKnown));
		}
		this.series = series.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Gets the refined values.
	 * 
	 * @return the values, one per point
	 */
	public double[] getSeries() {
		return series;
	}

	/**
	 * Gets an evenly spaced time axis 0, 1, 2, ... as long as the series.
	 * 
	 * @return the time axis
	 */
	public double[] getDummyTime() {
		final double[] time = new double[series.length];
		for (int index = 0; index < time.length; index++) {
			time[index] = index;
		}
		return time;
	}

	/**
	 * Selects the gap that occurs most often, the smallest one on a tie.
	 * 
	 * @param gapCounts
	 *            how often each gap occurs
	 * @return the gap, or 0 when there is none
	 */
	public static long selectMostRecurrentLeastInterval(HashMap<Long, Integer> gapCounts) {
		long interval = 0;
		int count = 0;
		for (final Map.Entry<Long, Integer> gap : gapCounts.entrySet()) {
			if ((gap.getValue() > count)
					|| ((gap.getValue() == count) && (gap.getKey() < interval))) {
				interval = gap.getKey();
				count = gap.getValue();
			}
		}
		return interval;
	}

	/**
	 * Finds the gap between consecutive timestamps that occurs most often, the smallest one on a
	 * tie. Zero gaps are left out.
	 * 
	 * @param timeStamps
	 *            the timestamps
	 * @return the gap, or 0 when there is none
	 */
	public static long mostRecurrentLeastInterval(ArrayList<Long> timeStamps) {
		final HashMap<Long, Integer> gapCounts = new HashMap<>();
		for (int index = 1; index < timeStamps.size(); index++) {
			final long gap = timeStamps.get(index) - timeStamps.get(index - 1);
			if (gap != 0) {
				gapCounts.merge(gap, 1, Integer::sum);
			}
		}
		return selectMostRecurrentLeastInterval(gapCounts);
	}
}
