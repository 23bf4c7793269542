/*
 * Holds the outcome of one BoxPlot.boxPlot call: the whisker ends Q0 and Q4, the quartiles Q1 to
 * Q3, the IQR, the whisker and notch margins, the notch bounds and the outlier values. Only the
 * constructor and the setters, all non-public, can change it. Each setter returns this so calls
 * can be chained, and the getters hand back the values as stored.
 */
package zml.lib.anomaly.boxplot;

/**
 * Utility class to handle Boxplot results.
 *
 */
public class BoxPlotResult {
	
	/**
	 * Q0 and Q4 are the whisker ends, the outermost data points inside the whisker limits, not
	 * necessarily the sample minimum and maximum.
	 */
	private double Q0=0,Q1=0,Q2=0,Q3=0,Q4=0,interQuartileRange=0;
	private double whiskerMarginTukeyStyle=0,notchMargin=0,lowerNotch=0,upperNotch=0;
	/**
	 * Lower outliers come first in ascending order, then upper ones in descending order; the array
	 * is empty when boxPlot finds none.
	 */
	private double[] outliers=null;
	
	protected BoxPlotResult(double Q0, double Q1, double Q2, double Q3, double Q4, double interQuartileRange,
			double whiskerMarginTukeyStyle, double notchMargin, double lowerNotch, double upperNotch, double[] outliers) {
		super();
		this.Q0 = Q0;
		this.Q1 = Q1;
		this.Q2 = Q2;
		this.Q3 = Q3;
		this.Q4 = Q4;
		this.interQuartileRange = interQuartileRange;
		this.whiskerMarginTukeyStyle = whiskerMarginTukeyStyle;
		this.notchMargin = notchMargin;
		this.lowerNotch = lowerNotch;
		this.upperNotch = upperNotch;
		this.outliers = outliers;
	}

	public double getQ0() {
		return Q0;
	}
	protected BoxPlotResult setQ0(double q0) {
		Q0 = q0;
		return this;
	}
	public double getQ1() {
		return Q1;
	}
	protected BoxPlotResult setQ1(double q1) {
		Q1 = q1;
		return this;
	}
	public double getQ2() {
		return Q2;
	}
	protected BoxPlotResult setQ2(double q2) {
		Q2 = q2;
		return this;
	}
	public double getQ3() {
		return Q3;
	}
	protected BoxPlotResult setQ3(double q3) {
		Q3 = q3;
		return this;
	}
	public double getQ4() {
		return Q4;
	}
	protected BoxPlotResult setQ4(double q4) {
		Q4 = q4;
		return this;
	}
	public double getInterQuartileRange() {
		return interQuartileRange;
	}
	protected BoxPlotResult setInterQuartileRange(double interQuartileRange) {
		this.interQuartileRange = interQuartileRange;
		return this;
	}
	public double getWhiskerMarginTukeyStyle() {
		return whiskerMarginTukeyStyle;
	}
	protected BoxPlotResult setWhiskerMarginTukeyStyle(double whiskerMarginTukeyStyle) {
		this.whiskerMarginTukeyStyle = whiskerMarginTukeyStyle;
		return this;
	}
	public double getNotchMargin() {
		return notchMargin;
	}
	protected BoxPlotResult setNotchMargin(double notchMargin) {
		this.notchMargin = notchMargin;
		return this;
	}
	public double getLowerNotch() {
		return lowerNotch;
	}
	protected BoxPlotResult setLowerNotch(double lowerNotch) {
		this.lowerNotch = lowerNotch;
		return this;
	}
	public double getUpperNotch() {
		return upperNotch;
	}
	protected BoxPlotResult setUpperNotch(double upperNotch) {
		this.upperNotch = upperNotch;
		return this;
	}
	/**
	 * Returns the stored array itself, so any change the caller makes shows up in this result.
	 */
	public double[] getOutliers() {
		return outliers;
	}
	protected BoxPlotResult setOutliers(double[] outliers) {
		this.outliers = outliers;
		return this;
	}

}
