package zml.lib.anomaly.rpca;

/**
 * How a query keeps its points in the model.
 */
public enum RetainMode {
	/** Every query point is kept. */
	DIRECT,
	/** The query points are kept as their mean, a single point. */
	AVERAGE
}
