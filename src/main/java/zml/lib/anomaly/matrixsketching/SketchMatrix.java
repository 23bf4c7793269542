/*
 * Holds the state of one trained sketching model: settings, score statistics, scaling vectors, the
 * sketch matrices, the look-up window of recent data with its timestamps, and an attached
 * ConceptDriftTracker. Its only computation is gathering pending deletions. All setters are
 * protected, so only code in this package, such as ModelImport, can fill it, and most of them
 * return this for chaining. Getters hand out the stored arrays and list themselves rather than
 * copies. A caller that changes them therefore changes the model, as the seasonality query path
 * does when it appends a timestamp.
 */
package zml.lib.anomaly.matrixsketching;

import java.util.ArrayList;

public class SketchMatrix {
				
	/**
	 * All three flags start false, so an unconfigured model does no deep explanation, no
	 * normalizing and no seasonal handling.
	 */
	private boolean deepExplain = false, normalize = false, seasonalModel = false;
	private int ell = 0, noOfFeatures = 0, reducedDimension = 0;
	private double currentThreshold = 0.0, currentCustomThreshold = 0.0, currentSize = 0.0, currentMean = 0.0, currentVariance = 0.0;
	private long interval = 0l, lastTimeStamp = 0l;
	private double[] scalingRanges = null, minRanges = null; // scalingRanges max - min of each dimension, minRanges minimum of each dimension
	private double[][] sketchUpdateMatrix = null, randomizedSketchUpdateMatrix = null, uReducedDimension = null, lookUp = null;
	private ArrayList<Long> timeStamps = null; // list of all timeStamps of all the datapoints trained yet 
	/**
	 * Algorithm used when none is restored.
	 */
	private MatrixSketchingType sketchingAlgorithm = MatrixSketchingType.SKETCH_UPDATE;
	/**
	 * Stays null until setConceptDriftTracker is called, as ModelImport.getModel does.
	 */
	private ConceptDriftTracker conceptDriftTracker = null;
	private String[] attributeOrder = null;
	private int[] pendingDeletions = null;
	
	/**
	 * Protected so that instances come only from this package, for example through ModelImport.
	 */
	protected SketchMatrix() {}

	public boolean isDeepExplain() {
		return deepExplain;
	}

	protected SketchMatrix setDeepExplain(boolean deepExplain) {
		this.deepExplain = deepExplain;
		return this;
	}

	public int getEll() {
		return ell;
	}

	protected SketchMatrix setEll(int ell) {
		this.ell = ell;
		return this;
	}

	public int getNoOfFeatures() {
		return noOfFeatures;
	}

	protected SketchMatrix setNoOfFeatures(int noOfFeatures) {
		this.noOfFeatures = noOfFeatures;
		return this;
	}

	public int getReducedDimension() {
		return reducedDimension;
	}

	/**
	 * Returns void, unlike the other setters, so it cannot be chained.
	 */
	protected void setReducedDimension(int reducedDimension) {
		this.reducedDimension = reducedDimension;
	}

	public double getCurrentThreshold() {
		return currentThreshold;
	}

	protected SketchMatrix setCurrentThreshold(double currentThreshold) {
		this.currentThreshold = currentThreshold;
		return this;
	}
	
	public double getCurrentCustomThreshold() {
		return currentCustomThreshold;
	}

	protected SketchMatrix setCurrentCustomThreshold(double currentCustomThreshold) {
		this.currentCustomThreshold = currentCustomThreshold;
		return this;
	}

	public double getCurrentSize() {
		return currentSize;
	}

	protected SketchMatrix setCurrentSize(double currentSize) {
		this.currentSize = currentSize;
		return this;
	}

	public double getCurrentMean() {
		return currentMean;
	}

	protected SketchMatrix setCurrentMean(double currentMean) {
		this.currentMean = currentMean;
		return this;
	}

	public double getCurrentVariance() {
		return currentVariance;
	}

	protected SketchMatrix setCurrentVariance(double currentVariance) {
		this.currentVariance = currentVariance;
		return this;
	}

	public double[] getScalingRanges() {
		return scalingRanges;
	}

	protected SketchMatrix setScalingRanges(double[] scalingRanges) {
		this.scalingRanges = scalingRanges;
		return this;
	}

	public double[] getMinRanges() {
		return minRanges;
	}

	protected SketchMatrix setMinRanges(double[] minRanges) {
		this.minRanges = minRanges;
		return this;
	}

	public String[] getAttributeOrder() {
		return attributeOrder;
	}

	protected SketchMatrix setAttributeOrder(String[] attributeOrder) {
		this.attributeOrder = attributeOrder;
		return this;
	}

	public int[] getPendingDeletions() {
		return pendingDeletions;
	}

	protected SketchMatrix setPendingDeletions(int[] pendingDeletions) {
		this.pendingDeletions = pendingDeletions;
		return this;
	}
	
	/**
	 * Appends the given indices after those already pending, keeping both order and duplicates:
	 * pending [3, 5] plus [5, 8] becomes [3, 5, 5, 8]. A null argument leaves the store unchanged,
	 * while an empty one still replaces the array with a new array of the same content.
	 */
	protected SketchMatrix updatePendingDeletions(int[] pendingDeletions) {
		// nothing to append
		if (pendingDeletions == null) {
			return this;
		}
		try {
			// A null store is treated as empty, so the copy below always has a source array.
			if (this.pendingDeletions == null) {
				this.pendingDeletions = new int[0];
			}
			int[] combined = new int[this.pendingDeletions.length + pendingDeletions.length];
			System.arraycopy(this.pendingDeletions, 0, combined, 0, this.pendingDeletions.length);
			System.arraycopy(pendingDeletions, 0, combined, this.pendingDeletions.length, pendingDeletions.length);
			this.pendingDeletions = combined;
		}
		catch(NullPointerException nPE) {
			this.pendingDeletions = new int[0];
			this.updatePendingDeletions(pendingDeletions);
		}
		return this;
	}
	
	/**
	 * True only when a store exists and holds at least one index; an empty array counts as nothing
	 * pending.
	 */
	protected boolean anyPendingDeletions() {
		return this.pendingDeletions != null && this.pendingDeletions.length != 0;
	}

	/**
	 * Unlike the other matrix getters, this one is protected, so the sketch itself can be read
	 * only within the package.
	 */
	protected double[][] getSketchUpdateMatrix() {
		return sketchUpdateMatrix;
	}

	protected SketchMatrix setSketchUpdateMatrix(double[][] sketchUpdateMatrix) {
		this.sketchUpdateMatrix = sketchUpdateMatrix;
		return this;
	}

	public double[][] getRandomizedSketchUpdateMatrix() {
		return randomizedSketchUpdateMatrix;
	}

	protected SketchMatrix setRandomizedSketchUpdateMatrix(double[][] randomizedSketchUpdateMatrix) {
		this.randomizedSketchUpdateMatrix = randomizedSketchUpdateMatrix;
		return this;
	}

	public double[][] getUReducedDimension() {
		return uReducedDimension;
	}

	protected SketchMatrix setUReducedDimension(double[][] uReducedDimension) {
		this.uReducedDimension = uReducedDimension;
		return this;
	}

	public double[][] getLookUp() {
		return lookUp;
	}

	protected SketchMatrix setLookUp(double[][] lookUp) {
		this.lookUp = lookUp;
		return this;
	}

	public MatrixSketchingType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}

	protected SketchMatrix setSketchingAlgorithm(MatrixSketchingType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
		return this;
	}

	public ConceptDriftTracker getConceptDriftTracker() {
		return conceptDriftTracker;
	}

	protected SketchMatrix setConceptDriftTracker(ConceptDriftTracker conceptDriftTracker) {
		this.conceptDriftTracker = conceptDriftTracker;
		return this;
	}

	public boolean normalize() {
		return normalize;
	}

	protected SketchMatrix setNormalize(boolean normalize) {
		this.normalize = normalize;
		return this;
	}
	
	public long getInterval() {
		return interval;
	}

	protected SketchMatrix setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	protected SketchMatrix setLastTimeStamp(long lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
		return this;
	}
	
	/**
	 * Returns the live list. Appending to it, as the query deseasonalizer does, changes this
	 * model's timestamp history.
	 */
	public ArrayList<Long> getTimeStamps() {
		return timeStamps;
	}

	protected SketchMatrix setTimeStamps(ArrayList<Long> timeStamps) {
		this.timeStamps = timeStamps;
		return this;
	}
	
	public boolean isSeasonalModel()
	{
		return this.seasonalModel;
	}
	
	protected SketchMatrix setSeasonalModel(boolean seasonalModel)
	{
		this.seasonalModel = seasonalModel;
		return this;
	}
	
}
