package zml.lib.anomaly.rpca;

import zml.lib.anomaly.matrixsketching.MatrixSketchingParameters;

/**
 * Settings of an {@link OutlierDetector}. Every setter returns this.
 */
public class RPCAParameters {

	/** True to run the augmented Dickey-Fuller test and difference the series when it has a unit root. */
	private boolean doADFT = MatrixSketchingParameters.RPCA_DOADFT;

	/** True to difference the series whatever the test says. */
	private boolean forceDiff = MatrixSketchingParameters.RPCA_FORCEDIFF;

	/** True if the metric is a count: expected values are rounded and never negative. */
	private boolean isCount = false;

	/** True if the metric is a percentage: expected values are kept within [-100, 100]. */
	private boolean isPercentage = false;

	/** True to round expected values to whole numbers. */
	private boolean reportAsInteger = false;

	/** True to report negative expected values as zero. */
	private boolean suppressNegatives = false;

	/** The number of recent points the contextual significance and confidence score are computed from. */
	private int recentPoints = MatrixSketchingParameters.RPCA_RECENT_POINTS_DEFAULT;

	/** The least season, in points, that the series may have, or -1 to skip finding it. */
	private int leastSeason = MatrixSketchingParameters.RPCA_LEAST_SEASON;

	/** The sparse value, in the units of the series, above which a point is a candidate anomaly. */
	private double threshold = 0;

	/** Anomalies deviating from the expected value by no more than this fraction of it are dropped. */
	private double filterAnomaliesBelow = 0.2;

	/** The same filter for anomalies below the expected value only; needs filterAnomaliesBelow 0. */
	private double filterLowerAnomaliesBelow = 0;

	/** The same filter for anomalies above the expected value only; needs filterAnomaliesBelow 0. */
	private double filterUpperAnomaliesBelow = 0;

	/** True to replace the anomalies found by their expected values in the stored model data. */
	private boolean smoothen = false;

	/** The most points the model keeps, the newest ones; 0 keeps all. */
	private int window = 0;

	/** True to keep a query's points in the model, and to smoothen and window the stored data after an update or a query. */
	private boolean retain = true;

	/** How a query keeps its points in the model. */
	private RetainMode retainMode = RetainMode.DIRECT;

	/** The number of points at the end of the data that are checked for anomalies; 0 checks all. */
	private int queryPoints = 0;

	/**
	 * Creates the parameters with their defaults.
	 */
	public RPCAParameters() {
	}

	/**
	 * Gets the setting: true to run the augmented Dickey-Fuller test and difference the series when it has a unit root.
	 * 
	 * @return the setting
	 */
	public boolean doADFT() {
		return doADFT;
	}

	/**
	 * Sets the setting: true to run the augmented Dickey-Fuller test and difference the series when it has a unit root.
	 * 
	 * @param doADFT
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setDoADFT(boolean doADFT) {
		this.doADFT = doADFT;
		return this;
	}

	/**
	 * Gets the setting: true to difference the series whatever the test says.
	 * 
	 * @return the setting
	 */
	public boolean isForceDiff() {
		return forceDiff;
	}

	/**
	 * Sets the setting: true to difference the series whatever the test says.
	 * 
	 * @param forceDiff
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setForceDiff(boolean forceDiff) {
		this.forceDiff = forceDiff;
		return this;
	}

	/**
	 * Gets the setting: true if the metric is a count: expected values are rounded and never negative.
	 * 
	 * @return the setting
	 */
	public boolean isCount() {
		return isCount;
	}

	/**
	 * Sets the setting: true if the metric is a count: expected values are rounded and never negative.
	 * 
	 * @param isCount
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setAsCount(boolean isCount) {
		this.isCount = isCount;
		return this;
	}

	/**
	 * Gets the setting: true if the metric is a percentage: expected values are kept within [-100, 100].
	 * 
	 * @return the setting
	 */
	public boolean isPercentage() {
		return isPercentage;
	}

	/**
	 * Sets the setting: true if the metric is a percentage: expected values are kept within [-100, 100].
	 * 
	 * @param isPercentage
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setAsPercentage(boolean isPercentage) {
		this.isPercentage = isPercentage;
		return this;
	}

	/**
	 * Gets the setting: true to round expected values to whole numbers.
	 * 
	 * @return the setting
	 */
	public boolean reportAsInteger() {
		return reportAsInteger;
	}

	/**
	 * Sets the setting: true to round expected values to whole numbers.
	 * 
	 * @param reportAsInteger
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setReportAsInteger(boolean reportAsInteger) {
		this.reportAsInteger = reportAsInteger;
		return this;
	}

	/**
	 * Gets the setting: true to report negative expected values as zero.
	 * 
	 * @return the setting
	 */
	public boolean isSuppressNegatives() {
		return suppressNegatives;
	}

	/**
	 * Sets the setting: true to report negative expected values as zero.
	 * 
	 * @param suppressNegatives
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setSuppressNegatives(boolean suppressNegatives) {
		this.suppressNegatives = suppressNegatives;
		return this;
	}

	/**
	 * Gets the setting: the number of recent points the contextual significance and confidence score are computed from.
	 * 
	 * @return the setting
	 */
	public int getRecentPoints() {
		return recentPoints;
	}

	/**
	 * Sets the setting: the number of recent points the contextual significance and confidence score are computed from.
	 * 
	 * @param recentPoints
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setRecentPoints(int recentPoints) {
		this.recentPoints = recentPoints;
		return this;
	}

	/**
	 * Gets the setting: the least season, in points, that the series may have, or -1 to skip finding it.
	 * 
	 * @return the setting
	 */
	public int getLeastSeason() {
		return leastSeason;
	}

	/**
	 * Sets the setting: the least season, in points, that the series may have, or -1 to skip finding it.
	 * 
	 * @param leastSeason
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setLeastSeason(int leastSeason) {
		this.leastSeason = leastSeason;
		return this;
	}

	/**
	 * Gets the setting: the sparse value, in the units of the series, above which a point is a candidate anomaly.
	 * 
	 * @return the setting
	 */
	public double getThreshold() {
		return threshold;
	}

	/**
	 * Sets the setting: the sparse value, in the units of the series, above which a point is a candidate anomaly.
	 * 
	 * @param threshold
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	/**
	 * Gets the setting: anomalies deviating from the expected value by no more than this fraction of it are dropped.
	 * 
	 * @return the setting
	 */
	public double getFilterAnomaliesBelow() {
		return filterAnomaliesBelow;
	}

	/**
	 * Sets the setting: anomalies deviating from the expected value by no more than this fraction of it are dropped.
	 * 
	 * @param filterAnomaliesBelow
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setFilterAnomaliesBelow(double filterAnomaliesBelow) {
		this.filterAnomaliesBelow = filterAnomaliesBelow;
		return this;
	}

	/**
	 * Gets the setting: the same filter for anomalies below the expected value only; needs filterAnomaliesBelow 0.
	 * 
	 * @return the setting
	 */
	public double getFilterLowerAnomaliesBelow() {
		return filterLowerAnomaliesBelow;
	}

	/**
	 * Sets the setting: the same filter for anomalies below the expected value only; needs filterAnomaliesBelow 0.
	 * 
	 * @param filterLowerAnomaliesBelow
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setFilterLowerAnomaliesBelow(double filterLowerAnomaliesBelow) {
		this.filterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
		return this;
	}

	/**
	 * Gets the setting: the same filter for anomalies above the expected value only; needs filterAnomaliesBelow 0.
	 * 
	 * @return the setting
	 */
	public double getFilterUpperAnomaliesBelow() {
		return filterUpperAnomaliesBelow;
	}

	/**
	 * Sets the setting: the same filter for anomalies above the expected value only; needs filterAnomaliesBelow 0.
	 * 
	 * @param filterUpperAnomaliesBelow
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setFilterUpperAnomaliesBelow(double filterUpperAnomaliesBelow) {
		this.filterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
		return this;
	}

	/**
	 * Gets the setting: true to replace the anomalies found by their expected values in the stored model data.
	 * 
	 * @return the setting
	 */
	public boolean smoothen() {
		return smoothen;
	}

	/**
	 * Sets the setting: true to replace the anomalies found by their expected values in the stored model data.
	 * 
	 * @param smoothen
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setSmoothen(boolean smoothen) {
		this.smoothen = smoothen;
		return this;
	}

	/**
	 * Gets the setting: the most points the model keeps, the newest ones; 0 keeps all.
	 * 
	 * @return the setting
	 */
	public int getWindow() {
		return window;
	}

	/**
	 * Sets the setting: the most points the model keeps, the newest ones; 0 keeps all.
	 * 
	 * @param window
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setWindow(int window) {
		this.window = window;
		return this;
	}

	/**
	 * Gets the setting: true to keep a query's points in the model, and to smoothen and window the stored data after an update or a query.
	 * 
	 * @return the setting
	 */
	public boolean retain() {
		return retain;
	}

	/**
	 * Sets the setting: true to keep a query's points in the model, and to smoothen and window the stored data after an update or a query.
	 * 
	 * @param retain
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setRetain(boolean retain) {
		this.retain = retain;
		return this;
	}

	/**
	 * Gets the setting: how a query keeps its points in the model.
	 * 
	 * @return the setting
	 */
	public RetainMode getRetainMode() {
		return retainMode;
	}

	/**
	 * Sets the setting: how a query keeps its points in the model.
	 * 
	 * @param retainMode
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setRetainMode(RetainMode retainMode) {
		this.retainMode = retainMode;
		return this;
	}

	/**
	 * Gets the setting: the number of points at the end of the data that are checked for anomalies; 0 checks all.
	 * 
	 * @return the setting
	 */
	public int getQueryPoints() {
		return queryPoints;
	}

	/**
	 * Sets the setting: the number of points at the end of the data that are checked for anomalies; 0 checks all.
	 * 
	 * @param queryPoints
	 *            the setting
	 * @return these parameters
	 */
	public RPCAParameters setQueryPoints(int queryPoints) {
		this.queryPoints = queryPoints;
		return this;
	}
}
