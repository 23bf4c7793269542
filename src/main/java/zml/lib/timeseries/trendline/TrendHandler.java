package zml.lib.timeseries.trendline;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import zml.lib.utils.timeseries.RefineTimeSeries;

/**
 * Fits a least-squares line through a series over its evenly spaced time axis, tells whether its
 * slope is significant and removes it.
 */
public class TrendHandler {

	/** The significance level of the slope. */
	private static final double SIGNIFICANCE_LEVEL = 0.05;

	/** The line through the series. */
	private final SimpleRegression regression = new SimpleRegression();

	/**
	 * Fits the line through a refined series.
	 * 
	 * @param refinedTimeSeries
	 *            the series
	 */
	public TrendHandler(RefineTimeSeries refinedTimeSeries) {
		final double[] series = refinedTimeSeries.getSeries();
		final double[] time = refinedTimeSeries.getDummyTime();
		for (int index = 0; index < series.length; index++) {
			regression.addData(time[index], series[index]);
		}
	}

	/**
	 * Tells whether the slope of the line is significant at 5 %.
	 * 
	 * @return true when the series has a trend
	 */
	public boolean isTrendDetected() {
		// The significance is NaN when the line cannot be tested (fewer than three points, or a
		// perfect fit), and NaN is not below the level.
		return regression.getSignificance() < SIGNIFICANCE_LEVEL;
	}

	/**
	 * Removes the line from a series on the same time axis.
	 * 
	 * @param series
	 *            the series
	 * @return the series less the line, in a new array
	 */
	public double[] detrend(double[] series) {
		final double[] detrended = new double[series.length];
		for (int index = 0; index < series.length; index++) {
			detrended[index] = series[index] - regression.predict(index);
		}
		return detrended;
	}
}
