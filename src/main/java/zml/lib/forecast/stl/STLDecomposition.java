package zml.lib.forecast.stl;

import org.apache.commons.math3.stat.StatUtils;

import com.github.brandtg.stl.StlResult;

/**
 * Measures taken from an STL decomposition.
 */
public class STLDecomposition {

	/**
	 * Computes the strength of the seasonality: max(0, 1 - Var(remainder) / Var(seasonal +
	 * remainder)).
	 * 
	 * @param stlResult
	 *            the decomposition
	 * @return the strength in [0, 1], 0 when seasonal and remainder do not vary
	 */
	public static double ComputeSeasonalityStrength(StlResult stlResult) {
		final double[] seasonal = stlResult.getSeasonal();
		final double[] remainder = stlResult.getRemainder();
		final double[] detrended = new double[remainder.length];
		for (int index = 0; index < remainder.length; index++) {
			detrended[index] = seasonal[index] + remainder[index];
		}
		final double variance = StatUtils.variance(detrended);
		if (variance == 0) {
			return 0;
		}
		return Math.max(0, 1 - (StatUtils.variance(remainder) / variance));
	}
}
