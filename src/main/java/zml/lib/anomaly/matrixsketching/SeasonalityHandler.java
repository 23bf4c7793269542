/*
 * Turns multivariate time series into STL remainders, so seasonal and trend parts are removed
 * before sketching. removeSeasonalityInData handles a training batch of comma-separated lines
 * whose first field is an integer timestamp. removeSeasonalityInQueryJSONMatrix handles a new
 * query by appending it to a trained SketchMatrix's look-up window and decomposing each joined
 * series. Both methods overwrite the shared fields timeStamps, interval and seasonalityStrength
 * and keep the raw input, so the getters reflect whichever method ran last. The query path also
 * records a suggested frequency for each attribute and groups attribute names under the most
 * shared of those frequencies.
 */
package zml.lib.anomaly.matrixsketching;

import com.github.brandtg.stl.StlDecomposition;
import com.github.brandtg.stl.StlResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.stl.STLDecomposition;
import zml.lib.timeseries.spectralanalysis.FrequencyDomainOperations;
import zml.lib.timeseries.trendline.TrendHandler;
import zml.lib.utils.common.MatrixUtils;
import zml.lib.utils.common.Utils;
import zml.lib.utils.timeseries.RefineTimeSeries;

/**
 * <b>SeasonalityHandler</b> is to deseasonalize the raw streams (random variables) in multivariate and return residual time
 * series. The seasonality strength gives the measure of seasonality in the data points. Also saves the metadata of the datapoints 
 * such as rawData, timestamps and the raw query data matrix 
 *
 */
public class SeasonalityHandler {
	/**
	 * Passed to getFundamentalFrequency as its minimum whenever an attribute is found to be
	 * seasonal.
	 */
	private static final int MIN_FREQUENCY_TO_BE_DETECTED = 3;
	/**
	 * Number of distinct suggested frequencies kept in frequencyProfile, ranked by how many
	 * attributes share each one.
	 */
	private static final int TOP_N_MOST_RECURRENT_FREQUENCY = 3;
		
	public enum Seasonality {
	    HOURLY,
	    DAILY,
	    WEEKLY,
	    MONTHLY
	};
	
	/**
	 * STL periods in samples, assuming one sample every 15 minutes: 4 per hour, 4*24 = 96 per day,
	 * 96*7 = 672 per week and 96*30 = 2880 per month. The period is read from this map by the
	 * seasonality parameter alone; the measured interval does not change it.
	 */
	protected static final HashMap<Seasonality, Integer> SEASONALITY_MAP = new HashMap<Seasonality, Integer>() //15 mins interval mapping wrt stl periodicity
	{
		private static final long serialVersionUID = 1L;
		{
			put(Seasonality.HOURLY, 4); // Hourly 
			put(Seasonality.DAILY, 96); // Daily
			put(Seasonality.WEEKLY, 672); // Weekly
			put(Seasonality.MONTHLY, 2880); // Monthly
		}
	};
	
	/**
	 * Laid out as observations by features, which is the transpose of the residual matrix returned
	 * when transpose is false.
	 */
	private double[][] rawData = null; // raw training data
	private RealMatrix rawQueryDataMatrix = null; // raw query data before seasonality removal
	private ArrayList<Long> timeStamps = null;
	private Map<Integer, List<String>> frequencyProfile = null;
	/**
	 * Mean of the per-attribute STL seasonality strengths from the latest call.
	 */
	private double seasonalityStrength = 0f;
	private long interval = 0l;
	private long lastTimeStamp = 0l;
	
	/**
	 * To deseasonalize the input data in multivariate case 
	 * @param trainingList : 2D list of data points, with each point having value for all the attributes
	 * @param parameters : Object holding all parameters required for normal training
	 * @param transpose : whether to return the transposed matrix
	 * @return double[][] : Dimensions are m*n, where m are attributes and n are observations in time window (n*m when transposed)
	 * @throws ZMLException
	 */
	protected double[][] removeSeasonalityInData(List<String> trainingList, MatrixSketchingParameters parameters, boolean transpose) throws ZMLException {
		
		long currentInterval = 0l; // to find difference between two consecutive timestamps
		String[] eachDataPoint = null; // to hold each data point
		ArrayList<Long> timestamps = new ArrayList<Long>();
		ArrayList<ArrayList<Double>> series = new ArrayList<ArrayList<Double>>();
		HashMap<Long, Integer> intervalFrequencies = new HashMap<Long, Integer>();
		// The feature count comes from the first line only, as its field count minus the timestamp
		// column, so "1000,2.5,3.1" gives 2. An empty list fails here on get(0).
		String[] eachLine = trainingList.get(0).split(",");
		int featureDimension = eachLine.length - 1;
		int totalObservation = trainingList.size();
		for (int eachColumn = 0 ; eachColumn < featureDimension ; eachColumn++) {
			series.add(new ArrayList<Double>());
		}
		
		for(int eachInstant = 0; eachInstant < totalObservation; eachInstant++) {
			eachDataPoint = trainingList.get(eachInstant).split(",");
			// Any parse failure becomes INPUT_DATA_INVALID, whether the field is a decimal such as
			// "1000.5" or text. The first field must be a whole number.
			try { //check if timestamp is of type long/integer -> Yes (Pass), No -> may be string or decimal (Fail)
				timestamps.add(Long.parseLong(eachDataPoint[0]));
			}catch(Exception e) {
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "TimeStamps can't be of decimal values !");
			}
			// Counts each gap between consecutive timestamps, so gaps of 60, 60 and 120 give
			// {60=2, 120=1}.
			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant-1);
				if(intervalFrequencies.containsKey(currentInterval)) {
					intervalFrequencies.put(currentInterval, intervalFrequencies.get(currentInterval)+1);
				}
				else {
					intervalFrequencies.put(currentInterval, 1);
				}
			}
			// A line whose field count differs from the first line contributes null to every
			// feature, not just to the short columns. String.split drops trailing empty fields, so
			// "1060,4.0," has two fields and is treated this way. A single field rejected by
			// Utils.hasValue gives null only for its own column.
			for (int eachColumn = 1 ; eachColumn <= featureDimension ; eachColumn++) {
				if ((eachDataPoint.length == (featureDimension+1)) && (Utils.hasValue(eachDataPoint[eachColumn]))) {
					series.get(eachColumn-1).add(Double.parseDouble(eachDataPoint[eachColumn]));
				}
				else{ // missing value
					series.get(eachColumn-1).add(null);
				}
			}
		}
		timeStamps = timestamps;
		// Zero gaps come from repeated timestamps. They are dropped so they cannot be chosen as
		// the sampling interval.
		intervalFrequencies.remove(0l);
		interval = RefineTimeSeries.selectMostRecurrentLeastInterval(intervalFrequencies);
		lastTimeStamp = timestamps.get(totalObservation-1);
		// Residuals are stored one row per feature, while rawData holds one row per observation.
		double[][] completeTrainingData = new double[featureDimension][totalObservation];
		rawData = new double[totalObservation][featureDimension];
		int seriesCount = 0;// seriesCount counts number of streams or number of rows in set matrix
		
		// Reset so that the sum below starts fresh on each call.
		seasonalityStrength = 0;
		for(ArrayList<Double> eachSeries: series) {
			// The timestamp list is copied for each series, so every RefineTimeSeries gets its own
			// list.
			RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(new ArrayList<Long>(timeStamps), eachSeries, interval, false);
			int frequency = SEASONALITY_MAP.get(parameters.getSeasonality());
			// The refined series must be longer than two periods. With DAILY (96), at least 193
			// values are needed; otherwise INPUT_DATA_INSUFFICIENT aborts the whole batch.
			if (refinedTimeSeries.getSeries().length <= 2*frequency) {
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Number of datapoints must be atleast 2 * periodicity !");
			}
			StlDecomposition stl = new StlDecomposition(frequency);
			StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries());
			seasonalityStrength += STLDecomposition.ComputeSeasonalityStrength(stlComponents);
			double[] residualComponent = stlComponents.getRemainder();
			for(int eachValue = 0; eachValue < totalObservation; eachValue++) {
				completeTrainingData[seriesCount][eachValue] = residualComponent[eachValue];
				rawData[eachValue][seriesCount] = eachSeries.get(eachValue);
			}
			seriesCount++;
		}
		// Averages over the number of features, so strengths of 0.8 and 0.4 give 0.6.
		seasonalityStrength /= seriesCount;
		// Transposing gives observations by features, the same layout as rawData.
		return transpose ? MatrixUtils.transpose(completeTrainingData) : completeTrainingData;
	}
	
	/**
	 * 
	 * @param transposedQueryData : Row = Streams, Column = Observations in a window
	 * @param parameters : Parameters for training the model
	 * @param sketch : This is train model object
	 * @return transposedData : processed version of input data after seasonality removal
	 * @throws ZMLException
	 */
	protected RealMatrix removeSeasonalityInQueryJSONMatrix(RealMatrix transposedQueryData, MatrixSketchingParameters parameters, SketchMatrix sketch) throws ZMLException {
					
		// The copy keeps the input as it arrived, because transposedQueryData itself is
		// overwritten below and returned.
		rawQueryDataMatrix = transposedQueryData.copy();
		RealMatrix lookUp = org.apache.commons.math3.linear.MatrixUtils.createRealMatrix(sketch.getLookUp());
		// This is the model's own list, not a copy, so the add below also grows the timestamps
		// held by the sketch.
		ArrayList<Long> timeStamp = sketch.getTimeStamps();
		long lastTimeStamp = sketch.getLastTimeStamp();
		long currentTimeStamp = parameters.getTimestamp();
		// Equal timestamps pass; only a query older than the model's last timestamp is rejected.
		if (lastTimeStamp > currentTimeStamp) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Timestamps are not in chronological order !");
		}
		int rowDim = lookUp.getRowDimension(), colDim = lookUp.getColumnDimension();
		// Rows are attributes in both matrices, so the query must have exactly as many rows as the
		// look-up window.
		if(rowDim != transposedQueryData.getRowDimension()) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in feature space !");
		}
		timeStamp.add(parameters.getTimestamp());
		timeStamps = timeStamp;
		
		// Each attribute row becomes the look-up history followed by the query columns. For
		// example, 200 history columns plus 1 query column give 201 values to decompose.
		RealMatrix dataForSeasonalityHandling = org.apache.commons.math3.linear.MatrixUtils.createRealMatrix(rowDim, colDim + transposedQueryData.getColumnDimension());
		dataForSeasonalityHandling.setSubMatrix(lookUp.getData(), 0, 0);
		dataForSeasonalityHandling.setSubMatrix(transposedQueryData.getData(), 0, colDim);
		// Unlike training, the interval is recomputed from the whole timestamp list, including the
		// timestamp just appended.
		interval = RefineTimeSeries.mostRecurrentLeastInterval(timeStamp);
		Map<String, Integer> suggestedSeasonality = new HashMap<>();
		
		seasonalityStrength = 0;
		for(int eachAttribute = 0; eachAttribute < rowDim ; eachAttribute++) {
			double[] eachVariable = dataForSeasonalityHandling.getRow(eachAttribute);
			ArrayList<Double> eachSeries = Arrays.stream(eachVariable).mapToObj(Double::valueOf).collect(Collectors.toCollection(ArrayList::new));
			// The last N timestamps, where N is the length of the joined row, are paired with the
			// history and query values. The list must therefore hold at least N entries.
			ArrayList<Long> batchTimeStamps = new ArrayList<>(timeStamp.subList(timeStamp.size()-eachSeries.size(), timeStamp.size()));
			RefineTimeSeries refinedTimeSeries = new RefineTimeSeries(batchTimeStamps, eachSeries, interval, false);
			
			TrendHandler trendHandler = new TrendHandler(refinedTimeSeries);
			
			boolean hasTrend = trendHandler.isTrendDetected();
			// A detected trend is removed before the frequency analysis, so the trend does not
			// mask the periodic part. The STL step below still uses the refined series without
			// detrending.
			FrequencyDomainOperations fDomain = hasTrend ? new FrequencyDomainOperations(trendHandler.detrend(refinedTimeSeries.getSeries()), false) : new FrequencyDomainOperations(refinedTimeSeries.getSeries(), false);
			// Keyed by the attribute's name when an attribute order is stored, otherwise by its
			// index as text. Non-seasonal attributes get -1, and a repeated name keeps only the
			// last attribute's value.
			suggestedSeasonality.put(sketch.getAttributeOrder() != null ? sketch.getAttributeOrder()[eachAttribute] : String.valueOf(eachAttribute), fDomain.isSeasonal() ? fDomain.getFundamentalFrequency(MIN_FREQUENCY_TO_BE_DETECTED) : -1); // select suggested seasonality 
			// Same length rule as in training: the series must be longer than twice the period
			// from SEASONALITY_MAP.
			int frequency = SEASONALITY_MAP.get(parameters.getSeasonality());
			if (refinedTimeSeries.getSeries().length <= 2*frequency) {
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Number of datapoints must be atleast 2 * periodicity !");
			}
			StlDecomposition stl = new StlDecomposition(frequency);
			StlResult stlComponents = stl.decompose(refinedTimeSeries.getDummyTime(), refinedTimeSeries.getSeries());
			seasonalityStrength += STLDecomposition.ComputeSeasonalityStrength(stlComponents);
			double[] residualComponent = stlComponents.getRemainder();
			// Only the last query column receives the STL remainder of the final value; any
			// earlier query columns keep their input values.
			transposedQueryData.setEntry(eachAttribute, transposedQueryData.getColumnDimension()-1, residualComponent[residualComponent.length-1]); 			
		}
		
		// Counts how many attributes share each suggested frequency, with -1 included as a
		// frequency.
		Map<Integer, Long> frequencyCounts = suggestedSeasonality.values().stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
		// Keeps the three most shared frequencies, so counts {24=3, 96=2, -1=2, 12=1} keep 24, 96
		// and -1. The sort is on counts only, so ties at the cutoff follow the map's iteration
		// order.
		Set<Integer> topFrequencies = frequencyCounts.entrySet().stream()
				.sorted(Map.Entry.<Integer, Long>comparingByValue().reversed()).limit(TOP_N_MOST_RECURRENT_FREQUENCY)
				.map(Map.Entry::getKey).collect(Collectors.toSet());
		// Maps each kept frequency to the names of the attributes that suggested it.
		frequencyProfile = suggestedSeasonality.entrySet().stream().filter(entry -> topFrequencies.contains(entry.getValue()))
				.collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));
		seasonalityStrength /= rowDim;
		// Moves the field forward to the query's timestamp; the local of the same name only held
		// the sketch's older value.
		this.lastTimeStamp = currentTimeStamp;
		return transposedQueryData;
	}

	public double[][] getRawData() {
		return rawData;
	}

	public void setRawData(double[][] rawtrainingData) {
		this.rawData = rawtrainingData;
	}
	
	public ArrayList<Long> getTimeStamps() {
		return timeStamps;
	}

	public void setTimeStamps(ArrayList<Long> timeStamp) {
		this.timeStamps = timeStamp;
	}
	
	public RealMatrix getRawQueryDataMatrix() {
		return rawQueryDataMatrix;
	}

	public void setRawQueryDataMatrix(RealMatrix rawQueryDataMatrix) {
		this.rawQueryDataMatrix = rawQueryDataMatrix;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	public void setLastTimeStamp(long lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
	}

	public double getSeasonalityStrength() {
		return seasonalityStrength;
	}

	public void setSeasonalityStrength(double seasonalityStrength) {
		this.seasonalityStrength = seasonalityStrength;
	}

	public Map<Integer, List<String>> getFrequencyProfile() {
		return frequencyProfile;
	}

	public void setFrequencyProfile(Map<Integer, List<String>> frequencyProfile) {
		this.frequencyProfile = frequencyProfile;
	}

}
