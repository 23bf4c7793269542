package zml.lib.anomaly.rpca;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.apache.commons.math3.primes.Primes;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.timeseries.spectralanalysis.FourierTransform;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.timeseries.TimeSeriesUtils;

/**
 * The RPCA anomaly detection model to detect anomalies in time series data.
 */
public final class OutlierDetector {

	private final static Logger LOGGER = Logger.getLogger(OutlierDetector.class.getName());

	/** The L (low rank matrix) penalty. */
	private static double lPENALTY_DEFAULT_NO_DIFF = 1.0;

	/** The S (sparse matrix) penalty factor. */
	private static double sPENALTY_DEFAULT_NO_DIFF = 1.4;

	// Seasonal repeats deviating less than this percentage are treated as
	// false positives.
	private final static double DROP_THRESHOLD = 25;

	/** The {@link RPCAModel} to use for querying and updating model data. */
	private RPCAModel rpcaModel = null;

	/** Is the learned vector differenced or not. */
	private boolean differenced = false;

	/** The learned expected values. */
	private double[] expectedValues = null;

	/** The learned low rank matrix. */
	private double[][] lowRankMatrix = null;

	/** The learned sparse matrix. */
	private double[][] sparseMatrix = null;

	/** The learned error matrix. */
	private double[][] errorMatrix = null;

	/** The detected anomalies. */
	private List<Integer> anomalies;

	/** The explanation for anomalies. */
	private Map<Integer, Map<String, Double>> explanation = null;

	/** The explanation for anomalies below the expected value. */
	private Map<Integer, Map<String, Double>> lowerAnomalies = null;

	/** The explanation for anomalies above the expected value. */
	private Map<Integer, Map<String, Double>> upperAnomalies = null;

	/**
	 * This is the level used for the timing line logged after each detection run.
	 */
	private Level logLevel = Level.INFO;

	/**
	 * Creates an {@link OutlierDetector} object without a
	 * {@link RPCAModel} object.
	 */
	public OutlierDetector() {
	}

	/**
	 * Creates an {@link OutlierDetector} object with a pre-trained
	 * {@link RPCAModel} object for further querying and updating as
	 * needed.
	 * 
	 * @param rpcaModel
	 *            The pre-trained {@link RPCAModel}.
	 */
	public OutlierDetector(RPCAModel rpcaModel) {
		this.rpcaModel = rpcaModel;
	}

	/**
	 * Learns for a given training dataset, using the configuration provided in the RPCAParameters object like detecting anomalies or smoothening the data. 
	 * The learned data is stored in a new {@link RPCAModel}.
	 * 
	 * @param trainData
	 *            The training dataset.
	 * @param parameters
	 *            The parameters to be used for training
	 * @return The {@link OutlierDetector} object
	 * @throws ZMLException
	 *             When an invalid training dataset is provided
	 */
	public OutlierDetector train(final List<Double> trainData,
			final RPCAParameters parameters) throws ZMLException {

		TimeSeriesUtils.preCheckTimeSeries(trainData);

		// The caller's list is copied so smoothing and windowing never alter it. Passing
		// trainingPoints 0 checks the whole series.
		ArrayList<Double> data = new ArrayList<>(trainData);

		detectOutlier(data, parameters.doADFT(), parameters.isForceDiff(),
				parameters.isCount(), parameters.isPercentage(),
				parameters.reportAsInteger(), parameters.isSuppressNegatives(),
				0, data.size(), parameters.getRecentPoints(),
				parameters.getLeastSeason(), parameters.getThreshold(),
				parameters.getFilterAnomaliesBelow(),
				parameters.getFilterLowerAnomaliesBelow(),
				parameters.getFilterUpperAnomaliesBelow());

		// Smoothing must run before windowing, because replaceAnomalies addresses points by their
		// position in the full list.
		if (parameters.smoothen()) {
			data = replaceAnomalies(data, data.size());
		}

		if (parameters.getWindow() > 0) {
			windowProcess(data, parameters.getWindow());
		}

		rpcaModel = new RPCAModel(data);

		return this;
	}

	/**
	 * Updates the model with additional datapoints and detects anomalies in the new points.
	 * The new points are added to the existing ones, optionally smoothened and windowed when retained.
	 * 
	 * @param updateData
	 *            The update datapoints.
	 * @param parameters
	 *            The retain points, relearning and anomaly detection parameters
	 * @return The {@link OutlierDetector} object updated with additional queried points
	 * @throws ZMLException
	 *             When an invalid input dataset is provided
	 */
	public OutlierDetector update(final List<Double> updateData,
			final RPCAParameters parameters) throws ZMLException {

		if (rpcaModel == null) {
			throw new ZMLException(6043, "RPCA model is null!");
		}

		if ((updateData == null) || updateData.isEmpty()) {
			throw new InputDataException(
					InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Update points cannot be null or empty !");
		}

		ArrayList<Double> data = new ArrayList<>(rpcaModel.getData());
		// The new points follow the stored data, and only they are checked, starting at the old
		// size.
		data.addAll(updateData);

		detectOutlier(data, parameters.doADFT(), parameters.isForceDiff(),
				parameters.isCount(), parameters.isPercentage(),
				parameters.reportAsInteger(), parameters.isSuppressNegatives(),
				rpcaModel.getData().size(), updateData.size(),
				parameters.getRecentPoints(), parameters.getLeastSeason(),
				parameters.getThreshold(),
				parameters.getFilterAnomaliesBelow(),
				parameters.getFilterLowerAnomaliesBelow(),
				parameters.getFilterUpperAnomaliesBelow());

		// The new points are stored even when retain is off; retain only governs smoothing and
		// windowing.
		if (parameters.retain()) {

			if (parameters.smoothen()) {
				data = replaceAnomalies(data, updateData.size());
			}

			if (parameters.getWindow() > 0) {
				windowProcess(data, parameters.getWindow());
			}
		}

		rpcaModel.setData(data);

		return this;
	}

	/**
	 * Queries the model with new datapoints and detects anomalies in them. The
	 * query data is retained in the model data according to the retain
	 * parameters.
	 * 
	 * @param queryData
	 *            The query datapoints.
	 * 
	 * @param parameters
	 *            The anomaly detection and retain parameters
	 * 
	 * @return The {@link OutlierDetector} object with detected anomalies from query set.
	 * 
	 * @throws ZMLException
	 *             When an invalid query dataset is provided or if any error occurs in model update or query.
	 */
	public OutlierDetector query(final List<Double> queryData,
			final RPCAParameters parameters) throws ZMLException {

		if (rpcaModel == null) {
			throw new ZMLException(6043, "RPCA model is null!");
		}

		if ((queryData == null) || queryData.isEmpty()) {
			throw new InputDataException(
					InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Query points cannot be null or empty !");
		}

		ArrayList<Double> data = new ArrayList<>(rpcaModel.getData());

		final int trainPoints = data.size();
		final int queryPoints = queryData.size();

		data.addAll(queryData);

		detectOutlier(data, parameters.doADFT(), parameters.isForceDiff(),
				parameters.isCount(), parameters.isPercentage(),
				parameters.reportAsInteger(), parameters.isSuppressNegatives(),
				trainPoints, queryPoints, parameters.getRecentPoints(),
				parameters.getLeastSeason(), parameters.getThreshold(),
				parameters.getFilterAnomaliesBelow(),
				parameters.getFilterLowerAnomaliesBelow(),
				parameters.getFilterUpperAnomaliesBelow());

		if (parameters.retain()) {

			if (parameters.getRetainMode().equals(RetainMode.DIRECT)) {
				if (parameters.smoothen()) {
					data = replaceAnomalies(data, queryData.size());
				}
			} else if (parameters.getRetainMode()
					.equals(RetainMode.AVERAGE)) {

				// queryData is non-empty here, so average() always has a value.
				final double queryMean = queryData.stream()
						.mapToDouble(Double::valueOf)
						.average()
						.getAsDouble();

				// In AVERAGE mode the query points are replaced by their mean as a single point.
				data.subList(trainPoints, trainPoints + queryPoints).clear();
				data.add(queryMean);

				// Flag/Smoothen single anomalous point
				if (parameters.smoothen()) {

					// A fresh detector checks only that averaged point, so this object's results
					// for the full query are kept.
					OutlierDetector outlierDetector = new OutlierDetector()
							.detectOutlier(data, parameters.doADFT(),
									parameters.isForceDiff(),
									parameters.isCount(),
									parameters.isPercentage(),
									parameters.reportAsInteger(),
									parameters.isSuppressNegatives(),
									trainPoints, 1, parameters.getRecentPoints(),
									parameters.getLeastSeason(),
									parameters.getThreshold(),
									parameters.getFilterAnomaliesBelow(),
									parameters.getFilterLowerAnomaliesBelow(),
									parameters.getFilterUpperAnomaliesBelow());

					data = outlierDetector.replaceAnomalies(data, 1);
				}
			}

			if (parameters.getWindow() > 0) {
				windowProcess(data, parameters.getWindow());
			}

			rpcaModel.setData(data);
		}

		return this;
	}

	/**
	 * Detects anomalies for query data in reference to training data.
	 * 
	 * @param trainData
	 *            The training dataset.
	 * 
	 * @param queryData
	 *            The query datapoints.
	 * 
	 * @param parameters
	 *            The parameters to be used for  detecting anomalies in query set, with reference to training set
	 * 
	 * @return The {@link OutlierDetector} object with detected anomalies
	 * 
	 * @throws ZMLException
	 *             When an invalid query or training dataset is provided.
	 */
	public OutlierDetector detectOutlier(final List<Double> trainData,
			final List<Double> queryData,
			final RPCAParameters parameters) throws ZMLException {

		TimeSeriesUtils.preCheckTimeSeries(trainData);

		if ((queryData == null) || queryData.isEmpty()) {
			throw new InputDataException(
					InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Query points cannot be null or empty !");
		}

		// This sets the query size on the caller's parameters object.
		parameters.setQueryPoints(queryData.size());

		List<Double> data = new ArrayList<>(trainData);
		data.addAll(queryData);

		return detectOutlier(data, parameters);
	}

	/**
	 * Detects anomalies in the last query points of the data, in reference to
	 * the points before them. If no query points are set, all points are
	 * checked.
	 * 
	 * @param data
	 *            The dataset, with the query points at its end.
	 * 
	 * @param parameters
	 *            The parameters to be used for  detecting anomalies in query set, with reference to training set
	 * 
	 * @return The {@link OutlierDetector} object with detected anomalies
	 * 
	 * @throws ZMLException
	 *             When an invalid dataset is provided or if the query points requested are more than the points provided.
	 */
	public OutlierDetector detectOutlier(final List<Double> data,
			final RPCAParameters parameters)
			throws ZMLException {

		TimeSeriesUtils.preCheckTimeSeries(data);

		final int trainDimension = data.size();
		int queryDimension = parameters.getQueryPoints();

		if (queryDimension > trainDimension) {
			throw new InputDataException(
					InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Points requested for query are greater than those provided !");
		} else if (queryDimension == 0) {
			// A query size of 0 means every point is checked, with no training points before them.
			queryDimension = trainDimension;
		}

		detectOutlier(data, parameters.doADFT(), parameters.isForceDiff(),
				parameters.isCount(), parameters.isPercentage(),
				parameters.reportAsInteger(), parameters.isSuppressNegatives(),
				trainDimension - queryDimension, queryDimension,
				parameters.getRecentPoints(), parameters.getLeastSeason(),
				parameters.getThreshold(),
				parameters.getFilterAnomaliesBelow(),
				parameters.getFilterLowerAnomaliesBelow(),
				parameters.getFilterUpperAnomaliesBelow());

		return this;
	}

	/**
	 * Detects anomalies in the data provided, in the range of [trainingPoints,
	 * trainingPoints + queryPoints).
	 * 
	 * It compensates for differencing and trend.
	 * 
	 * @param data
	 *            The input dataset
	 * @param doADFT
	 *            true to do ADF test to determine if differencing is needed or
	 *            not
	 * @param forceDiff
	 *            true to force differencing of the data before applying RPCA.
	 * @param isCount
	 *            true if the metric is a count
	 * @param isPercentage
	 *            true if the metric is a percentage
	 * @param reportAsInteger
	 *            when set to true, results in a whole number
	 * @param suppressNegatives
	 *            when set to true, any negative results are suppressed to zero
	 * @param trainingPoints
	 *            the training points [0, trainingPoints), which are not checked
	 *            for anomalies
	 * @param queryPoints
	 *            the query points [trainingPoints, trainingPoints + queryPoints),
	 *            which are checked for anomalies
	 * @param recentPoints
	 *            the number of recent points used for calculating the
	 *            ConfidenceScore
	 * @param leastSeason
	 *            the least seasonality of the data, or -1 to skip frequency
	 *            detection
	 * @param threshold
	 *            a threshold on the sparse matrix above which a value is deemed
	 *            as an anomaly
	 * @param filterAnomaliesBelow
	 *            anomalies whose absolute deviation from the expected value,
	 *            as a fraction of it, is not above this value are not returned
	 * @param filterLowerAnomaliesBelow
	 *            the same filter, applied only to the lowerAnomalies resultset
	 * @param filterUpperAnomaliesBelow
	 *            the same filter, applied only to the upperAnomalies resultset
	 * 
	 * @return The {@link OutlierDetector} object with detected anomalies
	 * 
	 * @throws ZMLException
	 *             When an invalid dataset or incorrect parameters are provided.
	 */
	public OutlierDetector detectOutlier(final List<Double> data,
			final boolean doADFT, final boolean forceDiff,
			final boolean isCount, final boolean isPercentage,
			final boolean reportAsInteger, final boolean suppressNegatives,
			final int trainingPoints, final int queryPoints,
			final int recentPoints, final int leastSeason,
			final double threshold, final double filterAnomaliesBelow,
			double filterLowerAnomaliesBelow,
			double filterUpperAnomaliesBelow) throws ZMLException {

		long startTime = System.currentTimeMillis();

		TimeSeriesUtils.preCheckTimeSeries(data);

		// Precheck Post Process Configurations
		checkPostProcessConfigurations(isCount, isPercentage);

		// A single filterAnomaliesBelow sets both side filters and rules out giving them
		// separately. When it is 0, only the side filters act, at the upper and lower split below.
		if (filterAnomaliesBelow != 0) {
			if (filterLowerAnomaliesBelow != 0) {
				throw new ParameterException(
						6017,
						"Cannot specify filterLowerAnomaliesBelow when filterAnomaliesBelow is specified ! ");
			}

			if (filterUpperAnomaliesBelow != 0) {
				throw new ParameterException(
						6018,
						"Cannot specify filterUpperAnomaliesBelow when filterAnomaliesBelow is specified ! ");
			}

			filterUpperAnomaliesBelow = filterAnomaliesBelow;
			filterLowerAnomaliesBelow = filterAnomaliesBelow;
		}

		final int size = data.size();
		final double[] inputArray = new double[size];
		IntStream.range(0, size).forEach(n -> inputArray[n] = data.get(n));

		// Stationary Test
		long detrendTime = System.currentTimeMillis();
		double[] detrendedSeries = new double[size];
		System.arraycopy(inputArray, 0, detrendedSeries, 0, size);

		AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(
				inputArray);

		if (forceDiff) {
			dickeyFullerTest.computeDiff();
			detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
		} else if (doADFT) {
			dickeyFullerTest.AugmentedDickeyFullerTest();
			if (dickeyFullerTest.isNeedsDiff()) {
				detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
			}
		}

		// differenced is true when differencing was forced, or when the ADF test ran and asked for
		// it. It decides whether the previous actual value is added back to estimates.
		differenced = (doADFT ? (dickeyFullerTest.isNeedsDiff() || forceDiff)
				: forceDiff);
		detrendTime = System.currentTimeMillis() - detrendTime;

		// Auto Frequency Detection
		long frequencyDetectionTime = System.currentTimeMillis();

		// A leastSeason of -1 makes the frequency equal to size, which forces the factorization
		// branch below.
		int frequency = leastSeason == -1 ? size
				: new FourierTransform(detrendedSeries)
						.getTopValidFrequency(leastSeason);

		frequencyDetectionTime = System.currentTimeMillis()
				- frequencyDetectionTime;

		// Matrix pre processing
		long dataTransformationTime = System.currentTimeMillis();

		// Number of rows in M.
		int nRows = 24;

		// Number of columns in M.
		int nColumns = 1;

		// A detected season shorter than the series sets the rows, and columns round up so every
		// point fits. For example, 100 points with frequency 24 give 24 rows and 5 columns, the
		// last column partly zero.
		if (frequency < size && frequency >= leastSeason) {

			nRows = frequency;
			nColumns = size / nRows;

			if ((size % nRows) != 0) {
				nColumns++;
			}

		} else {

			// With no usable season, the matrix is made as near square as possible from the
			// factors of the size. A prime size is raised by one, adding one zero cell, so it does
			// not collapse to a single row or column. For example, 13 points become 2 x 7, 24
			// points 4 x 6 and 100 points 10 x 10.
			int nearestComposite = size;

			if (Primes.isPrime(size)) {
				nearestComposite = size + 1;
			}

			final SortedSet<Integer> factorsSet = MathUtils
					.factors(nearestComposite);

			final int factorsCount = factorsSet.size();

			final Integer[] factors = factorsSet.toArray(new Integer[factorsCount]);

			final int midFactor = factorsCount / 2;

			if ((factorsCount % 2) == 0) {
				nRows = factors[midFactor - 1];
				nColumns = factors[midFactor];
			} else {
				nRows = nColumns = factors[midFactor];
			}
		}

		final double lpenalty = lPENALTY_DEFAULT_NO_DIFF;
		// The sparse penalty shrinks with the larger matrix dimension. For example, it is 1.4
		// / sqrt(10), about 0.443, for a 10 x 10 matrix.
		final double spenalty = sPENALTY_DEFAULT_NO_DIFF / Math
				.sqrt(Math.max(nRows, nColumns));

		// Only the size real values are standardized; the padding cells of the matrix stay zero.
		double[] transformedSeries = Arrays.copyOfRange(detrendedSeries, 0, size);

		final BasicStatistics statistics = new BasicStatistics(transformedSeries);

		final double mean = statistics.getMean();
		final double stdev = statistics.getStandardDeviation();

		// A constant series has stdev 0 and is left unscaled. The rescale below then multiplies
		// sparse values by 0, so such a series yields no anomaly for any threshold of 0 or more.
		if (stdev != 0) {
			transformedSeries = MathUtils.normalDistribution(transformedSeries,
					mean,
					stdev);
		}

		// data points x = [x_0, x_1, ...., x_n-1] are loaded column-wise to 2D
		// array which is given as input to RSVD
		final double[][] input2DArray = VectorToMatrix(transformedSeries, nRows, nColumns);
		dataTransformationTime = System.currentTimeMillis()
				- dataTransformationTime;

		// Robust PCA
		long rsvdTime = System.currentTimeMillis();
		RPCA rSVD = new RPCA(input2DArray, lpenalty, spenalty);
		rsvdTime = System.currentTimeMillis() - rsvdTime;

		long anomalyIdentificationTime = System.currentTimeMillis();

		// rSVD output.
		errorMatrix = rSVD.getErrorMatrix().getData();
		sparseMatrix = rSVD.getSparseMatrix().getData();
		lowRankMatrix = rSVD.getLowRankMatrix().getData();

		// This undoes the standardization. The low rank part gets stdev and mean back, while
		// sparse and error parts are offsets and only get stdev.
		for (int rowIndex = 0; rowIndex < nRows; rowIndex++) {
			for (int columnIndex = 0; columnIndex < nColumns; columnIndex++) {
				lowRankMatrix[rowIndex][columnIndex] = (lowRankMatrix[rowIndex][columnIndex] * stdev)
						+ mean;

				sparseMatrix[rowIndex][columnIndex] = sparseMatrix[rowIndex][columnIndex] * stdev;

				errorMatrix[rowIndex][columnIndex] = errorMatrix[rowIndex][columnIndex] * stdev;
			}
		}

		final ArrayList<Integer> detectedFlatIndices = new ArrayList<>();

		// Anomalies and their explanations
		anomalies = new ArrayList<>();
		explanation = new LinkedHashMap<>();
		upperAnomalies = new LinkedHashMap<>();
		lowerAnomalies = new LinkedHashMap<>();

		// False positives HashSet
		final Set<Integer> falsePositives = new HashSet<>();
		final Set<Integer> seasonalFalsePositives = new HashSet<>();

		int flatIndex = 0;

		int anomalyIndex = 0;
		double expectedValue = 0;

		// Expected value of the input after differencing and compensating for
		// trend.
		final double[] expectedValues = new double[nRows * nColumns];

		// Cells are visited column by column, so flatIndex = column * nRows + row follows the
		// layout VectorToMatrix used. For example, with 4 rows, cell [1][2] is point 9.
		for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
			for (int eachRow = 0; eachRow < nRows; eachRow++) {

				flatIndex = (eachColumn * nRows) + eachRow;

				expectedValue = lowRankMatrix[eachRow][eachColumn]
						+ errorMatrix[eachRow][eachColumn];

				// Compensate for differencing
				if (differenced && (flatIndex < size)) {
					expectedValue += (flatIndex == 0) ? inputArray[flatIndex]
							: inputArray[flatIndex - 1];
				}

				expectedValues[flatIndex] = expectedValue;
			}
		}

		for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
			for (int eachRow = 0; eachRow < nRows; eachRow++) {

				// The threshold is applied to the rescaled sparse value, so it is in the units of
				// the possibly differenced input, not in standard deviations.
				if (Math.abs(sparseMatrix[eachRow][eachColumn]) > threshold) {

					flatIndex = (eachColumn * nRows) + eachRow;
					// anomalyIndex and all map keys are relative to the first query point, so a
					// hit at flat index trainingPoints is reported as 0.
					anomalyIndex = flatIndex - trainingPoints;
					// Every sparse hit is recorded, training points included, so seasonal matching
					// can pair a query point with an earlier training point.
					detectedFlatIndices.add(flatIndex);

					if ((flatIndex < (trainingPoints + queryPoints))
							&& (flatIndex >= trainingPoints)) {

						expectedValue = lowRankMatrix[eachRow][eachColumn]
								+ errorMatrix[eachRow][eachColumn];

						// Compensate for differencing
						if (differenced) {
							expectedValue += (flatIndex == 0)
									? inputArray[flatIndex]
									: inputArray[flatIndex - 1];
						}

						// Expected is rounded to two decimals before the deviation is computed
						// from it.
						expectedValue = DecimalFormatUtils
								.twoDecimalFormat(expectedValue);

						double confidenceScore;
						double contextualSignificance;

						// There is too little history for the recentPoints window, so -1 marks
						// both scores as unavailable. Otherwise the window holds recentPoints + 1
						// raw values ending at this point.
						if (flatIndex < recentPoints) {
							confidenceScore = -1;
							contextualSignificance = -1;
						} else {
							final List<Double> recentPast = data
									.subList(flatIndex - recentPoints,
											flatIndex + 1);
							final double[] recentPastData = recentPast.stream()
									.mapToDouble(x -> x)
									.toArray();
							contextualSignificance = BasicStatistics
									.getContextualSignificance(recentPastData);
							confidenceScore = BasicStatistics
									.getConfidenceScore(contextualSignificance);
						}

						final double actualValue = DecimalFormatUtils
								.twoDecimalFormat(inputArray[flatIndex]);

						// Deviation is in percent of the expected value. For example, actual 120
						// against expected 100 gives 20.0. With expected 0 the raw difference
						// times 100 is used, so 0.5 gives 50.0.
						final double deviationPercentage = DecimalFormatUtils
								.fourDecimalFormat((expectedValue != 0)
										? (((actualValue
												- expectedValue)
												/ expectedValue) * 100)
										: (actualValue - expectedValue)
												* 100);

						final double absoluteDeviationPercentage = Math
								.abs(deviationPercentage);

						// The filters are fractions, so 0.1 keeps only deviations above 10
						// percent. With 0, an exact match is still dropped.
						if (absoluteDeviationPercentage > 100
								* filterAnomaliesBelow) {

							anomalies.add(anomalyIndex);

							final Map<String, Double> predictions = new LinkedHashMap<>();
							predictions.put("Expected",
									postProcess(expectedValue, isCount,
											isPercentage, reportAsInteger,
											suppressNegatives));

							predictions.put("Actual", actualValue);
							predictions.put("Difference",
									DecimalFormatUtils.twoDecimalFormat(
											postProcess(
													Math.abs(expectedValue
															- actualValue),
													isCount, isPercentage,
													reportAsInteger,
													suppressNegatives)));

							predictions.put("DeviationPercentage",
									deviationPercentage);
							predictions.put("ContextualSignificance",
									DecimalFormatUtils
											.fourDecimalFormat(contextualSignificance));
							predictions.put("ConfidenceScore",
									DecimalFormatUtils
											.fourDecimalFormat(confidenceScore));

							// explanation keeps a copy with the signed deviation before the side
							// maps get its absolute value. A point that fails its side filter is
							// taken back off the end of anomalies.
							if ((actualValue > expectedValue)
									&& (absoluteDeviationPercentage > (100
											* filterUpperAnomaliesBelow))) {

								explanation.put(anomalyIndex,
										new LinkedHashMap<String, Double>(predictions));
								predictions.put("DeviationPercentage",
										Math.abs(deviationPercentage));

								upperAnomalies.put(anomalyIndex, predictions);

							} else if ((actualValue < expectedValue)
									&& (absoluteDeviationPercentage > (100
											* filterLowerAnomaliesBelow))) {

								explanation.put(anomalyIndex,
										new LinkedHashMap<String, Double>(predictions));
								predictions.put("DeviationPercentage",
										Math.abs(deviationPercentage));

								lowerAnomalies.put(anomalyIndex, predictions);

							} else {
								anomalies.remove(anomalies.size() - 1);
							}
						}

						// Only hits deviating less than DROP_THRESHOLD percent are matched against
						// one season earlier, whether or not they passed the filters above.
						if (leastSeason != -1
								&& absoluteDeviationPercentage < DROP_THRESHOLD) {
							identifySeasonalFalsePositives(flatIndex,
									trainingPoints, frequency, detectedFlatIndices,
									seasonalFalsePositives, leastSeason);
						}
					}
				}
			}
		}

		falsePositives.addAll(seasonalFalsePositives);

		// Only the earlier point of a seasonal pair can exceed DROP_THRESHOLD here, since the
		// later one was added only below it. Such points are reported after all.
		if (!anomalies.isEmpty()) {

			// Keep seasonal duplicates whose deviation exceeds the drop
			// threshold
			if (!seasonalFalsePositives.isEmpty()) {
				for (final int eachSeasonalFP : seasonalFalsePositives) {
					if (explanation.containsKey(eachSeasonalFP)) {
						if (Math.abs(explanation.get(eachSeasonalFP)
								.get("DeviationPercentage")) > DROP_THRESHOLD) {
							falsePositives.remove(eachSeasonalFP);
						}
					}
				}
			}

			// Eliminate false positives
			if (!falsePositives.isEmpty()) {
				for (final Integer falsePositive : falsePositives) {
					// falsePositive is an Integer, so List.remove(Object) drops the matching index
					// value rather than the element at that position; unboxing it would switch to
					// remove(int).
					anomalies.remove(falsePositive);
					explanation.remove(falsePositive);
					if (upperAnomalies.containsKey(falsePositive)) {
						upperAnomalies.remove(falsePositive);
					}
					if (lowerAnomalies.containsKey(falsePositive)) {
						lowerAnomalies.remove(falsePositive);
					}
				}
			}
		}

		// Padding cells past the series are dropped so expectedValues has one entry per input
		// point.
		this.expectedValues = Arrays.copyOfRange(expectedValues, 0, size);

		anomalyIdentificationTime = System.currentTimeMillis()
				- anomalyIdentificationTime;

		LOGGER.log(logLevel,
				"OutlierDetector: [detrending: {0} ms; freqeuncyDetection: {1} ms; "
						+ "dataTransformation: {2} ms; RSVD: {3} iterations, {4} ms; "
						+ "anomalyIdentification: {5} ms; total: {6} ms]",
				new Object[] { detrendTime, frequencyDetectionTime,
						dataTransformationTime, rSVD.iterations(), rsvdTime,
						anomalyIdentificationTime,
						System.currentTimeMillis() - startTime });

		return this;
	}

	/**
	 * Transforms a vector of any size to a matrix whose columns are filled
	 * sequentially. For each flat index, the row number is the remainder and
	 * the column number is the quotient of the flat index divided by the
	 * number of rows.
	 * 
	 * @param x
	 *            A vector of double of any size.
	 * 
	 * @return 2D matrix corresponding to the input vector data points.
	 */
	private double[][] VectorToMatrix(final double[] x, final int rows,
			final int cols) {

		final double[][] input2DArray = new double[rows][cols];

		// Sequentially loading input data to 2D matrix
		IntStream.range(0, x.length).forEachOrdered(n -> {
			// Row is the remainder and column the quotient. For example, with 4 rows point 5 goes
			// to [1][1]. Cells after x.length stay 0.
			final int i = n % rows;
			final int j = n / rows;
			input2DArray[i][j] = x[n];
		});

		return input2DArray;
	}

	/**
	 * Finds any false positives due to seasonal patterns.
	 * 
	 * @param currentDetectedFlatIndex
	 *            Flat index of the current detected anomaly
	 * 
	 * @param trainingPoints
	 *            Number of training points preceding the query points
	 * 
	 * @param frequency
	 *            Frequency of the input time series
	 * 
	 * @param detectedFlatIndices
	 *            The flat indices detected so far
	 * 
	 * @param falsePositives
	 *            An existing HashSet of false positives which would be further
	 *            processed
	 * 
	 * @param leastSeason
	 *            Minimum seasonCount the time-series data has to fulfill
	 */
	private void identifySeasonalFalsePositives(
			final int currentDetectedFlatIndex, final int trainingPoints,
			final int frequency, final List<Integer> detectedFlatIndices,
			final Set<Integer> falsePositives, final int leastSeason) {

		// detectedFlatIndices already contains the current hit, so a size of 1 means there is
		// nothing to pair it with.
		if (detectedFlatIndices.size() == 1) {
			return;
		}

		if (frequency < leastSeason) {
			return;
		}

		for (final int previousAnomaly : detectedFlatIndices) {
			// Only hits exactly one season apart are paired. Both become false positives as
			// query-relative indices, the earlier one only if it lies in the query window.
			if ((currentDetectedFlatIndex - previousAnomaly) == frequency) {

				if (previousAnomaly >= trainingPoints) {
					falsePositives.add(previousAnomaly - trainingPoints);
				}

				falsePositives.add(currentDetectedFlatIndex - trainingPoints);
			}
		}
	}

	/**
	 * Replaces anomalous data (as detected from a previous run) with the
	 * corresponding sum of the low rank and error matrix values.
	 *
	 * @param learnPoints
	 *            all data points that are used for re-training the model.
	 *
	 * @param nextLearnWindow
	 *            The next training window
	 * 
	 * @return an updated list of train points for the next re-train run with
	 *         detected anomalies replaced by their estimates
	 * 
	 */
	public ArrayList<Double> replaceAnomalies(final List<Double> learnPoints,
			final int nextLearnWindow) {

		// Anomaly indices are relative to the query start of the detection run. So nextLearnWindow
		// must equal the queryPoints used there, learnPoints must be the same series, and
		// anomalies must already have been set by a detection run.
		final int previousTrainPoints = learnPoints.size() - nextLearnWindow;

		// Replacements go into a copy, so each differenced estimate is built from the original
		// previous value, not a replaced one.
		final ArrayList<Double> anomaliesReplaced = new ArrayList<>();
		for (final double eachLearnPoint : learnPoints) {
			anomaliesReplaced.add(eachLearnPoint);
		}

		if (!anomalies.isEmpty()) {

			final int rowDimension = lowRankMatrix.length;

			int flatIndex = 0;
			int row = 0, column = 0;
			double estimate = 0.0;

			for (final int eachDetectedIndex : anomalies) {
				flatIndex = previousTrainPoints + eachDetectedIndex;
				row = flatIndex % rowDimension;
				column = flatIndex / rowDimension;
				estimate = lowRankMatrix[row][column]
						+ errorMatrix[row][column];

				if (differenced) {
					estimate += (flatIndex == 0) ? learnPoints.get(flatIndex)
							: learnPoints.get(flatIndex - 1);
				}

				anomaliesReplaced.set(flatIndex,
						DecimalFormatUtils.twoDecimalFormat(estimate));
			}
		}
		return anomaliesReplaced;
	}

	/**
	 * Rejects early records from the data set so that at most window records
	 * remain.
	 *
	 * @param dataList
	 *            the {@linkplain List} object containing all the data points to
	 *            be used for training and anomaly detection
	 *
	 * @return the number of records that were discarded
	 */
	private static int windowProcess(final List<Double> dataList,
			final int window) {
		int popWindow = 0;
		try {
			// This drops the oldest points from the front until at most window remain. The count
			// returned is not used by callers here.
			for (; dataList.size() > window; popWindow++) {
				dataList.remove(0);
			}
			return popWindow;

		} catch (final NullPointerException nPException) {

			// There is nothing to respond on
			return 0;

		}
	}

	/**
	 * Checks for post processing configuration settings
	 * 
	 * @param isCount
	 *            true if the metric is a count
	 * @param isPercentage
	 *            true if the metric is a percentage
	 * 
	 * @throws ParameterException
	 *             when the metric is set to be both a count and a percentage
	 */
	private void checkPostProcessConfigurations(final boolean isCount,
			final boolean isPercentage)
			throws ZMLException {

		if (isCount && isPercentage) {
			throw new ParameterException(6019,
					"Metric can either be a count or a percentage, but not both !");
		}
	}

	/**
	 * This method does any post processing of the values.
	 * 
	 * @param value
	 *            The input value
	 * @param isCount
	 *            true if the metric is a count
	 * @param isPercentage
	 *            true if the metric is a percentage
	 * @param reportAsInteger
	 *            when set to true, results in a whole number
	 * @param suppressNegatives
	 *            when set to true, any negative results are suppressed to zero
	 * 
	 * @return The post processed value
	 */
	private double postProcess(final double value, final boolean isCount,
			final boolean isPercentage, final boolean reportAsInteger,
			final boolean suppressNegatives) {

		// suppressNegatives is checked first and applies to all metric kinds. Counts are rounded
		// and floored at 0, and percentages are clamped to [-100, 100]. reportAsInteger only
		// rounds other metrics. For example, a count of 3.6 becomes 4.0.
		if (suppressNegatives && (value < 0)) {
			return 0;
		}

		if (isCount) {
			return (value < 0) ? 0 : Math.round(value);
		} else if (isPercentage) {
			return (value > 100) ? 100
					: (value < -100 ? -100 : value);
		} else {
			return reportAsInteger ? Math.round(value) : value;
		}
	}

	/**
	 * Gets the {@link RPCAModel} object that is being used.
	 * 
	 * @return The {@link RPCAModel} object
	 */
	public RPCAModel getModel() {
		return rpcaModel;
	}

	public boolean isDifferenced() {
		return differenced;
	}

	public double[] getExpectedValues() {
		return expectedValues;
	}

	public double[][] getLowRankMatrix() {
		return lowRankMatrix;
	}

	public double[][] getSparseMatrix() {
		return sparseMatrix;
	}

	public double[][] getErrorMatrix() {
		return errorMatrix;
	}

	public List<Integer> getAnomalies() {
		return anomalies;
	}

	public OutlierDetector setAnomalies(List<Integer> anomalies) {
		this.anomalies = anomalies;
		return this;
	}

	public Map<Integer, Map<String, Double>> getExplanation() {
		return explanation;
	}

	public OutlierDetector setExplanation(
			Map<Integer, Map<String, Double>> explanation) {
		this.explanation = explanation;
		return this;
	}

	public Map<Integer, Map<String, Double>> getLowerAnomalies() {
		return lowerAnomalies;
	}

	public OutlierDetector setLowerAnomalies(
			Map<Integer, Map<String, Double>> lowerAnomalies) {
		this.lowerAnomalies = lowerAnomalies;
		return this;
	}

	public Map<Integer, Map<String, Double>> getUpperAnomalies() {
		return upperAnomalies;
	}

	public OutlierDetector setUpperAnomalies(
			Map<Integer, Map<String, Double>> upperAnomalies) {
		this.upperAnomalies = upperAnomalies;
		return this;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public OutlierDetector setLogLevel(Level level) {
		logLevel = level;
		return this;
	}

}
