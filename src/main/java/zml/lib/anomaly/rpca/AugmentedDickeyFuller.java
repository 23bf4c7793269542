package zml.lib.anomaly.rpca;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * The augmented Dickey-Fuller test: tells whether a series has a unit root and so needs
 * differencing before it is modelled.
 */
public class AugmentedDickeyFuller {

	/** The series. */
	private final double[] series;

	/** The first differences, one fewer than the points. */
	private double[] diff = null;

	/** True when the test did not reject the unit root. */
	private boolean needsDiff = false;

	/**
	 * Creates the test for a series.
	 * 
	 * @param series
	 *            the series
	 */
	public AugmentedDickeyFuller(double[] series) {
		this.series = series;
	}

	/**
	 * Computes the first differences of the series.
	 */
	public void computeDiff() {
		diff = new double[Math.max(0, series.length - 1)];
		for (int index = 0; index < diff.length; index++) {
			diff[index] = series[index + 1] - series[index];
		}
	}

	/**
	 * Gets the first differences with a leading 0, as long as the series.
	 * 
	 * @return the zero padded differences
	 */
	public double[] getZeroPaddedDiff() {
		final double[] padded = new double[series.length];
		System.arraycopy(diff, 0, padded, 1, diff.length);
		return padded;
	}

	/**
	 * Runs the test. The differences are regressed on a constant, the lagged level and lagged
	 * differences; the series needs differencing when the t-statistic of the lagged level is not
	 * below the 5 % critical value. A series that the regression cannot fit does not need it.
	 */
	public void AugmentedDickeyFullerTest() {
		computeDiff();
		needsDiff = false;
		// The number of lagged differences grows with the cube root of the length.
		final int lags = (int) Math.floor(Math.cbrt(diff.length));
		final int observations = diff.length - lags;
		if (observations <= lags + 2) {
			return;
		}
		final double[] response = new double[observations];
		final double[][] regressors = new double[observations][lags + 1];
		for (int row = 0; row < observations; row++) {
			final int time = row + lags;
			response[row] = diff[time];
			regressors[row][0] = series[time];
			for (int lag = 1; lag <= lags; lag++) {
				regressors[row][lag] = diff[time - lag];
			}
		}
		try {
			final OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
			regression.newSampleData(response, regressors);
			// Index 0 is the constant, 1 the lagged level.
			final double tStatistic = regression.estimateRegressionParameters()[1]
					/ regression.estimateRegressionParametersStandardErrors()[1];
			// MacKinnon's 5 % critical value for the test with a constant.
			final double criticalValue = -2.8621 - (2.738 / observations)
					- (8.36 / (observations * (double) observations));
			needsDiff = tStatistic >= criticalValue;
		} catch (MathIllegalArgumentException unfit) {
			// A singular design (for example a constant series) is one of these.
			needsDiff = false;
		}
	}

	/**
	 * Tells whether the series needs differencing.
	 * 
	 * @return true when the last test did not reject the unit root
	 */
	public boolean isNeedsDiff() {
		return needsDiff;
	}
}
