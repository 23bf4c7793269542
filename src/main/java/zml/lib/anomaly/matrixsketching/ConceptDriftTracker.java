package zml.lib.anomaly.matrixsketching;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps a sliding window of per-sample anomaly flags. currentCount must equal the number of true
 * flags in anomalyChronology.
 */
public class ConceptDriftTracker {
	
	//max anomalies observed as per domain in a day window
		//defaults to 5 minute interval data. Adjusts standard deviation when new concept drift is identified.
		private int cdIdentificationWindow = MatrixSketchingParameters.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT;
		//Represents the number of points that have been tagged as anomalies
		private int currentCount=0;
		//75% of the window size by default.
		private double conceptDriftTolerance = 0.75;
		
		private LinkedList<Boolean> anomalyChronology=null;
		
		
		/**
		 * Leaves anomalyChronology null, so setAnomalyChronology must be called before update or
		 * updateCDIdentificationWindow.
		 */
		protected ConceptDriftTracker() {}
		
		
		/**
		 * 
		 * @param cdIdentificationWindow Max anomalies observed as per domain in a day window.Defaults to 5 minute interval data.
		 * Adjusts standard deviation when new concept drift is identified.
		 * @param conceptDriftTolerance default is 75% of the window size.
		 */
		protected ConceptDriftTracker(int cdIdentificationWindow,
				double conceptDriftTolerance) {
			this.cdIdentificationWindow = cdIdentificationWindow;
			this.conceptDriftTolerance = conceptDriftTolerance;
			anomalyChronology=new LinkedList<>();
		}
		
		/**
		 * Determines if a concept drift has been identified on the basis of concept drift tolerance and concept drift tracking window.
		 * @return true if the anomalies encountered is beyond concept drift tolerance in the concept drift tracking window
		 * else false.
		 */
		
		public boolean isDriftIdentified()
		{
			// With the defaults, 0.75 * 288 = 216, so drift needs at least 217 flagged samples in
			// the window.
			return currentCount>(conceptDriftTolerance*cdIdentificationWindow);
		}
		
		/**
		 * Appends one flag per sample index 0..sampleSize-1. A null anomalyIndices marks every
		 * sample normal, and indices outside that range are ignored.
		 */
		protected void update(List<Integer> anomalyIndices,int sampleSize) {
			
			for(int eachSample=0;eachSample<sampleSize;eachSample++) {
				if(anomalyIndices!=null && anomalyIndices.contains(eachSample)) {
					anomalyChronology.add(true);
					currentCount++;
				}
				else
					anomalyChronology.add(false);
			}
			
			// Drops the oldest flags once the window overflows, decrementing the count for each
			// dropped anomaly.
			while(anomalyChronology.size()>cdIdentificationWindow && !anomalyChronology.isEmpty())
			{
				if(anomalyChronology.removeFirst().booleanValue())
					currentCount--;
			}
		}
		
		/**
		 * Shrinking trims at once; growing keeps the history and waits for more samples.
		 */
		protected void updateCDIdentificationWindow(int window) {
			this.cdIdentificationWindow = window;
			while(anomalyChronology.size()>window) {
				if(anomalyChronology.removeFirst().booleanValue())
					currentCount--;
			}
		}
		
		protected void restartConceptDriftTracking()
		{
			this.currentCount = 0;
			anomalyChronology=new LinkedList<>();
		}
		
		protected int getCDIdentificationWindow() {
			return this.cdIdentificationWindow;
		}
		
		protected double getConceptDriftTolerance()
		{
			return this.conceptDriftTolerance;
		}
		
		/**
		 * Unlike updateCDIdentificationWindow, this does not trim the chronology.
		 */
		protected ConceptDriftTracker setCDIdentificationWindow(int window)
		{
			this.cdIdentificationWindow=window;
			return this;
		}
		
		protected ConceptDriftTracker setConceptDriftTolerance(double conceptDriftTolerance) {
			this.conceptDriftTolerance=conceptDriftTolerance;
			return this;
		}
		
		/**
		 * Must match the number of true flags in the chronology given to setAnomalyChronology.
		 */
		protected ConceptDriftTracker setCurrentCount(int count)
		{
			this.currentCount=count;
			return this;
		}
		
		protected ConceptDriftTracker setAnomalyChronology(LinkedList<Boolean> chronology) {
			this.anomalyChronology=chronology;
			return this;
		}
}
