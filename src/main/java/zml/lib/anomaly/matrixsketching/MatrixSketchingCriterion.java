/*
 * Ways to set the anomaly threshold; only PERCENTAGE permits setCriterionValue.
 */
package zml.lib.anomaly.matrixsketching;

public enum MatrixSketchingCriterion {
	AUTO_SET_THRESHOLD,
	CUSTOM_AUTO_SET_THRESHOLD,
	PERCENTAGE,
}
