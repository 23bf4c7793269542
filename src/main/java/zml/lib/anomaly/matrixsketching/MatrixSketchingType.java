package zml.lib.anomaly.matrixsketching;

/**
 * Current available algorithmic types for matrix sketching schemes.
 *
 */

public enum MatrixSketchingType {
	/**
	 * SKETCH_UPDATE is the default in MatrixSketchingParameters.
	 */
	SKETCH_UPDATE,
	RANDOMIZED_SKETCH_UPDATE,
}
