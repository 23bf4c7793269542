package zml.lib.timeseries.spectralanalysis;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Finds the dominant period of a series from its periodogram. A period is counted in samples;
 * the callers call it a frequency.
 */
public class FourierTransform {

	/** The significance level of Fisher's g test. */
	private static final double SIGNIFICANCE_LEVEL = 0.05;

	/**
	 * The series is zero padded to this many times its next power of two, so that the periodogram
	 * is sampled finely enough to tell neighbouring periods apart.
	 */
	private static final int PADDING_FACTOR = 4;

	/** The series. */
	private final double[] series;

	/**
	 * Creates a transform of a series.
	 * 
	 * @param series
	 *            the series
	 */
	public FourierTransform(double[] series) {
		this.series = series;
	}

	/**
	 * Gets the period of the strongest periodogram peak whose period lies between leastSeason and
	 * half the series length, when Fisher's g test finds that peak significant at 5 %.
	 * 
	 * @param leastSeason
	 *            the shortest period accepted, in samples
	 * @return the period in samples, or the series length when there is no significant peak
	 */
	public int getTopValidFrequency(int leastSeason) {
		final int size = series.length;
		// Fisher's test needs at least two Fourier ordinates.
		final int ordinates = (size - 1) / 2;
		if (ordinates < 2) {
			return size;
		}
		final double mean = StatUtils.mean(series);
		final int paddedSize = Integer.highestOneBit(size - 1) * 2 * PADDING_FACTOR;
		final double[] centered = new double[paddedSize];
		double energy = 0;
		for (int index = 0; index < size; index++) {
			centered[index] = series[index] - mean;
			energy += centered[index] * centered[index];
		}
		if (energy == 0) {
			return size;
		}
		final Complex[] spectrum = new FastFourierTransformer(DftNormalization.STANDARD)
				.transform(centered, TransformType.FORWARD);
		int peak = -1;
		double peakPower = 0;
		for (int bin = 1; bin <= paddedSize / 2; bin++) {
			final double period = (double) paddedSize / bin;
			final double power = Math.pow(spectrum[bin].abs(), 2);
			if ((period >= leastSeason) && (period <= size / 2.0) && (power > peakPower)) {
				peak = bin;
				peakPower = power;
			}
		}
		if (peak < 0) {
			return size;
		}
		// The Fourier ordinates of the unpadded series add up to size * energy / 2 (Parseval), so g
		// is the peak's share of them. The p-value is the leading term of Fisher's exact formula.
		final double g = Math.min(1, (2 * peakPower) / (size * energy));
		final double pValue = ordinates * Math.pow(1 - g, ordinates - 1);
		return (pValue < SIGNIFICANCE_LEVEL) ? (int) Math.round((double) paddedSize / peak)
				: size;
	}
}
