/*
 * Carries the tuning options for the matrix sketching anomaly detector, along with shared public
 * constants. Each option has a default, a getter and a setter that returns this for chaining.
 * setCriterionValue and setConceptDriftTolerance are the only setters that validate their input.
 * setCriterionValue reads the current criterion, so setCriterion must be called with PERCENTAGE
 * before it.
 */
package zml.lib.anomaly.matrixsketching;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

public class MatrixSketchingParameters {
	
	//RPCA with ADAFT
	public static final boolean RPCA_DOADFT=false;
	public static final boolean RPCA_FORCEDIFF=false;
	public static final int MAX_FEATURE_SPACE=100;
	public static final int MIN_OBSERVATIONS=7;
	public static final int DEFAULT_REDUCED_DIMENSION = 3;
	public static final int MIN_LOOKUP_POINTS = 168;
	//one day points
	public static final int MIN_SEASON=24;
	public static final int DAY_CLEAN_WINDOW=48;
    public static final int REAL_MATRIX_UPPER_BOUND=4096;
	public static final int RETAIN=672;
	/**
	 * Twice RETAIN plus one: 672*2+1 = 1345.
	 */
	public static final int RETAIN_MERGED_LOOKUP=RETAIN*2+1;
	/**
	 * Default for cdIdentificationWindow below; ConceptDriftTracker keeps this many recent
	 * per-sample flags when counting anomalies.
	 */
	public static final int CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT=288;
	
	
	public static final int RPCA_RECENT_POINTS_DEFAULT=12;
	//min seasons to make rpca meaningfully work
	public static final int RPCA_LEAST_SEASON=7;
	
	private boolean deepExplain=false;
	private boolean retrain=false;
	/**
	 * Marks a request whose attributes differ from the registered ones;
	 * DynamicFeatureSpaceAdaptation rejects a call with no change in feature space (code 6021),
	 * and its message says this flag need not be set in that case.
	 */
	private boolean driftInFeatureSpace=false;
	
	private boolean restartConceptDriftTracking=false;
	
	/**
	 * preScale and updateOnQuery are the only option flags that default to true.
	 */
	private boolean preScale=true;
	
	private boolean isCount=false;
	
	//true only allowed if all variables are percentages.
	private boolean isPercentage=false;
	
	private boolean reportAsInteger=false;
	
	
	private boolean suppressNegatives=false;
	private boolean updateOnQuery=true;
	/**
	 * Only meaningful under the PERCENTAGE criterion; it stays 0 unless setCriterionValue accepts
	 * a value.
	 */
	private double criterionValue=0;
	//max anomalies observed as per domain in a day window
	//defaults to 5 minute interval data. Adjusts standard deviation when new concept drift is identified.
	private int cdIdentificationWindow=CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT;
	
	//75% of the window size by default.
	private double conceptDriftTolerance=0.75;
	/**
	 * Null until set; no seasonality is assumed by default.
	 */
	private SeasonalityHandler.Seasonality seasonality=null;
	
	private boolean isSeasonal=false;
	
	private long timestamp = 0;
	/**
	 * Defaults to RPCA_RECENT_POINTS_DEFAULT, which is 12.
	 */
	private int recentPoints = RPCA_RECENT_POINTS_DEFAULT;
	
	//try to keep it above the noise. Else too many false anomalies will be flagged.
	private double threshold=0;
	
	private double filterAnomaliesBelow = 0.2d; // errors<=0.2 are not anomalies
	
	private double filterUpperAnomaliesBelow = 0d;
	private double filterLowerAnomaliesBelow = 0d;
	
	/**
	 * SKETCH_UPDATE is the default of the two MatrixSketchingType values.
	 */
	private MatrixSketchingType sketchingAlgorithm=MatrixSketchingType.SKETCH_UPDATE;
	/**
	 * The default criterion is not PERCENTAGE, so setCriterionValue throws until
	 * setCriterion(PERCENTAGE) is called.
	 */
	private MatrixSketchingCriterion criterion=MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD;

	/**
	 * Starts as an empty array rather than null; the setter stores the given array reference as it
	 * is.
	 */
	private String attributeOrder[] = new String[0];
	
	
	public boolean isDeepExplain() {
		return deepExplain;
	}
	public MatrixSketchingParameters setDeepExplain(boolean deepExplain) {
		this.deepExplain = deepExplain;
		return this;
	}
	public boolean isRetrain() {
		return retrain;
	}
	public MatrixSketchingParameters setRetrain(boolean retrain) {
		this.retrain = retrain;
		return this;
	}
	
	public boolean isDriftInFeatureSpace() {
		return driftInFeatureSpace;
	}
	public MatrixSketchingParameters setDriftInFeatureSpace(boolean driftInFeatureSpace) {
		this.driftInFeatureSpace = driftInFeatureSpace;
		return this;
	}
	
	/**
	 * A getter without an is prefix; preScale, reportAsInteger and updateOnQuery follow the same
	 * pattern.
	 */
	public boolean restartConceptDriftTracking()
	{
		return this.restartConceptDriftTracking;
	}
	
	public MatrixSketchingParameters setRestartConceptDriftTracking(boolean val)
	{
		this.restartConceptDriftTracking=val;
		return this;
	}
	
	public boolean preScale() {
		return preScale;
	}


	public MatrixSketchingParameters setPreScale(boolean preScale) {
		this.preScale = preScale;
		return this;
	}


	/**
	 * Named setAsCount while the getter is isCount; setAsPercentage below follows the same naming.
	 */
	public MatrixSketchingParameters setAsCount(boolean isCount)
	{
		this.isCount=isCount;
		return this;
	}
	
	public boolean isCount() {
		return isCount;
	}
	
	public MatrixSketchingParameters setAsPercentage(boolean isPercentage)
	{
		this.isPercentage=isPercentage;
		return this;
	}
	
	public boolean isPercentage() {
		return isPercentage;
	}
	
	public MatrixSketchingParameters setReportAsInteger(boolean reportAsInteger)
	{
		this.reportAsInteger=reportAsInteger;
		return this;
	}
	
	public boolean reportAsInteger()
	{
		return this.reportAsInteger;
	}
	
	public MatrixSketchingParameters setSuppressNegatives(boolean suppressNegatives)
	{
		this.suppressNegatives=suppressNegatives;
		return this;
	}
	public boolean isSuppressNegatives() {
		return suppressNegatives;
	}
	
	public MatrixSketchingParameters setUpdateOnQuery(boolean updateOnQuery) {
		this.updateOnQuery=updateOnQuery;
		return this;
	}
	
	public boolean updateOnQuery() {
		return this.updateOnQuery;
	}
	
	public int getCDIdentificationWindow() {
		return cdIdentificationWindow;
	}
	public MatrixSketchingParameters setCDIdentificationWindow(int cdIdentificationWindow) throws ZMLException {
		this.cdIdentificationWindow = cdIdentificationWindow;
		return this;
	}
	public double getCriterionValue() {
		return criterionValue;
	}
	/**
	 * Throws 6027 unless the criterion is already PERCENTAGE, then 6028 unless the value lies in
	 * [0,1] inclusive, so both 0 and 1 are accepted; the field stays unchanged on either failure.
	 */
	public MatrixSketchingParameters setCriterionValue(double criterionValue) throws ParameterException {
		if(!getCriterion().equals(MatrixSketchingCriterion.PERCENTAGE))
		{
			throw new ParameterException(6027,
					String.format("criterionValue is allow when criterion is set as %s !",MatrixSketchingCriterion.PERCENTAGE.name()));
		}
		if(criterionValue<0 || criterionValue>1)
			throw new ParameterException(6028,"criterionValue must be in the range [0,1] !");
		this.criterionValue = criterionValue;
		return this;
	}
	public double getConceptDriftTolerance() {
		return conceptDriftTolerance;
	}
	/**
	 * Accepts only values in (0,1]: 0 or below throws 6029, above 1 throws 6030, and exactly 1
	 * passes.
	 */
	public MatrixSketchingParameters setConceptDriftTolerance(double conceptDriftTolerance) throws ParameterException {
		if(conceptDriftTolerance<=0)
			throw new ParameterException(6029, "conceptDriftTolerance cannot be less than or equal to zero !");
		if(conceptDriftTolerance>1)
			throw new ParameterException(6030, "conceptDriftTolerance cannot be greater than 1 !" );
		this.conceptDriftTolerance = conceptDriftTolerance;
		return this;
	}
	public MatrixSketchingType getSketchingAlgorithm() {
		return sketchingAlgorithm;
	}
	public MatrixSketchingParameters setSketchingAlgorithm(MatrixSketchingType sketchingAlgorithm) {
		this.sketchingAlgorithm = sketchingAlgorithm;
		return this;
	}
	public MatrixSketchingCriterion getCriterion() {
		return criterion;
	}
	public MatrixSketchingParameters setCriterion(MatrixSketchingCriterion criterion) {
		this.criterion = criterion;
		return this;
	}
	public String[] getAttributeOrder() {
		return attributeOrder;
	}
	public MatrixSketchingParameters setAttributeOrder(String[] attributeOrder) {
		this.attributeOrder = attributeOrder;
		return this;
	}
	public SeasonalityHandler.Seasonality getSeasonality() {
		return seasonality;
	}
	public MatrixSketchingParameters setSeasonality(final SeasonalityHandler.Seasonality seasonality) {
		this.seasonality = seasonality;
		return this;
	}
	public boolean isSeasonal() {
		return isSeasonal;
	}
	public MatrixSketchingParameters setSeasonal(boolean isSeasonal) {
		this.isSeasonal = isSeasonal;
		return this;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public MatrixSketchingParameters setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	public int getRecentPoints() {
		return recentPoints;
	}
	public MatrixSketchingParameters setRecentPoints(int recentPoints) {
		this.recentPoints = recentPoints;
		return this;
	}
	public double getThreshold() {
		return threshold;
	}
	public MatrixSketchingParameters setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}
	public double getFilterAnomaliesBelow() {
		return filterAnomaliesBelow;
	}
	public MatrixSketchingParameters setFilterAnomaliesBelow(double filterAnomaliesBelow) {
		this.filterAnomaliesBelow = filterAnomaliesBelow;
		return this;
	}
	public double getFilterUpperAnomaliesBelow() {
		return this.filterUpperAnomaliesBelow;
	}
	
	public MatrixSketchingParameters setFilterUpperAnomaliesBelow(double value)
	{
		this.filterUpperAnomaliesBelow=value;
		return this;
	}
	public double getFilterLowerAnomaliesBelow() {
		return this.filterLowerAnomaliesBelow;
	}
	public MatrixSketchingParameters setFilterLowerAnomaliesBelow(double value)
	{
		this.filterLowerAnomaliesBelow=value;
		return this;
	}
	
}
