/*
 * Holds the statistics of one adjusted box plot run: the medcouple, the quartiles, the
 * interquartile range, the fences, the notch bounds and the outliers. AdjustedBoxPlot builds it
 * through the full constructor after computing every value, and callers read it back through the
 * getters. Every field can also be overwritten through a setter, and the setters do not check any
 * field against another.
 */
package zml.lib.anomaly.adjustedboxplot;

public class ABPResult
{
	/**
	 * Its sign selects the fence formula; for example, 0.2 scales the lower whisker by exp(-0.8),
	 * about 0.449, and the upper by exp(0.6), about 1.822.
	 */
	private double medcouple;
	private double q1;
	private double q2;
	private double q3;
	private double lowerFence;
	private double upperFence;
	private double interQuartileRange;
	/**
	 * Equals coefficient * IQR / sqrt(n); for example, 1.58 * 4 / 4 = 1.58 for 16 samples.
	 */
	private double notchMargin;
	private double lowerNotch;
	private double upperNotch;
	/**
	 * Values on or outside the fences, in ascending order because the samples are sorted before
	 * the scan.
	 */
	private double[] outliers;

	/**
	 * Leaves outliers null, so getOutliers can return null for an instance built this way.
	 */
	protected ABPResult()
	{
		this.medcouple = 0.0d;
		this.q1 = 0.0d;
		this.q2 = 0.0d;
		this.q3 = 0.0d;
		this.lowerFence = 0.0d;
		this.upperFence = 0.0d;
		this.interQuartileRange = 0.0d;
		this.notchMargin = 0.0d;
		this.lowerNotch = 0.0d;
		this.upperNotch = 0.0d;
		this.outliers = null;
	}

	/**
	 * The outliers array reference is stored as given, so later changes to that array show through
	 * getOutliers.
	 */
	protected ABPResult(double medcouple, double q1, double q2, double q3,
	                    double lowerFence, double upperFence,
	                    double interQuartileRange, double notchMargin,
	                    double lowerNotch, double upperNotch, double[] outliers)
	{
		this.medcouple = medcouple;
		this.q1 = q1;
		this.q2 = q2;
		this.q3 = q3;
		this.lowerFence = lowerFence;
		this.upperFence = upperFence;
		this.interQuartileRange = interQuartileRange;
		this.notchMargin = notchMargin;
		this.lowerNotch = lowerNotch;
		this.upperNotch = upperNotch;
		this.outliers = outliers;
	}

	public double getMedcouple() {
		return medcouple;
	}

	public void setMedcouple(double medcouple) {
		this.medcouple = medcouple;
	}

	public double getQ1() {
		return q1;
	}

	public void setQ1(double q1) {
		this.q1 = q1;
	}

	public double getQ2() {
		return q2;
	}

	public void setQ2(double q2) {
		this.q2 = q2;
	}

	public double getQ3() {
		return q3;
	}

	public void setQ3(double q3) {
		this.q3 = q3;
	}

	public double getLowerFence() {
		return lowerFence;
	}

	public void setLowerFence(double lowerFence) {
		this.lowerFence = lowerFence;
	}

	public double getUpperFence() {
		return upperFence;
	}

	public void setUpperFence(double upperFence) {
		this.upperFence = upperFence;
	}

	public double getInterQuartileRange() {
		return interQuartileRange;
	}

	public void setInterQuartileRange(double interQuartileRange) {
		this.interQuartileRange = interQuartileRange;
	}

	public double getNotchMargin() {
		return notchMargin;
	}

	public void setNotchMargin(double notchMargin) {
		this.notchMargin = notchMargin;
	}

	public double getLowerNotch() {
		return lowerNotch;
	}

	public void setLowerNotch(double lowerNotch) {
		this.lowerNotch = lowerNotch;
	}

	public double getUpperNotch() {
		return upperNotch;
	}

	public void setUpperNotch(double upperNotch) {
		this.upperNotch = upperNotch;
	}

	public double[] getOutliers() {
		return outliers;
	}

	public void setOutliers(double[] outliers) {
		this.outliers = outliers;
	}
}
