package zml.lib.anomaly.adjustedboxplot;

import java.util.ArrayList;
import java.util.Arrays;

import zml.lib.exception.InputDataException;

/**
 * The implementation of Adjusted Boxplot algorithm.
 * <p>
 * The fences of the boxplot are adjusted by the medcouple of the samples,
 * so that skewed distributions are taken into account.
 */

public class AdjustedBoxPlot
{
	/**
	 * With at least five samples, each quartile half holds at least two values. For n = 5 the
	 * halves have 2 values each without the median and 3 values each with it.
	 */
	protected static final int MIN_OBSERVATIONS = 5;
	/**
	 * The classic Tukey multiplier. The shorter overload uses it for both the lower and the upper
	 * fence.
	 */
	protected static final double TUKEY_WHISKER_COEFFICIENT = 1.5;
	protected static final double CONFIDENCE_COEFFICIENT = 1.58;

	/**
	 * Returns the analyzed result for the given samples (double[]) of values using default parameters
	 * such as tuckeyCoefficient (1.5) and cofidenceLevelCoefficient (1.58).
	 *
	 * @param samples                         The samples of values to be analyzed.
	 * @param isMedianInclusive               If true, the median is included to compute quartiles.
	 *                                        if false, the median is excluded to compute quartiles.
	 * @return result                         {@link ABPResult}
	 *         containing medcouple, quartiles, fences, inter quartile range,
	 *         notch margin, lower notch, upper notch and the outliers
	 *         (points on or outside the fences).
	 * @throws InputDataException             If the samples are null
	 *                                        or if the number of sampels is less than 5.
	 */
	public ABPResult adjustedBoxPlot(double[] samples, boolean isMedianInclusive)
			                                    throws InputDataException
	{
		return adjustedBoxPlot(samples, TUKEY_WHISKER_COEFFICIENT,
				TUKEY_WHISKER_COEFFICIENT, CONFIDENCE_COEFFICIENT,
				isMedianInclusive);
	}

	/**
	 * Returns the analyzed result for the given samples of values using default parameters
	 * such as cofidenceLevelCoefficient (1.58).
	 *
	 * @param samples                         The samples of values to be analyzed.
	 * @param lowerWhiskerCoefficient         The coefficient to be used to compute the lower fence.
	 * @param upperWhiskerCoefficient         The coefficient to be used to compute the upper fence.
	 * @param isMedianInclusive               If true, the median is included to compute quartiles.
	 *                                        if false, the median is excluded to compute quartiles.
	 * @return result                         {@link ABPResult}
	 *         containing medcouple, quartiles, fences, inter quartile range,
	 *         notch margin, lower notch, upper notch and the outliers
	 *         (points on or outside the fences).
	 * @throws InputDataException             If the samples are null
	 *                                        or if the number of sampels is less than 5.
	 */
	public ABPResult adjustedBoxPlot(double[] samples, double lowerWhiskerCoefficient,
	                                 double upperWhiskerCoefficient, boolean isMedianInclusive)
			                                    throws InputDataException
	{
		return adjustedBoxPlot(samples, lowerWhiskerCoefficient, upperWhiskerCoefficient,
				CONFIDENCE_COEFFICIENT, isMedianInclusive);
	}

	/**
	 * Returns the analyzed result for the given samples of values.
	 * The samples are sorted in place.
	 *
	 * @param samples                         The samples of values to be analyzed.
	 * @param lowerWhiskerCoefficient         The coefficient to be used to compute the lower fence.
	 * @param upperWhiskerCoefficient         The coefficient to be used to compute the upper fence.
	 * @param notchConfidenceCoefficient      The coefficient to be used to compute the notch marks.
	 * @param isMedianInclusive               If true, the median is included to compute quartiles.
	 *                                        if false, the median is excluded to compute quartiles.
	 * @return result                         {@link ABPResult}
	 *         containing medcouple, quartiles, fences, inter quartile range,
	 *         notch margin, lower notch, upper notch and the outliers
	 *         (points on or outside the fences).
	 * @throws InputDataException             If the samples are null
	 *                                        or if the number of samples is less than 5.
	 */

	public ABPResult adjustedBoxPlot(double[] samples, double lowerWhiskerCoefficient,
	                                 double upperWhiskerCoefficient, double notchConfidenceCoefficient,
	                                 boolean isMedianInclusive)
			                                  throws InputDataException
	{
		// Rejected before sorting, because Arrays.sort would fail on null.
		if (samples == null)
		{
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"samples cannot be null");
		}

		int nOfSamples = samples.length;

		if (nOfSamples < MIN_OBSERVATIONS)
		{
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"The number of samples should be atleast " + MIN_OBSERVATIONS);
		}

		// For n = 7 this is 3, and samples[3] is the median. For n = 8 it is 4, and the two halves
		// are indices 0-3 and 4-7.
		int halfSize = nOfSamples / 2;

		double q1 = 0;
		double q3 = 0;

		// Sort the samples before computing median and medcouple
		Arrays.sort(samples);

		// This needs the ascending sort above. The caller's array stays sorted afterwards, because
		// the sort works in place.
		double q2 = getMedianOfSorted(samples);
		// Medcouple sorts its own descending copy, so this call does not reorder the samples
		// again.
		double medcouple = getMedcouple(samples);

		// Computing quartiles

		if (isMedianInclusive)
		{
			// Assuming median value is included to compute first quartile and third quartile.

			q1 = getMedianOfSorted(Arrays.copyOfRange(samples, 0, halfSize + (nOfSamples % 2 == 0 ? 0 : 1)));
			// For n = 7, q1 comes from indices 0-3 and q3 from indices 3-6, so both share the
			// median. For even n the split is the same as in the exclusive branch.
			q3 = getMedianOfSorted(Arrays.copyOfRange(samples, halfSize, nOfSamples));
		}
		else
		{
			// Assuming median value is not included to compute first quartile and third quartile.

			q1 = getMedianOfSorted(Arrays.copyOfRange(samples, 0, halfSize));
			// For n = 7, q1 comes from indices 0-2 and q3 from indices 4-6, so the median at index
			// 3 is left out.
			q3 = getMedianOfSorted(Arrays.copyOfRange(samples, halfSize + (nOfSamples % 2 == 0 ? 0 : 1), nOfSamples));
		}

		// Computing InterQuartileRange

		double interQuartileRange = q3 - q1;

		double lowerFence = 0;
		double upperFence = 0;

		// For fence computation

		if (medcouple >= 0)
		{
			// The function to be used to compute lower fence and upper fence
			// for cases with medcouple value greater than or equal to zero.

			lowerFence = q1 - lowerWhiskerCoefficient * Math.exp(-4 * medcouple) * interQuartileRange;
			// A non-negative medcouple widens the upper whisker and shrinks the lower one. A
			// medcouple of 0 gives the plain Tukey fences. A medcouple of 0.2 gives an upper
			// factor of exp(0.6) ≈ 1.82 and a lower factor of exp(-0.8) ≈ 0.45.
			upperFence = q3 + upperWhiskerCoefficient * Math.exp(3 * medcouple) * interQuartileRange;
		}
		else
		{
			// The function to be used to compute lower fence and upper fence
			// for cases with medcouple value less than zero.

			lowerFence = q1 - lowerWhiskerCoefficient * Math.exp(-3 * medcouple) * interQuartileRange;
			// This mirrors the branch above. A medcouple of -0.2 gives a lower factor of exp(0.6)
			// ≈ 1.82 and an upper factor of exp(-0.8) ≈ 0.45. The -1 that Medcouple returns for a
			// flat upper half gives a lower factor of exp(3) ≈ 20.1.
			upperFence = q3 + upperWhiskerCoefficient * Math.exp(4 * medcouple) * interQuartileRange;
		}

		// For example, coefficient 1.58, IQR 4 and 16 samples give 1.58 * 4 / 4 = 1.58. A zero IQR
		// gives a zero margin, so both notches equal the median.
		double notchMargin = notchConfidenceCoefficient * interQuartileRange / Math.sqrt(nOfSamples);
		double lowerNotch = q2 - notchMargin;
		double upperNotch = q2 + notchMargin;

		// Outliers are the points on or outside the fences.

		ArrayList<Double> outliers = new ArrayList<Double>();

		for (int eachSample = 0; eachSample < nOfSamples; eachSample++)
		{
			// The comparisons are inclusive, so a value lying exactly on a fence is listed. When
			// the IQR is zero the fences equal q1 and q3, and every sample equal to either
			// quartile is listed.
			if (samples[eachSample] <= lowerFence || samples[eachSample] >= upperFence)
			{
				outliers.add(samples[eachSample]);
			}
		}

		// The outliers keep the ascending order of the sorted samples. If none are found the array
		// is empty, never null.
		double[] outlierDataPoints = outliers.stream().mapToDouble(Double::doubleValue).toArray();

		return new ABPResult(medcouple, q1, q2, q3, lowerFence, upperFence, interQuartileRange,
				notchMargin, lowerNotch, upperNotch, outlierDataPoints);
	}

	/**
	 * Returns the medcouple of the given array of values.
	 * <p>
	 * Medcouple is the medain of the kernel values of all pairs of samples
	 * on either side of the median.
	 *
	 * @param samples                The provided array of samples.
	 * @return medcouple             The skewness quantification factor.
	 */
	private double getMedcouple(double[] samples)
	{
		// A new instance is made on each call. The returned Double is unboxed here.
		return (new Medcouple().evaluate(samples));
	}

	/**
	 * Returns the median of the given sorted array of values.
	 *
	 * @param samples                The sorted samples of values.
	 * @return median                The median found.
	 */
	private double getMedianOfSorted(double[] samples)
	{
		int nOfSamples = samples.length;

		// The input must be non-empty and sorted. For example, [1,2,3,4] gives (3+2)/2 = 2.5 and
		// [1,2,3] gives 2.
		return (nOfSamples % 2 == 0) ? (samples[nOfSamples / 2] + samples[(nOfSamples / 2) - 1]) / 2
				: samples[nOfSamples / 2];
	}
}
