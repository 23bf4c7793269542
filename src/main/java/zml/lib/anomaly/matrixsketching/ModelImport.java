/*
 * Rebuilds a trained sketching model from saved values through one chain of setters. Each setter
 * passes its value on unchanged to one of two objects made in the constructor. Sketch, scaling and
 * timing values go to a SketchMatrix, and drift-window values go to a ConceptDriftTracker.
 * getModel joins the two by attaching the tracker to the sketch and then returns the sketch, so it
 * belongs at the end of the chain. The setters before it may come in any order.
 */
package zml.lib.anomaly.matrixsketching;

import java.util.ArrayList;
import java.util.LinkedList;

public class ModelImport {
	
	/**
	 * Holds every restored value except the drift settings. getModel returns this same instance,
	 * so a setter called after getModel still changes the model already handed out.
	 */
	private SketchMatrix sketchMatrix;
	private ConceptDriftTracker conceptDriftTracker;
	
	/**
	 * Both targets exist from construction, so any setter may come first without a null check.
	 * Values that are never set keep the defaults of the object they belong to.
	 */
	public ModelImport() {
		sketchMatrix = new SketchMatrix();
		conceptDriftTracker = new ConceptDriftTracker();
	}
	
	/**
	 * Whether the imported model requires detailed instance level explanation
	 * 
	 * @param deepExplain <b>true</b> if user requires instance level anomaly detail explanation
	 * @return this builder
	 */
	public ModelImport setDeepExplain(boolean deepExplain) { 
		sketchMatrix.setDeepExplain(deepExplain);
		return this;
	}
	
	/**
	 * Benchmarked latent dimension to retain majority information of the data 
	 * @return this builder
	 */
	public ModelImport setEll(int ell) {
		sketchMatrix.setEll(ell);
		return this;
	}
	
	public ModelImport setNoOfFeatures(int noOfFeatures) {
		sketchMatrix.setNoOfFeatures(noOfFeatures);
		return this;
	}
	
	/**
	 * SketchMatrix.setReducedDimension returns nothing, so this method cannot pass its result on
	 * and returns this directly, like the other setters.
	 */
	public ModelImport setReducedDimension(int reducedDimension) {
		sketchMatrix.setReducedDimension(reducedDimension);
		return this;
	}
	
	public ModelImport setCurrentThreshold(double currentThreshold) {
		sketchMatrix.setCurrentThreshold(currentThreshold);
		return this;
	}
	
	public ModelImport setCurrentCustomThreshold(double currentCustomThreshold) {
		sketchMatrix.setCurrentCustomThreshold(currentCustomThreshold);
		return this;
	}
	
	public ModelImport setCurrentSize(double currentSize) {
		sketchMatrix.setCurrentSize(currentSize);
		return this;
	}
	
	public ModelImport setCurrentMean(double currentMean) {
		sketchMatrix.setCurrentMean(currentMean);
		return this;
	}
	
	public ModelImport setCurrentVariance(double currentVariance) {
		sketchMatrix.setCurrentVariance(currentVariance);
		return this;
	}

	public ModelImport setScalingRanges(double[] scalingRanges) {
		sketchMatrix.setScalingRanges(scalingRanges);
		return this;
	}
	
	public ModelImport setMinRanges(double[] minRanges) {
		sketchMatrix.setMinRanges(minRanges);
		return this;
	}
	
	public ModelImport setAttributeOrder(String[] attributeOrder) {
		sketchMatrix.setAttributeOrder(attributeOrder);
		return this;
	}
	
	public ModelImport setPendingDeletions(int[] pendingDeletions) {
		sketchMatrix.setPendingDeletions(pendingDeletions);
		return this;
	}
	
	public ModelImport setSketchUpdateMatrix(double[][] sketchUpdateMatrix) {
		sketchMatrix.setSketchUpdateMatrix(sketchUpdateMatrix);
		return this;
	}
	
	public ModelImport setRandomizedSketchUpdateMatrix(double[][] randomizedSketchUpdateMatrix) {
		sketchMatrix.setRandomizedSketchUpdateMatrix(randomizedSketchUpdateMatrix);
		return this;
	}
	
	public ModelImport setUReducedDimension(double[][] uReducedDimension) {
		sketchMatrix.setUReducedDimension(uReducedDimension);
		return this;
	}

	public ModelImport setLookUp(double[][] lookUp) {
		sketchMatrix.setLookUp(lookUp);
		return this;
	}

	public ModelImport setSketchingAlgorithm(MatrixSketchingType sketchingAlgorithm) {
		sketchMatrix.setSketchingAlgorithm(sketchingAlgorithm);
		return this;
	}

	public ModelImport setNormalize(boolean normalize) {
		sketchMatrix.setNormalize(normalize);
		return this;
	}
	
	public ModelImport setInterval(long interval) {
		sketchMatrix.setInterval(interval);
		return this;
	}
	
	public ModelImport setLastTimeStamp(long lastTimeStamp) {
		sketchMatrix.setLastTimeStamp(lastTimeStamp);
		return this;
	}
	
	public ModelImport setTimeStamps(ArrayList<Long> timeStamps) {
		sketchMatrix.setTimeStamps(timeStamps);
		return this;
	}
	
	public ModelImport setSeasonalModel(boolean seasonalModel) {
		sketchMatrix.setSeasonalModel(seasonalModel);
		return this;
	}
	
	/**
	 * From here on, values go to the drift tracker rather than the sketch. They reach the model
	 * only when getModel attaches the tracker.
	 */
	public ModelImport setCDIdentificationWindow(int cDIdentificationWindow) {
		conceptDriftTracker.setCDIdentificationWindow(cDIdentificationWindow);
		return this;
	}
	
	public ModelImport setCurrentCount(int currentCount) {
		conceptDriftTracker.setCurrentCount(currentCount);
		return this;
	}
	 
	public ModelImport setConceptDriftTolerance(double conceptDriftTolerance) {
		conceptDriftTracker.setConceptDriftTolerance(conceptDriftTolerance);
		return this;
	}
	
	public ModelImport setAnomalyChronology(LinkedList<Boolean> anomalyChronology) {
		conceptDriftTracker.setAnomalyChronology(anomalyChronology);
		return this;
	}
	
	/**
	 * setConceptDriftTracker returns the sketch itself, which is why its result is returned
	 * directly. Calling this twice attaches the same tracker to the same sketch again.
	 */
	public SketchMatrix getModel() {
		return sketchMatrix.setConceptDriftTracker(conceptDriftTracker);
	}
	
}
