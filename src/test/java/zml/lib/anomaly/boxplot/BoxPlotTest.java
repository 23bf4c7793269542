/*
 * Checks the Tukey box plot's quartiles, whisker ends, notch, outliers and coefficient overload
 * against hand-worked numbers. It also checks the error codes for null input and for too few
 * values.
 */
package zml.lib.anomaly.boxplot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;

class BoxPlotTest {

	@Test
	void tukeyBoxPlotFindsTheOutlier() throws Exception {
		// Sorted, the values are 1 to 9 and 50, with median 5.5. Q1 is the median of 1 to 5, and
		// Q3 the median of 6 to 9 and 50, so IQR is 5. The upper fence is 8 + 7.5 = 15.5, so only
		// 50 lies outside. Q0 and Q4 are the whisker ends, 1 and 9, not the extremes.
		BoxPlotResult result = new BoxPlot().boxPlot(new double[] { 50, 9, 1, 8, 2, 7, 3, 6, 4, 5 });
		assertEquals(1, result.getQ0());
		assertEquals(3, result.getQ1());
		assertEquals(5.5, result.getQ2());
		assertEquals(8, result.getQ3());
		assertEquals(9, result.getQ4());
		assertEquals(5, result.getInterQuartileRange());
		assertEquals(7.5, result.getWhiskerMarginTukeyStyle());
		// Notch margin is 1.58 * IQR / sqrt(10).
		assertEquals(1.58 * 5 / Math.sqrt(10), result.getNotchMargin(), 1e-12);
		assertEquals(5.5 - result.getNotchMargin(), result.getLowerNotch(), 1e-12);
		assertArrayEquals(new double[] { 50 }, result.getOutliers());
	}

	@Test
	void coefficientsMoveTheFencesAndWhiskerEnds() throws Exception {
		// A whisker coefficient of 0.5 puts the fences at 0 and 10: -20 falls below, 30 above.
		BoxPlotResult result = new BoxPlot().boxPlot(new double[] { -20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 30 }, 0.5, 1);
		// The whisker ends stay at the innermost values, 1 and 9, even though the data reaches -20
		// and 30.
		assertEquals(1, result.getQ0());
		assertEquals(9, result.getQ4());
		assertEquals(2.5, result.getWhiskerMarginTukeyStyle());
		// A notch coefficient of 1 makes the margin IQR / sqrt(11).
		assertEquals(5 / Math.sqrt(11), result.getNotchMargin(), 1e-12);
		assertArrayEquals(new double[] { -20, 30 }, result.getOutliers());
	}

	@Test
	void nullOrTooFewValuesAreRejected() {
		// Null gives INPUT_DATA_INVALID. Four values give INPUT_DATA_INSUFFICIENT.
		InputDataException invalid = assertThrows(InputDataException.class, () -> new BoxPlot().boxPlot(null));
		assertEquals(InputDataException.getCode(InputDataExceptions.INPUT_DATA_INVALID), invalid.getErrorCode());
		InputDataException insufficient = assertThrows(InputDataException.class,
				() -> new BoxPlot().boxPlot(new double[] { 1, 2, 3, 4 }));
		assertEquals(InputDataException.getCode(InputDataExceptions.INPUT_DATA_INSUFFICIENT),
				insufficient.getErrorCode());
	}
}
