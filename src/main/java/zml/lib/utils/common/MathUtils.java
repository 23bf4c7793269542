package zml.lib.utils.common;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Small numeric helpers.
 */
public class MathUtils {

	/**
	 * Gets all divisors of a number, 1 and the number itself included. For example, 24 gives
	 * [1, 2, 3, 4, 6, 8, 12, 24].
	 * 
	 * @param number
	 *            a positive number
	 * @return the divisors in ascending order
	 */
	public static SortedSet<Integer> factors(int number) {
		final SortedSet<Integer> factors = new TreeSet<>();
		for (int divisor = 1; (long) divisor * divisor <= number; divisor++) {
			if ((number % divisor) == 0) {
				factors.add(divisor);
				factors.add(number / divisor);
			}
		}
		return factors;
	}

	/**
	 * Standardizes values: each becomes its distance from the mean in standard deviations.
	 * 
	 * @param x
	 *            the values
	 * @param mean
	 *            the mean
	 * @param standardDeviation
	 *            the standard deviation
	 * @return the z-scores, in a new array
	 */
	public static double[] normalDistribution(double[] x, double mean,
			double standardDeviation) {
		final double[] zScores = new double[x.length];
		for (int index = 0; index < x.length; index++) {
			zScores[index] = (x[index] - mean) / standardDeviation;
		}
		return zScores;
	}
}
