package zml.lib.statistics;

import org.apache.commons.math3.special.Erf;
import org.apache.commons.math3.stat.StatUtils;

/**
 * The mean and standard deviation of a sample, and scores of how far a value lies from its
 * recent past.
 */
public class BasicStatistics {

	/** The mean of the sample. */
	private final double mean;

	/** The sample standard deviation. */
	private final double standardDeviation;

	/**
	 * Computes the statistics of a sample.
	 * 
	 * @param values
	 *            the sample
	 */
	public BasicStatistics(double[] values) {
		mean = StatUtils.mean(values);
		standardDeviation = Math.sqrt(StatUtils.variance(values, mean));
	}

	/**
	 * Gets the mean of the sample.
	 * 
	 * @return the mean
	 */
	public double getMean() {
		return mean;
	}

	/**
	 * Gets the sample standard deviation.
	 * 
	 * @return the standard deviation
	 */
	public double getStandardDeviation() {
		return standardDeviation;
	}

	/**
	 * Tells how many standard deviations the last value of a window lies from the window's mean.
	 * 
	 * @param window
	 *            the recent values, the one to score last
	 * @return the distance in standard deviations, 0 for a constant window
	 */
	public static double getContextualSignificance(double[] window) {
		final BasicStatistics statistics = new BasicStatistics(window);
		if (statistics.standardDeviation == 0) {
			return 0;
		}
		return Math.abs(window[window.length - 1] - statistics.mean)
				/ statistics.standardDeviation;
	}

	/**
	 * Turns a significance into a confidence: the probability mass of a normal distribution
	 * within that many standard deviations of its mean.
	 * 
	 * @param significance
	 *            a distance in standard deviations
	 * @return the confidence in [0, 1)
	 */
	public static double getConfidenceScore(double significance) {
		return Erf.erf(significance / Math.sqrt(2));
	}
}
