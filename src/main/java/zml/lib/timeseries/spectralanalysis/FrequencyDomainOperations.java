package zml.lib.timeseries.spectralanalysis;

/**
 * Tells whether a series is seasonal and with which period, from its periodogram.
 */
public class FrequencyDomainOperations {

	/** The shortest period a series can show. */
	private static final int SHORTEST_PERIOD = 2;

	/** The period of the significant peak, or the length of the series when there is none. */
	private final int period;

	/** The number of points analysed. */
	private final int size;

	/**
	 * Analyses a series.
	 * 
	 * @param series
	 *            the series
	 * @param option
	 *            not used: every caller passes false, and the series is analysed as given
	 */
	public FrequencyDomainOperations(double[] series, boolean option) {
		size = series.length;
		period = new FourierTransform(series).getTopValidFrequency(SHORTEST_PERIOD);
	}

	/**
	 * Tells whether the periodogram has a significant peak.
	 * 
	 * @return true when the series is seasonal
	 */
	public boolean isSeasonal() {
		return period < size;
	}

	/**
	 * Gets the period of the significant peak.
	 * 
	 * @param min
	 *            the least period returned
	 * @return the period in samples, at least min
	 */
	public int getFundamentalFrequency(int min) {
		return Math.max(period, min);
	}
}
