package zml.lib.utils.common;

/**
 * Helpers for matrices held as plain arrays.
 */
public class MatrixUtils {

	/**
	 * Transposes a rectangular matrix.
	 * 
	 * @param matrix
	 *            an m x n matrix
	 * @return the n x m transpose, in a new array
	 */
	public static double[][] transpose(double[][] matrix) {
		final int rows = matrix.length;
		final int columns = (rows == 0) ? 0 : matrix[0].length;
		final double[][] transposed = new double[columns][rows];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				transposed[column][row] = matrix[row][column];
			}
		}
		return transposed;
	}
}
