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
	 * @param difference
	 *            true to analyse the first differences of the series instead
	 */
	public FrequencyDomainOperations(double[] series, boolean difference) {
		double[] analysed = series;
		if (difference) {
			analysed = new double[Math.max(0, series.length - 1)];
			for (int index = 0; index < analysed.length; index++) {
				analysed[index] = series[index + 1] - series[index];
			}
		}
		size = analysed.length;
		period = new FourierTransform(analysed).getTopValidFrequency(SHORTEST_PERIOD);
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
