/*
 * Checks the adjusted box plot against hand-worked quartiles, medcouples, fences, notches and
 * outliers. It compares the adjusted fences with Tukey's on a right-skewed sample and on its
 * mirror image, where the fence coefficients differ. It also checks the error codes for null input
 * and for too few values.
 */
package zml.lib.anomaly.adjustedboxplot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import zml.lib.anomaly.boxplot.BoxPlot;
import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;

class AdjustedBoxPlotTest {

	/**
	 * Each use passes a clone, so no call can see an array reordered by an earlier one. Sorted,
	 * the values are 1 to 10, 12, 15, 20, 28 and 40: fifteen values with median 8.
	 */
	private static final double[] RIGHT_SKEWED = { 40, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 28 };

	@Test
	void adjustedBoxPlotFindsTheOutlierOfSymmetricData() throws Exception {
		ABPResult result = new AdjustedBoxPlot().adjustedBoxPlot(new double[] { 5, 1, 3, 2, 4, 30, 6, 7, 8 }, false);
		// Sorted, the values are 1 to 8 and 30, with median 5. With false, the halves leave the
		// median out: 1 to 4 gives Q1 2.5, and 6, 7, 8, 30 gives Q3 7.5. A medcouple of 0 leaves
		// Tukey's fences: 2.5 - 1.5 * 5 = -5 and 7.5 + 7.5 = 15, so only 30 falls outside.
		assertEquals(0, result.getMedcouple(), 1e-12);
		assertEquals(2.5, result.getQ1());
		assertEquals(5, result.getQ2());
		assertEquals(7.5, result.getQ3());
		assertEquals(5, result.getInterQuartileRange());
		assertEquals(-5, result.getLowerFence(), 1e-12);
		assertEquals(15, result.getUpperFence(), 1e-12);
		// Notch margin is 1.58 * IQR / sqrt(n) with n = 9.
		assertEquals(1.58 * 5 / 3, result.getNotchMargin(), 1e-12);
		assertEquals(5 + result.getNotchMargin(), result.getUpperNotch(), 1e-12);
		assertArrayEquals(new double[] { 30 }, result.getOutliers());
	}

	@Test
	void medcoupleOfSkewedSamples() {
		// The kernel values of 1,2,3,4,10,20,30 around the median 4; the ninth largest of the
		// sixteen is 5/7.
		assertEquals(5.0 / 7, new Medcouple().evaluate(new double[] { 30, 1, 20, 2, 10, 3, 4 }), 1e-12);
		assertEquals(1.0 / 3, new Medcouple().evaluate(RIGHT_SKEWED.clone()), 1e-12);
	}

	@Test
	void skewWidensTheFenceOnTheLongSide() throws Exception {
		// Tukey's fences cut the long right tail; the adjusted ones keep it.
		assertArrayEquals(new double[] { 40, 28 }, new BoxPlot().boxPlot(RIGHT_SKEWED.clone()).getOutliers());
		ABPResult inclusive = new AdjustedBoxPlot().adjustedBoxPlot(RIGHT_SKEWED.clone(), true);
		assertEquals(4.5, inclusive.getQ1());
		assertEquals(13.5, inclusive.getQ3());
		// With true, the halves keep the median 8: 1 to 8 gives 4.5, and 8 to 40 gives (12 + 15) /
		// 2 = 13.5, so IQR is 9. With medcouple 1/3, the upper fence uses exp(3 * MC) = e and the
		// lower uses exp(-4 * MC). That gives about 50.2 and 0.94, so 1 and 40 both stay inside.
		assertEquals(13.5 + 1.5 * Math.exp(1) * 9, inclusive.getUpperFence(), 1e-9);
		assertEquals(4.5 - 1.5 * Math.exp(-4.0 / 3) * 9, inclusive.getLowerFence(), 1e-9);
		assertEquals(0, inclusive.getOutliers().length);

		double[] leftSkewed = new double[RIGHT_SKEWED.length];
		for (int index = 0; index < leftSkewed.length; index++) {
			leftSkewed[index] = -RIGHT_SKEWED[index];
		}
		// In this overload, the first coefficient (1) scales the lower fence and the second (2)
		// the upper. The negated data has medcouple -1/3, so the exponents swap sides: exp(1) goes
		// below and exp(-4/3) above. The exclusive halves give Q1 -15 and Q3 -4, so IQR is 11.
		ABPResult exclusive = new AdjustedBoxPlot().adjustedBoxPlot(leftSkewed, 1, 2, false);
		assertEquals(-1.0 / 3, exclusive.getMedcouple(), 1e-12);
		assertEquals(-15, exclusive.getQ1());
		assertEquals(-4, exclusive.getQ3());
		assertEquals(-15 - Math.exp(1) * 11, exclusive.getLowerFence(), 1e-9);
		assertEquals(-4 + 2 * Math.exp(-4.0 / 3) * 11, exclusive.getUpperFence(), 1e-9);
		// The fences at about -44.9 and 1.8 enclose -40 and -1, so nothing is an outlier.
		assertArrayEquals(new double[] {}, exclusive.getOutliers());
	}

	@Test
	void nullOrTooFewSamplesAreRejected() {
		InputDataException invalid = assertThrows(InputDataException.class,
				() -> new AdjustedBoxPlot().adjustedBoxPlot(null, true));
		// Null gives INPUT_DATA_INVALID. Four values, even with explicit coefficients, give
		// INPUT_DATA_INSUFFICIENT.
		assertEquals(InputDataException.getCode(InputDataExceptions.INPUT_DATA_INVALID), invalid.getErrorCode());
		InputDataException insufficient = assertThrows(InputDataException.class,
				() -> new AdjustedBoxPlot().adjustedBoxPlot(new double[] { 1, 2, 3, 4 }, 1.5, 1.5, 1.58, true));
		assertEquals(InputDataException.getCode(InputDataExceptions.INPUT_DATA_INSUFFICIENT),
				insufficient.getErrorCode());
	}
}
