package zml.lib.anomaly.rpca;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Robust PCA: splits a matrix M into a low rank matrix L, a sparse matrix S and an error matrix
 * E = M - L - S. It minimizes 0.5 ||E||_F^2 + lPenalty mu ||L||_* + sPenalty mu ||S||_1 by
 * alternating soft thresholding of M - L and singular value thresholding of M - S.
 */
public class RPCA {

	/** The most iterations run. */
	private static final int MAX_ITERATIONS = 1000;

	/** The relative change of the objective below which the iterations stop. */
	private static final double TOLERANCE = 1e-9;

	/** The low rank matrix. */
	private RealMatrix lowRankMatrix;

	/** The sparse matrix. */
	private RealMatrix sparseMatrix;

	/** The error matrix. */
	private RealMatrix errorMatrix;

	/** The number of iterations run. */
	private int iterations = 0;

	/**
	 * Splits a matrix.
	 * 
	 * @param m
	 *            the matrix M
	 * @param lPenalty
	 *            the penalty on the nuclear norm of L
	 * @param sPenalty
	 *            the penalty on the L1 norm of S
	 */
	public RPCA(double[][] m, double lPenalty, double sPenalty) {
		final RealMatrix matrix = MatrixUtils.createRealMatrix(m);
		final int rows = matrix.getRowDimension();
		final int columns = matrix.getColumnDimension();
		lowRankMatrix = MatrixUtils.createRealMatrix(rows, columns);
		sparseMatrix = MatrixUtils.createRealMatrix(rows, columns);
		errorMatrix = matrix.copy();
		final double l1Norm = l1Norm(matrix);
		if (l1Norm == 0) {
			return;
		}
		// mu is the mean magnitude of the entries, so both thresholds scale with the data.
		final double mu = l1Norm / (rows * columns);
		final double sThreshold = sPenalty * mu;
		final double lThreshold = lPenalty * mu;
		double objective = Double.MAX_VALUE;
		while (iterations < MAX_ITERATIONS) {
			iterations++;
			sparseMatrix = softThreshold(matrix.subtract(lowRankMatrix), sThreshold);
			final double nuclearNorm = singularValueThreshold(matrix.subtract(sparseMatrix),
					lThreshold);
			errorMatrix = matrix.subtract(lowRankMatrix).subtract(sparseMatrix);
			final double frobeniusNorm = errorMatrix.getFrobeniusNorm();
			final double nextObjective = (0.5 * frobeniusNorm * frobeniusNorm)
					+ (lThreshold * nuclearNorm) + (sThreshold * l1Norm(sparseMatrix));
			final boolean converged = Math.abs(objective - nextObjective) <= TOLERANCE
					* nextObjective;
			objective = nextObjective;
			if (converged) {
				break;
			}
		}
	}

	/**
	 * Shrinks each entry towards zero by a threshold.
	 */
	private static RealMatrix softThreshold(RealMatrix matrix, double threshold) {
		final RealMatrix shrunk = matrix.copy();
		for (int row = 0; row < shrunk.getRowDimension(); row++) {
			for (int column = 0; column < shrunk.getColumnDimension(); column++) {
				final double value = shrunk.getEntry(row, column);
				shrunk.setEntry(row, column,
						Math.signum(value) * Math.max(Math.abs(value) - threshold, 0));
			}
		}
		return shrunk;
	}

	/**
	 * Sets L to the matrix with each singular value shrunk towards zero by a threshold.
	 * 
	 * @return the nuclear norm of the new L
	 */
	private double singularValueThreshold(RealMatrix matrix, double threshold) {
		final SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
		final double[] singularValues = svd.getSingularValues();
		double nuclearNorm = 0;
		for (int index = 0; index < singularValues.length; index++) {
			singularValues[index] = Math.max(singularValues[index] - threshold, 0);
			nuclearNorm += singularValues[index];
		}
		lowRankMatrix = svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(singularValues))
				.multiply(svd.getVT());
		return nuclearNorm;
	}

	private static double l1Norm(RealMatrix matrix) {
		double norm = 0;
		for (final double[] row : matrix.getData()) {
			for (final double value : row) {
				norm += Math.abs(value);
			}
		}
		return norm;
	}

	/**
	 * Gets the low rank matrix L.
	 * 
	 * @return L
	 */
	public RealMatrix getLowRankMatrix() {
		return lowRankMatrix;
	}

	/**
	 * Gets the sparse matrix S.
	 * 
	 * @return S
	 */
	public RealMatrix getSparseMatrix() {
		return sparseMatrix;
	}

	/**
	 * Gets the error matrix E = M - L - S.
	 * 
	 * @return E
	 */
	public RealMatrix getErrorMatrix() {
		return errorMatrix;
	}

	/**
	 * Gets the number of iterations run.
	 * 
	 * @return the iterations
	 */
	public int iterations() {
		return iterations;
	}
}
