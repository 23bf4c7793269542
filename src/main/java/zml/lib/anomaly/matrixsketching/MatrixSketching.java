package zml.lib.anomaly.matrixsketching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;

import zml.lib.anomaly.rpca.OutlierDetector;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;

/**
 * Identifies anomalies(based on their score) in the incoming points by
 * computing their direction of maximum variance(drawn using projection
 * matrix on right eigenspace- see SVD algorithm) and comparing their
 * projection with upper bound of error(threshold) with respect to sketch subspace using
 * Frequent Directions algorithm or Fast Randomized SVD algorithm.
 */
public class MatrixSketching {
    private String[] attributeOrder = null;
    /**
     * Holds the per-column residual norms of the last matrix scored. projection resets it to an
     * empty list, so it is only valid after computeScores.
     */
    private List<Double> scores = null;
    private List<Integer> normalIndices = null;
    private List<Integer> anomalyIndices = null;
    private Map<Integer, Map<String, Double>> explanation = null;
    private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;
    /**
     * Serializable model state. The RealMatrix fields below are working copies of its arrays:
     * getSketch copies them into it and setSketch copies them back out.
     */
    protected SketchMatrix sketch = null;
    private SeasonalityHandler seasonalityProfile = null;
    private boolean isSeasonalModel = false;
    private boolean conceptDriftIdentified = false;
    private RealMatrix processedNormalPoints = null;
    private long rpcaTime;
    /**
     * Frequent Directions sketch, featureSpace rows by ell columns, replaced on every
     * sketchUpdate.
     */
    private RealMatrix sketchUpdateMatrix = null;
    private RealMatrix randomizedSketchUpdateMatrix = null;
    /**
     * Top reducedDimension left singular vectors. projection measures each point against the
     * subspace spanned by these columns.
     */
    private RealMatrix uReducedDimension = null;
    /**
     * Feature-by-point history with the newest column last. It is filled only when deep
     * explanation is on.
     */
    private RealMatrix lookUp = null;

    /**
     * Trains the model.</br> 
     * Initializes the sketch with the first batch of the
     * feature matrix and then processes the remaining data in batches to update the
     * sketch</br>
     * 
     * @param trainingData
     *            a vector of points.
     * @param deepExplain
     *            compute deeper contributing attributes for explanation(time consuming)
     * @param preNormalize
     *            scale data points using min-max method
     * @param cdIdentificationWindow
     *            training points to deduce concept drift in data
     * @param conceptDriftTolerance
     *            buffer value to reset threshold
     * @param attributeOrder
     *            order of attributes in feature space
     * @param seasonalityHandler
     *            handler for Seasonal data points
     * @param isSeasonal
     *            indicate if data points are univariate time series
     * @throws ZMLException
     */
    protected void train(double[][] trainingData, MatrixSketchingType sketchingAlgorithm, boolean deepExplain,
            boolean preNormalize, int cdIdentificationWindow, double conceptDriftTolerance, String[] attributeOrder,
            SeasonalityHandler seasonalityHandler, boolean isSeasonal) throws ZMLException {
        // trainingData has one row per point, so it needs at least one row; an empty array fails
        // here with an index error.
        int featureSpace = trainingData[0].length;
        int sampleSize = trainingData.length;
        if (featureSpace > MatrixSketchingParameters.MAX_FEATURE_SPACE) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
                    "Currently supports only 100 features !");
        }
        sketch = new SketchMatrix();
        sketch.setDeepExplain(deepExplain);
        sketch.setNoOfFeatures(featureSpace);
        sketch.setSketchingAlgorithm(sketchingAlgorithm);
        sketch.setConceptDriftTracker(new ConceptDriftTracker(cdIdentificationWindow, conceptDriftTolerance));

        // An empty attributeOrder means the features are unnamed. A null one fails here.
        if (attributeOrder.length != 0) {
            if (attributeOrder.length != featureSpace) {
                throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
                        " Dimension mismatch ! Feature space with attribute order. ");
            }
        }
        sketch.setAttributeOrder(attributeOrder);
        sketch.setNormalize(false);

        double[][] rawTrainMatrix = null;
        double[][] rawbatchTrainMatrix = null;
        /* Load the first batch of trainingData to create the sketch */
        if (isSeasonal) {
            rawTrainMatrix = seasonalityHandler.getRawData();
        }
        // A batch holds at most 4096 entries. With 10 features and 1000 points, batchSize is 409:
        // the first 409 points build the sketch, one more full batch is added, and 182 points are
        // left over.
        boolean batchTrain = featureSpace * sampleSize >= MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND;
        // In the batch case featureSpace * sampleSize >= 4096, so batchSize never exceeds
        // sampleSize and the copy below stays in range.
        int batchSize = batchTrain ? MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND / featureSpace : sampleSize;
        double[][] batchTrainMatrix = new double[batchSize][featureSpace];
        // Only row references are copied, so the batch rows share their arrays with trainingData.
        System.arraycopy(trainingData, 0, batchTrainMatrix, 0, batchSize);

        if (isSeasonal) {
            rawbatchTrainMatrix = new double[batchSize][featureSpace];
            System.arraycopy(rawTrainMatrix, 0, rawbatchTrainMatrix, 0, batchSize);
        }
        // Ragged rows surface here as DimensionMismatchException and are rethrown as incompatible
        // input.
        try {
            /*
             * Obtain the transpose so that a column represents a data point and a row represents a feature
             * which is required for sketching
             */
            train(MatrixUtils.createRealMatrix(batchTrainMatrix).transpose(),
                    isSeasonal ? MatrixUtils.createRealMatrix(rawbatchTrainMatrix).transpose() : null, deepExplain,
                    preNormalize, isSeasonal);
        } catch (DimensionMismatchException dimensionMismatchException) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
                    "Dimension mismatch in feature space !");
        }

        /* Add rest of trainingData to sketch */
        if (batchTrain) {
            // The loop starts at batch 1 because batch 0 already built the sketch.
            int numberOfBatches = sampleSize / batchSize;
            int leftoverPoints = sampleSize % batchSize;
            for (int eachbatch = 1; eachbatch < numberOfBatches; eachbatch++) {
                System.arraycopy(trainingData, batchSize * eachbatch, batchTrainMatrix, 0, batchSize);

                if (isSeasonal) {
                    System.arraycopy(rawTrainMatrix, batchSize * eachbatch, rawbatchTrainMatrix, 0, batchSize);
                }
                addToSketch(MatrixUtils.createRealMatrix(zml.lib.utils.common.MatrixUtils.transpose(batchTrainMatrix)),
                        isSeasonal ? MatrixUtils.createRealMatrix(rawbatchTrainMatrix).transpose() : null, isSeasonal);
            }
            if (leftoverPoints > 0) {
                // The leftover batch gets arrays of its own length, because the full-size arrays
                // would still carry rows from the previous batch.
                batchTrainMatrix = new double[leftoverPoints][featureSpace];
                System.arraycopy(trainingData, batchSize * numberOfBatches, batchTrainMatrix, 0, leftoverPoints);
                if (isSeasonal) {
                    rawbatchTrainMatrix = new double[leftoverPoints][featureSpace];
                    System.arraycopy(rawTrainMatrix, batchSize * numberOfBatches, rawbatchTrainMatrix, 0, leftoverPoints);
                }
                addToSketch(MatrixUtils.createRealMatrix(zml.lib.utils.common.MatrixUtils.transpose(batchTrainMatrix)),
                        isSeasonal ? MatrixUtils.createRealMatrix(rawbatchTrainMatrix).transpose() : null, isSeasonal);
            }
        }

    }

    private void train(RealMatrix trainingMatrix, RealMatrix rawData, boolean deepExplain, boolean preNormalize,
            boolean isSeasonal) throws ZMLException {
        // Here rows are features and columns are points.
        int featureSpace = trainingMatrix.getRowDimension();
        // Example: 10 features give reducedDimension 3 and ell 3, and 100 features give 33 and 10.
        // Any count below 4 gives reducedDimension 1, and ell truncates the square root.
        int reducedDimension = featureSpace > 3 ? featureSpace / 3 : 1;
        int ell = (int) Math.sqrt(featureSpace);
        /*
         * reducedDimension and ell decide the number of columns in sketch update
         * i.e. sketch update dimension (noOfFeatures * ell)
         */
        sketch.setReducedDimension(reducedDimension);
        sketch.setEll(ell);
        // The lookUp takes a copy before scaling, because the min-max step below rewrites
        // trainingMatrix rows in place. Seasonal models store the raw series instead.
        if (deepExplain) {
            if (isSeasonal) {
                setLookUp(rawData);
            } else {
                setLookUp(trainingMatrix.copy());
            }
        }
        // Per-feature min-max scaling: with min 2 and max 6, the value 5 becomes 0.75. A constant
        // feature (range 0) keeps its raw values but still records range 0. The mins and ranges
        // are stored so that detect and addToSketch scale with the same numbers.
        if (preNormalize) {
            double[] scalingRanges = new double[featureSpace];
            double[] mins = new double[featureSpace];
            double min = 0.0;
            double range = 0.0;
            RealVector eachRowVector = null;
            for (int eachRow = 0; eachRow < featureSpace; eachRow++) {
                eachRowVector = trainingMatrix.getRowVector(eachRow);
                min = eachRowVector.getMinValue();
                range = eachRowVector.getMaxValue() - min;

                if (range != 0.0) {
                    trainingMatrix.setRowVector(eachRow, eachRowVector.mapSubtractToSelf(min).mapDivideToSelf(range));
                }
                mins[eachRow] = min;
                scalingRanges[eachRow] = range;
            }
            sketch.setMinRanges(mins);
            sketch.setScalingRanges(scalingRanges);
        }
        // The public train sets this flag to false just before calling here, so training started
        // from there never takes this branch.
        if (sketch.normalize()) {
            StreamingAnomalyDetector.normalize(trainingMatrix);
        }
        // The first sketch has no past sketch, hence null.
        if (sketch.getSketchingAlgorithm() == MatrixSketchingType.SKETCH_UPDATE) {
            sketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);
        } else {
            randomizedSketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);
        }

        // Scores of the first batch set both thresholds. The max-score threshold is not raised by
        // later addToSketch calls; only the custom one is extended.
        RealMatrix projection = projection(trainingMatrix);
        computeScores(projection);
        sketch.setCurrentThreshold(Collections.max(scores));
        /* Compute threshold for custom criterion */
        double[] anomalyScoresArray = scores.stream().mapToDouble(x -> x).toArray();
        // The custom threshold is the mean plus one sample standard deviation. Scores 1, 2 and 3
        // give mean 2, variance 1 and threshold 3. Size, mean and variance are kept so that
        // updateThreshold can extend them one score at a time.
        double mean = StatUtils.mean(anomalyScoresArray);
        double variance = StatUtils.variance(anomalyScoresArray, mean);
        double threshold = mean + Math.sqrt(variance);
        sketch.setCurrentSize(anomalyScoresArray.length);
        sketch.setCurrentMean(mean);
        sketch.setCurrentVariance(variance);
        sketch.setCurrentCustomThreshold(threshold);
    }

    /**
     * Detects anomalies in set of points.<br>
     * 
     * @param currentPoints
     *            the set of points to be checked for anomalies
     * @param doADFT
     *            perform ADFT on data.
     * @param forceDiff
     *            perform differencing on data.
     * @param isCount
     *            indicate if data points are count.
     * @param isPercentage
     *            indicate if data points are percentage.
     * @param reportAsInteger
     *            represent results as integers
     * @param suppressNegatives
     *            discard anomalies < 0
     * @param updateOnQuery
     *            update mean and variance on query
     * @param leastSeason
     *            minimum seasonality to extrapolate
     * @param criterionValue
     *            percentage of anomalies or threshold value
     * @param criterion
     *            criterion for anomaly detection
     * @param attributeOrder
     *            order of attributes in feature space
     * @param rpcaThreshold
     *            permissible percentage duplicates in consecutive windows used for seasonality identification
     * @param rpcaFilterAnomaliesBelow
     *            filter all anomalies below this
     * @param rpcaFilterUpperAnomaliesBelow
     *            filter all positive anomalies below this
     * @param rpcaFilterLowerAnomaliesBelow
     *            filter all negative anomalies below this
     * @param rpcaRecentPoints
     *            check only recent points in matrix for anomalies
     * @param seasonalityHandler
     *            handler for Seasonal data points
     * @param isSeasonal
     *            indicate if data points are univariate time series
     * @throws ZMLException
     */
    protected void detect(RealMatrix currentPoints, boolean doADFT, boolean forceDiff, boolean isCount,
            boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives, boolean updateOnQuery,
            int leastSeason, double criterionValue, MatrixSketchingCriterion criterion, String[] attributeOrder,
            double rpcaThreshold, double rpcaFilterAnomaliesBelow, double rpcaFilterUpperAnomaliesBelow,
            double rpcaFilterLowerAnomaliesBelow, int rpcaRecentPoints, SeasonalityHandler seasonalityHandler,
            boolean isSeasonal) throws ZMLException {

        // detect needs a trained or restored model: sketch and uReducedDimension must both be set.
        Boolean deepExplain = sketch.isDeepExplain();
        // currentPoints is feature-by-point, so n is the number of query points.
        int n = currentPoints.getColumnDimension();
        int featureSpace = sketch.getNoOfFeatures();
        int ell = sketch.getEll();
        int reducedDimension = sketch.getReducedDimension();
        double threshold = 0.0;
        MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
        /* Work on a copy so the raw query points stay unchanged */
        RealMatrix normalizedLatestInput = currentPoints.copy();
        /* Prenormalize streaming data based on min-max */
        double[] scalingRanges = sketch.getScalingRanges();
        // Query points are scaled with the training mins and ranges so that their scores are
        // comparable to the training scores.
        if (scalingRanges != null) {
            StreamingAnomalyDetector.preNormalize(normalizedLatestInput, scalingRanges, sketch.getMinRanges());
        }
        if (sketch.normalize()) {
            StreamingAnomalyDetector.normalize(normalizedLatestInput);
        }
        RealMatrix projection = projection(normalizedLatestInput);
        computeScores(projection);
        /* Keep track of the index of each anomaly */
        normalIndices = new ArrayList<Integer>();
        anomalyIndices = new ArrayList<Integer>();
        // Only scores strictly above the threshold are anomalies; a score equal to it counts as
        // normal.
        if (criterion != MatrixSketchingCriterion.PERCENTAGE) {
            switch (criterion) {
                case AUTO_SET_THRESHOLD:/* Auto set to max anomaly score from train */
                    threshold = sketch.getCurrentThreshold();
                    break;
                case CUSTOM_AUTO_SET_THRESHOLD:/* Compute once and use */
                    threshold = sketch.getCurrentCustomThreshold();
                    break;
                default:/* Auto set to max anomaly score from train */
                    threshold = sketch.getCurrentThreshold();
                    break;
            }
            for (int eachScore = 0; eachScore < scores.size(); eachScore++) {/* process each score */
                if (scores.get(eachScore) > threshold) /* Attach points above threshold */
                {
                    anomalyIndices.add(Integer.valueOf(eachScore));
                } else {
                    normalIndices.add(Integer.valueOf(eachScore));
                }
            }
        } else {
            // criterionValue is a fraction of n, and the count truncates: 25 points at 0.1 give 2
            // anomalies. Together the two index lists cover every point exactly once.
            int netAnomalyCount = (int) (n * criterionValue);
            ArrayList<Double> sortedList = new ArrayList<>(scores);
            ArrayList<Double> anomalyScoresCopy = new ArrayList<>(scores);
            Collections.sort(sortedList, Collections.reverseOrder());

            for (int eachScore = 0; eachScore < sortedList.size(); eachScore++) {
                /* make affected anomalyScores slightly bigger to distinguish duplicates */
                double value = sortedList.get(eachScore);
                // The slot just taken is raised by 1.0 so that indexOf finds the next occurrence
                // of an equal score. For scores [0.5, 0.9, 0.5], the sorted order 0.9, 0.5, 0.5
                // yields indices 1, 0, 2.
                int index = anomalyScoresCopy.indexOf(Double.valueOf(value));
                if (eachScore < netAnomalyCount) {
                    anomalyIndices.add(Integer.valueOf(index));
                } else {
                    normalIndices.add(Integer.valueOf(index));
                }
                anomalyScoresCopy.set(index, value + 1.0);
            }
        }
        // Sorting makes the explanation maps list anomalies in ascending point order.
        Collections.sort(anomalyIndices); /* Sort the list of anomaly indices */
        int anomalyIndex = 0;
        double eachElement = 0.0;
        String attributeName = null;
        /* if any variable(feature) is constant, avoid it */
        int[] pendingDeletions = sketch.getPendingDeletions();
        HashSet<Integer> pendingDeletionsSet = new HashSet<Integer>();
        if (pendingDeletions != null) {
            if (pendingDeletions.length != 0) {
                for (int val : pendingDeletions) {
                    pendingDeletionsSet.add(val);
                }
            }
        }
        Map<String, Double> identifiedAttributes = null;
        Map<String, Map<String, Map<String, Double>>> contributingAttributes = null;
        Map<String, Map<String, Double>> riseOrFall = null;
        RealVector columnProjection = null;
        ConceptDriftTracker conceptDriftTracker = sketch.getConceptDriftTracker();
        // The drift tracker sees the anomaly indices of every query, before any explanation work
        // is done.
        conceptDriftTracker.update(anomalyIndices, n);
        if (anomalyIndices != null) {
            if (deepExplain) {
                deepExplanation = new LinkedHashMap<Integer, Map<String, Map<String, Map<String, Double>>>>();
            } else {
                explanation = new LinkedHashMap<Integer, Map<String, Double>>();
            }
            // Without names, attributes are keyed by their row index as a string.
            boolean hasOrder = attributeOrder == null ? false : (attributeOrder.length != 0);
            for (int eachAnomaly = 0; eachAnomaly < anomalyIndices.size(); eachAnomaly++) {
                if (deepExplain) {
                    contributingAttributes = new LinkedHashMap<String, Map<String, Map<String, Double>>>();
                } else {
                    identifiedAttributes = new HashMap<String, Double>();
                }
                anomalyIndex = anomalyIndices.get(eachAnomaly);

                // This is the residual of the anomalous point. Only features with a nonzero
                // residual entry are reported.
                columnProjection = projection.getColumnVector(anomalyIndex);
                for (int eachAttribute = 0; eachAttribute < columnProjection.getDimension(); eachAttribute++) {
                    attributeName = hasOrder ? attributeOrder[eachAttribute] : String.valueOf(eachAttribute);
                    eachElement = columnProjection.getEntry(eachAttribute);
                    if (eachElement != 0.0) {
                        if (deepExplain) {
                            /* Compute only if valid feature */
                            if (!pendingDeletionsSet.contains(eachAttribute)) {
                                riseOrFall = new HashMap<String, Map<String, Double>>();
                                /* multivariate : since a row is a feature vector, get corresponding feature */
                                List<Double> lookUp = getDataForRPCA(eachAttribute);

                                /* Add the selected attribute data points wrt anomalyIndex */
                                int trainingPoints = lookUp.size();
                                // The anomalous value is appended after the history, so it sits at
                                // index trainingPoints. Seasonal models take it from the raw query
                                // matrix rather than the scaled input.
                                lookUp.add(isSeasonal
                                        ? seasonalityHandler.getRawQueryDataMatrix().getEntry(eachAttribute, anomalyIndex)
                                        : currentPoints.getEntry(eachAttribute, anomalyIndex));
                                try {
                                    // This local holds the start time. The field of the same name
                                    // accumulates total RPCA milliseconds across calls.
                                    long rpcaTime = System.currentTimeMillis();
                                    OutlierDetector outlierDetector = (new OutlierDetector()).setLogLevel(Level.FINE);
                                    outlierDetector.detectOutlier(lookUp, doADFT, forceDiff, isCount, isPercentage,
                                            reportAsInteger, suppressNegatives, trainingPoints, 1, rpcaRecentPoints,
                                            leastSeason, rpcaThreshold, rpcaFilterAnomaliesBelow,
                                            rpcaFilterLowerAnomaliesBelow, rpcaFilterUpperAnomaliesBelow);
                                    this.rpcaTime += (System.currentTimeMillis() - rpcaTime);
                                    // The attribute is labelled Fall or Rise from the first lower
                                    // or upper anomaly RPCA reports. When RPCA reports none, it is
                                    // recorded under CombinatorialEffect with an empty map.
                                    if (!outlierDetector.getAnomalies().isEmpty()) {/* Ensure not empty */
                                        if (!outlierDetector.getLowerAnomalies().isEmpty()) {
                                            riseOrFall.put("Fall",
                                                    outlierDetector.getLowerAnomalies().get(0));
                                        }
                                        if (!outlierDetector.getUpperAnomalies().isEmpty()) {
                                            riseOrFall.put("Rise",
                                                    outlierDetector.getUpperAnomalies().get(0));
                                        }
                                    } else {
                                        riseOrFall.put("CombinatorialEffect", new HashMap<String, Double>());
                                    }
                                } catch (InputDataException rpcaException) {/* Insufficient data in lookUp */
                                    // Only an insufficient-data error is absorbed and recorded
                                    // against the attribute; any other RPCA input error aborts
                                    // detect.
                                    if (rpcaException.getErrorCode() != (InputDataException
                                            .getCode(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT))) {
                                        throw rpcaException;
                                    }
                                    riseOrFall.put("Insufficient lookUp data", new HashMap<String, Double>());
                                }
                                /* Update the deep map with above values as its property */
                                contributingAttributes.put(attributeName, riseOrFall);
                            }
                        } else {/* attach contributing attribute */
                            // The reported values are the raw query values, not the scaled ones
                            // used for scoring.
                            identifiedAttributes.put(attributeName,
                                    isSeasonal
                                            ? seasonalityHandler.getRawQueryDataMatrix().getEntry(eachAttribute,
                                                    anomalyIndex)
                                            : currentPoints.getEntry(eachAttribute, anomalyIndex));
                        }
                    }
                }
                if (deepExplain) {
                    deepExplanation.put(anomalyIndex, contributingAttributes);
                } else {
                    explanation.put(anomalyIndex, identifiedAttributes);
                }
            }
        }

        // Only points classified as normal feed the sketch and the custom threshold, so anomalies
        // do not shift the model. The lookUp, however, receives every query point.
        if (updateOnQuery) {
            if (deepExplain) {/* Update the lookUp used to reference time Series data for anomalous points */
                if (isSeasonal) {
                    updateLookUp(seasonalityHandler.getRawQueryDataMatrix());
                } else {
                    updateLookUp(currentPoints);
                }
            }
            if (normalIndices.size() > 0) {
                // The submatrix only fixes the shape (features by number of normal points). Every
                // column is then overwritten with the i-th normal point.
                processedNormalPoints = normalizedLatestInput.getSubMatrix(0, featureSpace - 1, 0, normalIndices.size() - 1);/* Copy all the features of normal points */
                List<Double> normalPointScores = IntStream.range(0, normalIndices.size()).mapToDouble(i -> {
                    processedNormalPoints.setColumnMatrix(i, normalizedLatestInput.getColumnMatrix(normalIndices.get(i)));
                    return scores.get(normalIndices.get(i));
                }).boxed().collect(Collectors.toList());
                /* Re-compute the custom threshold */
                if (criterion.equals(MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD)) {
                    updateThreshold(normalPointScores);
                }
                /* update the sketch */
                if (sketchingAlgorithm.equals(MatrixSketchingType.SKETCH_UPDATE)) {
                    sketchUpdate(getSketchUpdateMatrix(), processedNormalPoints, featureSpace, ell, reducedDimension);
                } else {
                    randomizedSketchUpdate(getRandomizedSketchUpdateMatrix(), processedNormalPoints, featureSpace, ell,
                            reducedDimension);
                }
            }
        }
    }

    /**
     * Add points to existing sketch
     * 
     * @param updateMatrix
     *            matrix of update points.
     * @throws ZMLException
     */
    protected void addToSketch(RealMatrix updateMatrix, RealMatrix rawUpdateMatrix, Boolean isSeasonal)
            throws ZMLException {
        MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
        int featureSpace = sketch.getNoOfFeatures();
        int ell = sketch.getEll();
        int reducedDimension = sketch.getReducedDimension();

        // The lookUp receives the values before scaling. Seasonal models store the raw series
        // instead of the update matrix.
        if (sketch.isDeepExplain()) {
            if (isSeasonal) {
                updateLookUp(rawUpdateMatrix);
            } else {
                updateLookUp(updateMatrix);
            }
        }
        /* update ranges for each feature */
        double[] scalingRanges = sketch.getScalingRanges();
        // Ranges are widened before scaling, so the update points are scaled with the raised
        // ranges.
        if (scalingRanges != null) {
            scalingRanges = updateScalingRanges(updateMatrix);
            StreamingAnomalyDetector.preNormalize(updateMatrix, scalingRanges, sketch.getMinRanges());
        }
        if (sketch.normalize()) {
            StreamingAnomalyDetector.normalize(updateMatrix);
        }
        if (sketchingAlgorithm == MatrixSketchingType.SKETCH_UPDATE) {
            sketchUpdate(getSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
        } else {
            randomizedSketchUpdate(getRandomizedSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
        }
        /* Recompute threshold */
        computeScores(projection(updateMatrix));
        // Scores of the update points extend the running statistics for the custom threshold. The
        // max-score threshold is left unchanged.
        updateThreshold(scores);
    }

    /**
     * Add points to existing sketch
     * 
     * @param updateMatrix
     *            matrix of update points.
     * @param updateLookUpTable
     *            add data to lookUpTable
     * 
     * @throws ZMLException
     */
    protected void addToSketch(RealMatrix updateMatrix, boolean updateLookUpTable) throws ZMLException {
        // Same steps as the other overload, except the lookUp update is optional and always takes
        // updateMatrix, with no raw seasonal data.
        MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
        int featureSpace = sketch.getNoOfFeatures();
        int ell = sketch.getEll();
        int reducedDimension = sketch.getReducedDimension();
        if (updateLookUpTable) {
            updateLookUp(updateMatrix);
        }
        /* update ranges for each feature */
        double[] scalingRanges = sketch.getScalingRanges();
        if (scalingRanges != null) {
            scalingRanges = updateScalingRanges(updateMatrix);
            StreamingAnomalyDetector.preNormalize(updateMatrix, scalingRanges, sketch.getMinRanges());
        }
        if (sketch.normalize()) {
            StreamingAnomalyDetector.normalize(updateMatrix);
        }
        if (sketchingAlgorithm == MatrixSketchingType.SKETCH_UPDATE) {
            sketchUpdate(getSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
        } else {
            randomizedSketchUpdate(getRandomizedSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
        }
        /* Recompute threshold */
        computeScores(projection(updateMatrix));
        updateThreshold(scores);
    }

    /**
     * Update the sketch of matrix using Frequent Directions algorithm
     * 
     * @param sketchUpdateMatrix
     *            the past sketch <b>S</b>
     * @param currentPoints
     *            new points <b>Q</b> to be added to <b>S</b>
     * @param featureSpace
     *            number of features(i.e. number of points in <b>S</b> and rows in <b>Q</b>)
     * @param ell
     *            Number of columns in updated sketch
     * @param reducedDimension
     *            Number of columns in left singular vector
     */
    private void sketchUpdate(RealMatrix sketchUpdateMatrix, RealMatrix currentPoints, int featureSpace, int ell,
            int reducedDimension) {
        // On the first call the past sketch is null, and the whole batch is decomposed.
        RealMatrix sketchMatrix = frameSketch(sketchUpdateMatrix, currentPoints, featureSpace, ell);
        /* Perform SVD on combined sketch */
        SingularValueDecomposition svd = new SingularValueDecomposition(sketchMatrix);
        RealMatrix u = svd.getU();
        // Commons Math returns a compact U with min(features, columns) columns. A batch with fewer
        // points than reducedDimension therefore shrinks reducedDimension, including the stored
        // value, for all later updates.
        if (u.getColumnDimension() < reducedDimension) {
            reducedDimension = u.getColumnDimension();
            sketch.setReducedDimension(reducedDimension);
        }
        RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
        setUReducedDimension(uReducedDimension);/* Consume the sketch */
        // ell becomes U's column count and is stored, so the next frame appends that many sketch
        // columns. After a batch with at least featureSpace points, ell equals featureSpace.
        ell = u.getColumnDimension();
        sketch.setEll(ell);
        RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);/* Consume the sketch */
        double[] singularValues = svd.getSingularValues();
        double[] singularValues_Ell = new double[ell];
        // Frequent Directions shrink: each squared singular value loses the square of the smallest
        // kept one. Values 5, 4 and 3 with ell 3 become 4, about 2.65 and 0, so the last sketch
        // column is always zero.
        for (int eachValue = 0; eachValue < ell; eachValue++) {
            singularValues_Ell[eachValue] = Math.sqrt((singularValues[eachValue] * singularValues[eachValue])
                    - (singularValues[ell - 1] * singularValues[ell - 1]));
        }
        DiagonalMatrix s_Ell = new DiagonalMatrix(singularValues_Ell);
        // The new sketch is U_ell times the shrunk diagonal, featureSpace by ell.
        sketchUpdateMatrix = s_Ell.preMultiply(u_Ell);/* Get the updated sketch */
        setSketchUpdateMatrix(sketchUpdateMatrix);
    }

    /**
     * Update the sketch using Fast Randomized SVD Streaming algorithm
     * 
     * @param randomizedSketchUpdateMatrix
     *            the past sketch <b>S</b>
     * @param currentPoints
     *            new points <b>Q</b> to be added to <b>S</b>
     * @param featureSpace
     *            number of features(i.e. number of points in <b>S</b> and rows in <b>Q</b>)
     * @param ell
     *            Number of columns in updated sketch
     * @param reducedDimension
     *            number of columns in left singular vector
     */
    private void randomizedSketchUpdate(RealMatrix randomizedSketchUpdateMatrix, RealMatrix currentPoints,
            int featureSpace, int ell, int reducedDimension) {
        RealMatrix sketchMatrix = frameSketch(randomizedSketchUpdateMatrix, currentPoints, featureSpace, ell);
        /* Compute RandomRealMatrix */
        RealMatrix random = MatrixUtils.createRealMatrix(featureSpace, 100 * ell);
        Random r = new Random();
        for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
            for (int eachPoint = 0; eachPoint < 100 * ell; eachPoint++) {
                random.setEntry(eachFeature, eachPoint, r.nextGaussian() * 0.1);
            }
        }
        // This product is featureSpace square. Its eigenvalues are the squared singular values of
        // the sketch, which is why the shrink below takes square roots of eigenvalues without
        // squaring them.
        RealMatrix matrixT = sketchMatrix.multiply(sketchMatrix.transpose());
        RealMatrix matrixTRandom = matrixT.multiply(random);
        /* Perform QR Decomposition on MatrixT * Random */
        QRDecomposition qrd = new QRDecomposition(matrixTRandom);
        RealMatrix q = qrd.getQ();
        RealMatrix qTMatrixT = q.transpose().multiply(matrixT);
        RealMatrix qTMatrixTQ = qTMatrixT.multiply(q);
        /* Perform Eigendecomposition on qTMatrixTQ */
        EigenDecomposition ed = new EigenDecomposition(qTMatrixTQ);
        List<Double> eigenValues = DoubleStream.of(ed.getRealEigenvalues()).boxed().collect(Collectors.toList());
        ArrayList<Double> eigenValuesCopy = new ArrayList<>(eigenValues);
        ArrayList<Double> sortedList = new ArrayList<>(eigenValues);
        Collections.sort(sortedList, Collections.reverseOrder());
        RealMatrix v = ed.getV();
        RealMatrix vSort = v.copy();
        double value = 0.0;
        int index = 0;
        /* Sort vSort based on eigenvalues */
        for (int i = 0; i < sortedList.size(); i++) {
            value = sortedList.get(i);
            index = eigenValuesCopy.indexOf(value);
            vSort.setColumnMatrix(i, v.getColumnMatrix(index));
            eigenValuesCopy.set(index, value + 1.0);
        }
        RealMatrix u = q.multiply(vSort);
        /* THis consumes the sketch ! */
        RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
        setUReducedDimension(uReducedDimension);
        RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);
        /* Obtain sigma square ell */
        double[] sve = new double[ell];
        for (int i = 0; i < ell; i++) {
            // This is the same shrink as sketchUpdate, applied to eigenvalues: 25, 16 and 9 with
            // ell 3 give 4, about 2.65 and 0.
            sve[i] = Math.sqrt(sortedList.get(i) - sortedList.get(ell - 1));
        }
        DiagonalMatrix s_Ell = new DiagonalMatrix(sve);
        randomizedSketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
        setRandomizedSketchUpdateMatrix(randomizedSketchUpdateMatrix);
    }

    /**
     * Creates sketch matrix
     * 
     * @param pastSketch
     *            Past sketch
     * @param currentPoints
     *            Current data points
     * @param featureSpace
     *            Total number of features
     * @param ell
     *            Number of columns in sketch
     */
    private RealMatrix frameSketch(RealMatrix pastSketch, RealMatrix currentPoints, int featureSpace, int ell) {
        RealMatrix currentSketch = null;
        /* If old sketch is empty
         * sketch is the current points */
        if (pastSketch == null) {
            // The points are copied so the sketch does not share storage with the caller's matrix.
            currentSketch = currentPoints.copy();
        }
        /* Else, if old sketch has features */
        else {
            // ell must equal pastSketch's column count. Each row is the past sketch row followed
            // by the new points' row, so the width is ell plus the number of points.
            currentSketch = MatrixUtils.createRealMatrix(featureSpace, currentPoints.getColumnDimension() + ell);
            RealVector vector = null;
            for (int eachRow = 0; eachRow < pastSketch.getRowDimension(); eachRow++) {
                vector = pastSketch.getRowVector(eachRow);
                vector = vector.append(currentPoints.getRowVector(eachRow));
                currentSketch.setRowVector(eachRow, vector);
            }
        }
        return currentSketch;
    }

    /**
     *
     * @param normalizedNewPoints
     * @return projected data points
     * @throws ZMLException
     */
    private RealMatrix projection(RealMatrix normalizedNewPoints) throws ZMLException {
        if (sketch == null) {
            throw new ZMLException(6024,
                    "Sketch Matrix is null!", null);
        }
        // Scores are reset here, so callers must run computeScores on the result before reading
        // them.
        scores = new ArrayList<>();
        int featureSpace = sketch.getNoOfFeatures();
        /* Compute the residual */
        RealMatrix identityMatrix = MatrixUtils.createRealIdentityMatrix(featureSpace);
        RealMatrix uReducedDimension = getUReducedDimension();
        try {
            RealMatrix product = uReducedDimension.multiply(uReducedDimension.transpose());
            RealMatrix identityProductDiff = identityMatrix.subtract(product);

            return identityProductDiff.multiply(normalizedNewPoints);
        } catch (DimensionMismatchException dMException) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
                    "Incompatible data dimensions " + dMException.getMessage());
        }
    }

    /**
     * Update the custom threshold parameters
     *
     * @param scores
     */
    private void updateThreshold(List<Double> scores) {
        double previousSize = sketch.getCurrentSize();
        double previousMean = sketch.getCurrentMean();
        double previousVariance = sketch.getCurrentVariance();
        double newPoint = 0.0;
        double currentSize = previousSize;
        double currentMean = 0.0;
        double currentVariance = 0.0;
        // One-pass update of count, mean and sample variance. Size 4, mean 2, variance 1 plus a
        // new score of 7 gives size 5, mean 3 and variance (3*1 + 4*5)/4 = 5.75.
        for (int eachScore = 0; eachScore < scores.size(); eachScore++) {
            newPoint = scores.get(eachScore);
            currentSize = currentSize + 1;
            currentMean = (((previousMean * (currentSize - 1)) + newPoint) / currentSize);
            currentVariance = ((currentSize - 2) * previousVariance
                    + (newPoint - currentMean) * (newPoint - previousMean)) / (currentSize - 1);
            /* Carry the running statistics over to the next score */
            previousMean = currentMean;
            previousVariance = currentVariance;
        }
        sketch.setCurrentSize(currentSize);
        sketch.setCurrentMean(currentMean);
        sketch.setCurrentVariance(currentVariance);
        sketch.setCurrentCustomThreshold(currentMean + Math.sqrt(currentVariance));
    }

    /**
     * Compute anomaly score of data points based on projection
     *
     * @param projection
     *            Projected residual matrix
     */
    private void computeScores(RealMatrix projection) {
        // Each score is the Euclidean norm of a residual column. A NaN norm is recorded as 0.
        scores = IntStream.range(0, projection.getColumnDimension()).mapToObj(projection::getColumnVector)
                .mapToDouble(RealVector::getNorm).map(score -> {
                    if (Double.isNaN(score)) {
                        score = 0.0;
                    }
                    return score;
                }).boxed().collect(Collectors.toList());
    }

    /**
     * Prepare data points for root cause analysis using RPCA
     *
     * @param eachAttribute
     *            attribute to be extracted from lookUp
     */
    private List<Double> getDataForRPCA(int eachAttribute) {
        RealMatrix lookUp = getLookUp();
        // Without a lookUp the history is empty. The returned list must be mutable because detect
        // appends to it.
        if (lookUp == null) {
            return new ArrayList<Double>();
        }
        // multivariate : since a row is a feature vector, get corresponding feature
        double[] lookUpArray = lookUp.getRow(eachAttribute);
        return DoubleStream.of(lookUpArray).boxed().collect(Collectors.toList());
    }

    /**
     * Remove unnecessary points from the lookUp table
     *
     * @param trainingPoints
     * @param retainDimension
     */
    protected RealMatrix trimLookUp(RealMatrix trainingPoints, int retainDimension) {
        int totalPoints = trainingPoints.getColumnDimension();
        // Keeps the newest retainDimension columns, the rightmost ones. With 500 columns and
        // retain 300, columns 200 to 499 are kept; with fewer columns the input is returned as is.
        if (totalPoints < retainDimension) {
            return trainingPoints;
        }
        return trainingPoints.getSubMatrix(0, trainingPoints.getRowDimension() - 1, totalPoints - retainDimension,
                totalPoints - 1);
    }

    /**
     * Populate the lookUp that is used to reference data points
     *
     * @param updateLookUpMatrix
     */
    protected void updateLookUp(RealMatrix updateLookUpMatrix) {
        RealMatrix previousLookUp = getLookUp();
        int featureSpace = updateLookUpMatrix.getRowDimension();
        int updatePoints = updateLookUpMatrix.getColumnDimension();
        int previousPoints = previousLookUp == null ? 0 : previousLookUp.getColumnDimension();
        int totalPoints = updatePoints + previousPoints;
        // Example: 10 features, 400 stored and 50 new points give 450 columns; 4500 entries reach
        // the cap, so the width becomes 409.
        int compatibleDimension = getCompatibleDimension(featureSpace, totalPoints);
        int eachUpdateColumn = compatibleDimension - 1;
        RealMatrix updatedMatrix = MatrixUtils.createRealMatrix(featureSpace, compatibleDimension);
        // Fill recent trainingPoints first
        for (int eachcolumn = updatePoints - 1; eachcolumn >= 0 && eachUpdateColumn >= 0; eachcolumn--, eachUpdateColumn--) {
            updatedMatrix.setColumn(eachUpdateColumn, updateLookUpMatrix.getColumn(eachcolumn));
        }
        if (previousLookUp != null) {
            for (int eachColumn = previousPoints - 1; eachColumn >= 0 && eachUpdateColumn >= 0; eachColumn--, eachUpdateColumn--) {
                updatedMatrix.setColumn(eachUpdateColumn, previousLookUp.getColumn(eachColumn));
            }
        }
        setLookUp(updatedMatrix);
    }

    /**
     * Raise the stored scaling range of each feature to the maximum value of the update points,
     * less the feature's stored minimum when there is one
     *
     * @param updatePoints
     */
    private double[] updateScalingRanges(RealMatrix updatePoints) {
        double[] scalingRanges = sketch.getScalingRanges();
        double[] minRanges = sketch.getMinRanges();
        double currentMaxValue = 0.0;
        for (int eachRow = 0; eachRow < sketch.getNoOfFeatures(); eachRow++) {
            currentMaxValue = updatePoints.getRowVector(eachRow).getMaxValue() - (minRanges == null ? 0 : minRanges[eachRow]);
            // Ranges only ever grow; a smaller maximum leaves the stored range unchanged.
            if (scalingRanges[eachRow] < currentMaxValue) {
                scalingRanges[eachRow] = currentMaxValue;
            }
        }
        sketch.setScalingRanges(scalingRanges);
        return scalingRanges;
    }

    /**
     *
     * Optimize created matrix dimension depending on feature space
     *
     * @param featureSpace
     * @param dimension
     */
    private int getCompatibleDimension(int featureSpace, int dimension) {
        // With 10 features, any width whose total reaches 4096 entries becomes 409.
        if ((featureSpace * dimension) >= MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND) {// cap the total number of entries at 4096
            return MatrixSketchingParameters.REAL_MATRIX_UPPER_BOUND / featureSpace;
        }
        return dimension;
    }

    /**
     * @return the scores
     */
    protected List<Double> getAnomalyScores() {
        return scores;
    }

    /**
     * @return the normalIndices
     */
    public List<Integer> getNormalIndices() {
        return normalIndices;
    }

    /**
     * @param normalIndices
     *            the normalIndices to set
     */
    protected MatrixSketching setNormalIndices(List<Integer> normalIndices) {
        this.normalIndices = normalIndices;
        return this;
    }

    /**
     * @return the anomalyIndices
     */
    public List<Integer> getAnomalyIndices() {
        return anomalyIndices;
    }

    /**
     * @param anomalyIndices
     *            the anomalyIndices to set
     */
    protected MatrixSketching setAnomalyIndices(List<Integer> anomalyIndices) {
        this.anomalyIndices = anomalyIndices;
        return this;
    }

    /**
     * @return the explanation
     */
    public Map<Integer, Map<String, Double>> getExplanation() {
        return explanation;
    }

    /**
     * @param explanation
     *            the explanation to set
     */
    protected MatrixSketching setExplanation(Map<Integer, Map<String, Double>> explanation) {
        this.explanation = explanation;
        return this;
    }

    /**
     * @return the deepExplanation
     */
    public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
        return deepExplanation;
    }

    /**
     * @param deepExplanation
     *            the deepExplanation to set
     */
    protected MatrixSketching setDeepExplanation(
            Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
        this.deepExplanation = deepExplanation;
        return this;
    }

    /**
     * @return the sketch
     */
    public SketchMatrix getSketch() {
        // Requires a trained or restored model, because uReducedDimension is read without a null
        // check.
        if (getSketchUpdateMatrix() != null) {
            sketch.setSketchUpdateMatrix(getSketchUpdateMatrix().getData());
        }
        if (getRandomizedSketchUpdateMatrix() != null) {
            sketch.setRandomizedSketchUpdateMatrix(getRandomizedSketchUpdateMatrix().getData());
        }
        sketch.setUReducedDimension(getUReducedDimension().getData());
        if (getLookUp() != null) {
            sketch.setLookUp(lookUp.getData());
        }
        return sketch;
    }

    /**
     * @param sketch
     *            the sketch to set
     */
    public void setSketch(SketchMatrix sketch) {
        this.sketch = sketch;
        if (this.sketch.getSketchUpdateMatrix() != null) {
            setSketchUpdateMatrix(MatrixUtils.createRealMatrix(this.sketch.getSketchUpdateMatrix()));
        }
        if (this.sketch.getRandomizedSketchUpdateMatrix() != null) {
            setRandomizedSketchUpdateMatrix(
                    MatrixUtils.createRealMatrix(this.sketch.getRandomizedSketchUpdateMatrix()));
        }
        // The stored uReducedDimension array must be present, because it is read unconditionally.
        setUReducedDimension(MatrixUtils.createRealMatrix(this.sketch.getUReducedDimension()));
        if (this.sketch.getLookUp() != null) {
            setLookUp(MatrixUtils.createRealMatrix(this.sketch.getLookUp()));
        }
    }

    /**
     * @return the processedNormalPoints
     */
    protected RealMatrix getProcessedNormalPoints() {
        return processedNormalPoints;
    }

    /**
     * @return the seasonalityProfile
     */
    public SeasonalityHandler getSeasonalityProfile() {
        return seasonalityProfile;
    }

    /**
     * @param seasonalityProfile
     *            the seasonalityProfile to set
     */
    public MatrixSketching setSeasonalityProfile(SeasonalityHandler seasonalityProfile) {
        this.seasonalityProfile = seasonalityProfile;
        return this;
    }

    /**
     * @return the isSeasonalModel.</br>
     *         <code>true</code> if data points are univariate time series data</br>
     *         <code>false</code> if data points are multivariate
     */
    public boolean isSeasonalModel() {
        return isSeasonalModel;
    }

    /**
     * @param isSeasonalModel
     *            the isSeasonalModel to set
     */
    public MatrixSketching setSeasonalModel(boolean isSeasonalModel) {
        this.isSeasonalModel = isSeasonalModel;
        return this;
    }

    /**
     * @return the conceptDriftIdentified
     */
    public boolean isConceptDriftIdentified() {
        return conceptDriftIdentified;
    }

    /**
     * @param conceptDriftIdentified
     *            the conceptDriftIdentified to set
     */
    public MatrixSketching setConceptDriftIdentified(boolean conceptDriftIdentified) {
        this.conceptDriftIdentified = conceptDriftIdentified;
        return this;
    }

    /**
     * @return the attributeOrder
     */
    public String[] getAttributeOrder() {
        return attributeOrder;
    }

    /**
     * @param attributeOrder
     *            the attributeOrder to set
     */
    public MatrixSketching setAttributeOrder(String[] attributeOrder) {
        this.attributeOrder = attributeOrder;
        return this;
    }

    /**
     * @return the rpcaTime
     */
    protected long getRPCATime() {
        return rpcaTime;
    }

    /**
     * @return the sketchUpdateMatrix
     */
    private RealMatrix getSketchUpdateMatrix() {
        return sketchUpdateMatrix;
    }

    /**
     * @param sketchUpdateMatrix
     *            the sketchUpdateMatrix to set
     */
    private MatrixSketching setSketchUpdateMatrix(RealMatrix sketchUpdateMatrix) {
        this.sketchUpdateMatrix = sketchUpdateMatrix;
        return this;
    }

    /**
     * @return the randomizedSketchUpdateMatrix
     */
    private RealMatrix getRandomizedSketchUpdateMatrix() {
        return randomizedSketchUpdateMatrix;
    }

    /**
     * @param randomizedSketchUpdateMatrix
     *            the randomizedSketchUpdateMatrix to set
     */
    private MatrixSketching setRandomizedSketchUpdateMatrix(RealMatrix randomizedSketchUpdateMatrix) {
        this.randomizedSketchUpdateMatrix = randomizedSketchUpdateMatrix;
        return this;
    }

    /**
     * @return the uReducedDimension
     */
    private RealMatrix getUReducedDimension() {
        return uReducedDimension;
    }

    /**
     * @param uReducedDimension
     *            the uReducedDimension to set
     */
    private MatrixSketching setUReducedDimension(RealMatrix uReducedDimension) {
        this.uReducedDimension = uReducedDimension;
        return this;
    }

    /**
     * @return the lookUp
     */
    private RealMatrix getLookUp() {
        return lookUp;
    }

    /**
     * @param lookUp
     *            the lookUp to set
     */
    private MatrixSketching setLookUp(RealMatrix lookUp) {
        this.lookUp = lookUp;
        return this;
    }
}
