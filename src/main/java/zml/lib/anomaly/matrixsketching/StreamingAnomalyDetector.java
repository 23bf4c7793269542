/*
 * Static entry points that turn CSV lines, number arrays or name-to-value maps into Commons Math
 * matrices and drive a MatrixSketching instance through training, updating and anomaly detection.
 * Training and retraining parse data into one row per observation. Incremental updates and queries
 * use the transposed layout: one row per feature, one column per point, with the row count checked
 * against the model's feature count. A fresh SeasonalityHandler is made per call; on seasonal
 * paths it strips seasonality before sketching. Its timestamps, interval and last timestamp are
 * carried onto the model after training, retraining, map queries and seasonal updates. The
 * on-the-fly methods train and detect in one call without a stored model, and two protected
 * helpers scale matrices in place.
 */
package zml.lib.anomaly.matrixsketching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

/**
 * Every member is static and the only field is the logger, so calls share no state here; what
 * persists between calls lives in the SketchMatrix objects passed in and returned.
 */
public class StreamingAnomalyDetector {

	private static final Logger LOGGER = Logger.getLogger(StreamingAnomalyDetector.class.getName());

	/**
	 * Builds a new model from CSV lines. It checks the size and the seasonal settings, turns the
	 * lines into a matrix with one row per observation (removing seasonality first when asked) and
	 * sketches it with the chosen algorithm. It then stamps timing data and the seasonal flag onto
	 * the resulting sketch. Null or too-short input fails before any parsing.
	 */
	public static SketchMatrix train(List<String> trainingList, MatrixSketchingParameters parameters) throws ZMLException {
		double[][] completeTrainingData = null;
		if(trainingList == null)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Training data is required ! ");
		if(trainingList.size() < MatrixSketchingParameters.MIN_OBSERVATIONS)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 7 training points are required ! ");
		// A seasonal model needs both deepExplain and a seasonality value; either missing ends the
		// call with a ParameterException before any data is read.
		if (parameters.isSeasonal()) {
			if(!parameters.isDeepExplain())
				throw new ParameterException(6046, "seasonal model is supported only when deepExplain is enabled !");
			if(parameters.getSeasonality() == null)
				throw new ParameterException(6034, "If seasonal model, mention the seasonality also ! Available seasonality - HOURLY|DAILY|WEEKLY|MONTHLY ");
		}
		MatrixSketching matrixSketch = new MatrixSketching();
		long coreProcessTime = System.currentTimeMillis();
		SeasonalityHandler seasonalityHandler = new SeasonalityHandler();
		// Both branches must yield the same layout, since the log below reads the row count as
		// points and the first row's length as the feature count.
		if(parameters.isSeasonal()) // for seasonal model
			completeTrainingData = seasonalityHandler.removeSeasonalityInData(trainingList, parameters, true);
		else 
			completeTrainingData = getDataMatrix(trainingList);
		
		// The handler is passed even on the non-seasonal path, together with the seasonal flag, so
		// the sketch receives the same handler object whichever branch ran.
		matrixSketch.train(completeTrainingData, parameters.getSketchingAlgorithm(), parameters.isDeepExplain(), parameters.preScale(), parameters.getCDIdentificationWindow(), parameters.getConceptDriftTolerance(), parameters.getAttributeOrder(), seasonalityHandler, parameters.isSeasonal());
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		SketchMatrix model = matrixSketch.getSketch();
		// Timestamps, interval and last timestamp are read from the handler after training and
		// copied onto the model; the incremental seasonal update later appends to this timestamp
		// list.
		model.setTimeStamps(seasonalityHandler.getTimeStamps());
		model.setInterval(seasonalityHandler.getInterval());
		model.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
		model.setSeasonalModel(parameters.isSeasonal());
		LOGGER.log(Level.INFO, "MX train: [trainPoints: {0}; featureSpace : {1}; deepExplain: {2}; coreProcessTime: {3} ms]", new Object[] {completeTrainingData.length, completeTrainingData[0].length, parameters.isDeepExplain(), coreProcessTime});
		return model;
	}

	/**
	 * Updates a trained model in one of two ways, chosen by parameters.isRetrain(). Retraining
	 * builds a fresh sketch from the update points alone, keeping the old model's algorithm,
	 * attribute order, deepExplain and seasonal flag. Otherwise the points are folded into the
	 * existing sketch. Either way the update's feature count must equal the model's, or
	 * INPUT_DATA_INCOMPATIBLE is thrown.
	 */
	public static SketchMatrix updateModel(List<String> updateList, SketchMatrix sketchMatrix, MatrixSketchingParameters parameters) throws ZMLException {
		if(updateList == null)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Update data is required ! ");
		if(updateList.isEmpty())
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 1 update point is required ! ");

		SeasonalityHandler seasonalityHandler = new SeasonalityHandler();
		// Only the retrain branch reads this copy; the incremental branch hands updateList itself
		// to the parser and the seasonal handler.
		List<String> updateCopyList = new ArrayList<>(updateList);
		// The deepExplain check reads the stored model rather than the parameters, since both
		// update paths run with the model's own deepExplain setting.
		if (parameters.isSeasonal()) {
			if(!sketchMatrix.isDeepExplain())
				throw new ParameterException(6046, "seasonal model is supported only when deepExplain is enabled !");
			if(parameters.getSeasonality() == null)
				throw new ParameterException(6035, "If seasonal model, mention the seasonality also ! Available seasonality - HOURLY|DAILY|WEEKLY|MONTHLY ");
		}
		if(parameters.isRetrain()) {
			long coreProcessTime = System.currentTimeMillis();
			// Drift window and tolerance come from the model's tracker when it has one, so a
			// retrain keeps the drift settings it was built with; the parameter values are used
			// only when no tracker exists.
			int cdIdentificationWindow = sketchMatrix.getConceptDriftTracker() == null ? parameters.getCDIdentificationWindow() : sketchMatrix.getConceptDriftTracker().getCDIdentificationWindow();
			double conceptDriftTolerance = sketchMatrix.getConceptDriftTracker() == null ? parameters.getConceptDriftTolerance() : sketchMatrix.getConceptDriftTracker().getConceptDriftTolerance();
			// Retraining uses the same row-per-observation layout as train, which is why the
			// feature count is read from the first row's length.
			double[][] updateMatrix = parameters.isSeasonal() ? seasonalityHandler.removeSeasonalityInData(updateCopyList, parameters, true) : getDataMatrix(updateCopyList);
			int updateFeatureSpace = updateMatrix[0].length;
			int trainFeatureSpace = sketchMatrix.getNoOfFeatures();
			if(updateFeatureSpace != trainFeatureSpace)
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in feature space U"+updateFeatureSpace+"!=T"+trainFeatureSpace);
			MatrixSketching matrixSketching = new MatrixSketching();
			// preScale is the only sketch-shaping setting still taken from the parameters; the
			// algorithm, deepExplain, attribute order and seasonal flag come from the old model.
			matrixSketching.train(updateMatrix, sketchMatrix.getSketchingAlgorithm(), sketchMatrix.isDeepExplain(), parameters.preScale(), cdIdentificationWindow,  conceptDriftTolerance, sketchMatrix.getAttributeOrder(), seasonalityHandler, sketchMatrix.isSeasonalModel());
			coreProcessTime = System.currentTimeMillis() - coreProcessTime;
			LOGGER.log(Level.INFO, "MX update: [updatePoints: {0}; featureSpace : {1}; coreProcessTime: {2} ms]", new Object[] {updateMatrix.length, updateMatrix[0].length, coreProcessTime});
			// As in train, the new model takes its timing from the handler.
			SketchMatrix model = matrixSketching.getSketch();
			model.setTimeStamps(seasonalityHandler.getTimeStamps());
			model.setInterval(seasonalityHandler.getInterval());
			model.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
			// The seasonal flag is copied from the old model, not from the parameters, so a
			// retrain keeps the model seasonal or non-seasonal as it was.
			return model.setSeasonalModel(sketchMatrix.isSeasonalModel());
		} else {
			// Incremental path: the data is laid out with one row per feature and one column per
			// point, the shape detect and addToSketch take, so the feature check reads the row
			// count.
			long coreProcessTime = System.currentTimeMillis();
			// Passing false to removeSeasonalityInData must give the transposed layout here, as
			// its row count is compared with the feature count below.
			RealMatrix updateMatrix = parameters.isSeasonal() ? MatrixUtils.createRealMatrix(seasonalityHandler.removeSeasonalityInData(updateList, parameters, false)) : MatrixUtils.createRealMatrix(getTransposedDataMatrix(updateList));
			int updateFeatureSpace = updateMatrix.getRowDimension();
			int trainFeatureSpace = sketchMatrix.getNoOfFeatures();
			if(updateFeatureSpace != trainFeatureSpace)
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in feature space U"+updateFeatureSpace+"!=T"+trainFeatureSpace);
			MatrixSketching matrixSketch = new MatrixSketching();
			// The existing sketch is attached first so that addToSketch extends it instead of
			// starting from an empty detector.
			matrixSketch.setSketch(sketchMatrix);
			// On seasonal updates the handler's raw data, transposed to features by points, is
			// passed alongside the deseasonalised matrix; it is read after removeSeasonalityInData
			// has run on the same handler.
			matrixSketch.addToSketch(updateMatrix, 
							parameters.isSeasonal() ? MatrixUtils.createRealMatrix(seasonalityHandler.getRawData()).transpose() : null,
							sketchMatrix.isSeasonalModel());
			coreProcessTime = System.currentTimeMillis() - coreProcessTime;
			LOGGER.log(Level.INFO, "MX update: [updatePoints: {0}; featureSpace : {1}; coreProcessTime: {2} ms]", new Object[] {updateMatrix.getColumnDimension(), updateMatrix.getRowDimension(), coreProcessTime});
			SketchMatrix model = matrixSketch.getSketch();
			// The raw update points follow the lookUp, so their timestamps follow the model's.
			if (parameters.isSeasonal()) {
				// Timestamps are appended to the model's list rather than replaced, so the list
				// holds the training points followed by each update. Interval and last timestamp
				// are overwritten with the newest values. Non-seasonal updates leave all three as
				// they were.
				model.getTimeStamps().addAll(seasonalityHandler.getTimeStamps());
				model.setInterval(seasonalityHandler.getInterval());
				model.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
			}
			return model;
		}
	}

	/* query with 1d array */
	public static MatrixSketching queryModel(double[] queryRow, SketchMatrix sketch, MatrixSketchingParameters parameters) throws ZMLException {
		// Scores one point given as a plain array: it becomes a single-column matrix whose length
		// must equal the model's feature count, then detect runs with the parameters' settings and
		// no seasonality handler.
		MatrixSketching matrixSketching = new MatrixSketching();		
		matrixSketching.setSketch(sketch);
		// Wrapping the row and then transposing turns a 1 by F matrix into F by 1; for example
		// {2.0, 5.0, 1.0} becomes a column of three rows.
		RealMatrix transposedQueryData = MatrixUtils.createRealMatrix(new double[][] {queryRow}).transpose();
		if(transposedQueryData.getRowDimension() != sketch.getNoOfFeatures())
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in feature space U"+transposedQueryData.getRowDimension()+"!=T"+sketch.getNoOfFeatures());
		long coreProcessTime = System.currentTimeMillis();
		// The seasonal flag comes from the parameters while the handler is null; results such as
		// the anomaly indices are read from this MatrixSketching after the call.
		matrixSketching.detect(transposedQueryData, false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),  parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCriterion(), sketch.getAttributeOrder(), parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, parameters.isSeasonal());
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		LOGGER.log(Level.INFO, "MX query: [queryPoints: {0}, features: {1};  deepExplain: {2}; updateOnQuery: {3}; anomalies: {4}; coreProcessTime: {5} ms; rpcaTime: {6} ms]", new Object[] {transposedQueryData.getColumnDimension(), sketch.getNoOfFeatures(), sketch.isDeepExplain(), parameters.updateOnQuery(),  matrixSketching.getAnomalyIndices().size(), coreProcessTime, matrixSketching.getRPCATime()});
		return matrixSketching;
	}

	/* query with csv */
	public static MatrixSketching queryModel(List<String> queryList, SketchMatrix sketch, MatrixSketchingParameters parameters) throws ZMLException {
		// Scores CSV lines against the model: getTransposedDataMatrix gives one row per feature
		// and one column per line, so the row count is checked against the feature count before
		// detect.
		MatrixSketching matrixSketching = new MatrixSketching();		
		matrixSketching.setSketch(sketch);
		// The list must hold at least one line, since the parser reads the first line to count
		// features.
		RealMatrix transposedQueryData = MatrixUtils.createRealMatrix(getTransposedDataMatrix(queryList));
		if(transposedQueryData.getRowDimension() != sketch.getNoOfFeatures())
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in feature space U"+transposedQueryData.getRowDimension()+"!=T"+sketch.getNoOfFeatures());
		long coreProcessTime = System.currentTimeMillis();
		matrixSketching.detect(transposedQueryData, false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),  parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCriterion(), sketch.getAttributeOrder(), parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, parameters.isSeasonal());
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		LOGGER.log(Level.INFO, "MX query: [queryPoints: {0}, features: {1};  deepExplain: {2}; updateOnQuery: {3}; anomalies: {4}; coreProcessTime: {5} ms; rpcaTime: {6} ms]", new Object[] {transposedQueryData.getColumnDimension(), sketch.getNoOfFeatures(), sketch.isDeepExplain(), parameters.updateOnQuery(), matrixSketching.getAnomalyIndices().size(), coreProcessTime, matrixSketching.getRPCATime()});
		return matrixSketching;
	}

	/* query with jsonData */
	public static MatrixSketching queryModel(Map<String, Double> queryMap, MatrixSketchingParameters parameters, SketchMatrix sketch) throws ZMLException {
		// Scores one point given as attribute name to value. It may first adapt the model's
		// feature space and checks that the seasonal setting matches the model. It then builds a
		// column in the model's attribute order, removes seasonality if the model is seasonal and
		// runs detection. The result carries the drift flag, attribute order and seasonality
		// profile. The caller's map is emptied of every attribute it matched.
		String[] attributeOrder = sketch.getAttributeOrder();
		boolean isDriftInFeatureSpace = parameters.isDriftInFeatureSpace();
		if (isDriftInFeatureSpace) {
			if(!sketch.isDeepExplain())
				throw new ParameterException(6045, "Dynamic Feature space adaptation is supported only when deepExplain is enabled !");
			if(queryMap.size() > MatrixSketchingParameters.MAX_FEATURE_SPACE)
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Currently supports only 100 features !");
			// The adaptation object is not kept; it is created for its effect on the sketch, which
			// is why the attribute order is read again afterwards.
			new DynamicFeatureSpaceAdaptation(sketch, queryMap);
			attributeOrder = sketch.getAttributeOrder();
		}
		// Both seasonality checks compare the parameter with the stored model, so a query must
		// name a seasonality exactly when the model is seasonal.
		if (sketch.isSeasonalModel() && parameters.getSeasonality() == null)
			throw new ParameterException(6038, "If seasonal model, seasonality parameter is mandatory ! Available seasonality - HOURLY|DAILY|WEEKLY|MONTHLY ");
		if(!sketch.isSeasonalModel() && parameters.getSeasonality() != null)
			throw new ParameterException(6047, "seasonality is not allowed. Model is not seasonal !");
		MatrixSketching matrixSketching = new MatrixSketching();		
		matrixSketching.setSketch(sketch);
		long coreProcessTime = System.currentTimeMillis();
		SeasonalityHandler seasonalityHandler = new SeasonalityHandler();
		RealMatrix transposedQueryData = getMatrix(queryMap, attributeOrder, sketch.getPendingDeletions(), sketch.getScalingRanges(), isDriftInFeatureSpace);
		// Seasonal removal runs before the feature check, so the check compares the matrix detect
		// will actually receive.
		transposedQueryData = sketch.isSeasonalModel() ? seasonalityHandler.removeSeasonalityInQueryJSONMatrix(transposedQueryData, parameters, sketch) : transposedQueryData;
		int queryFeatureSpace = transposedQueryData.getRowDimension();
		int trainFeatureSpace = sketch.getNoOfFeatures();
		if(queryFeatureSpace != trainFeatureSpace)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in query feature space Q"+queryFeatureSpace+"!=S"+trainFeatureSpace);
		// The drift tracker is reset before detection when asked. This line and the return
		// statement both dereference the tracker, so this overload needs a model that has one.
		if (parameters.restartConceptDriftTracking())
			sketch.getConceptDriftTracker().restartConceptDriftTracking();
		matrixSketching.detect(transposedQueryData, false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),  parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCriterion(), attributeOrder, parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), seasonalityHandler, sketch.isSeasonalModel());
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		SketchMatrix model = matrixSketching.getSketch(); 
		// Unlike the seasonal update, timing here is replaced outright with whatever the handler
		// holds after detection.
		model.setTimeStamps(seasonalityHandler.getTimeStamps());
		model.setInterval(seasonalityHandler.getInterval());
		model.setLastTimeStamp(seasonalityHandler.getLastTimeStamp());
		LOGGER.log(Level.INFO, "MX query: [queryPoints: {0}, features: {1};  deepExplain: {2}; updateOnQuery: {3}; anomalies: {4}; coreProcessTime: {5} ms; rpcaTime: {6} ms]", new Object[] {transposedQueryData.getColumnDimension(), model.getNoOfFeatures(), sketch.isDeepExplain(), parameters.updateOnQuery(), matrixSketching.getAnomalyIndices().size(), coreProcessTime, matrixSketching.getRPCATime()});
		// Drift status is read from the tracker after detect has run, so it reflects this query
		// point.
		return matrixSketching.setConceptDriftIdentified(sketch.getConceptDriftTracker().isDriftIdentified()).setAttributeOrder(attributeOrder).setSeasonalityProfile(seasonalityHandler).setSeasonalModel(sketch.isSeasonalModel());
	}

	/**
	 * Trains and detects on the same rows in one call with no stored model. A fixed SKETCH_UPDATE
	 * sketch is built from data, then every row is scored against it, without seasonality. Input
	 * needs at least MIN_OBSERVATIONS rows and two columns; the row count is checked before
	 * data[0] is read.
	 */
	public static MatrixSketching detectAnomaliesOnTheFly(double[][] data, MatrixSketchingParameters parameters) throws ZMLException {
		if(data == null)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Training data is required ! ");
		if(data.length < MatrixSketchingParameters.MIN_OBSERVATIONS)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 7 training points are required ! ");
		if(data[0].length < 2)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Feature space should be atleast 2 !");
		MatrixSketching matrixSketching = new MatrixSketching();
		long coreProcessTime = System.currentTimeMillis();
		matrixSketching.train(data, MatrixSketchingType.SKETCH_UPDATE, parameters.isDeepExplain(), parameters.preScale(), parameters.getCDIdentificationWindow(), parameters.getConceptDriftTolerance(), parameters.getAttributeOrder(), null, false);
		// Detection expects features as rows, so the row-per-observation input is transposed; for
		// example 10 rows of 3 values become a 3 by 10 matrix.
		matrixSketching.detect(MatrixUtils.createRealMatrix(data).transpose(), false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),  parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCriterion(), parameters.getAttributeOrder(), parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, false);
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		LOGGER.log(Level.INFO, "MX on-the-fly: [queryPoints: {0}, features: {1};  deepExplain: {2}; anomalies: {3}; coreProcessTime: {4} ms; rpcaTime: {5} ms]", new Object[] {data.length, data[0].length, parameters.isDeepExplain(), matrixSketching.getAnomalyIndices().size(), coreProcessTime, matrixSketching.getRPCATime()});
		return matrixSketching;
	}

	/**
	 * Works like the single-array version, but the sketch is learned from trainData and only
	 * queryData is scored. Both must have at least two columns; their column counts are not
	 * compared with each other here.
	 */
	public static MatrixSketching detectAnomaliesOnTheFly(double[][] trainData, double[][] queryData, MatrixSketchingParameters parameters) throws ZMLException {
		if(trainData == null)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Training data is required ! ");
		if(trainData.length < MatrixSketchingParameters.MIN_OBSERVATIONS)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 7 training points are required ! ");
		if(queryData == null || queryData.length == 0)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 1 query point is required ! ");
		if(trainData[0].length < 2 || queryData[0].length < 2)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Feature space should be atleast 2 !");
		MatrixSketching matrixSketching = new MatrixSketching();
		long coreProcessTime = System.currentTimeMillis();
		matrixSketching.train(trainData, MatrixSketchingType.SKETCH_UPDATE, parameters.isDeepExplain(), parameters.preScale(), parameters.getCDIdentificationWindow(), parameters.getConceptDriftTolerance(), parameters.getAttributeOrder(), null, false);
		matrixSketching.detect(MatrixUtils.createRealMatrix(queryData).transpose(), false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),  parameters.isSuppressNegatives(), parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCriterion(), parameters.getAttributeOrder(), parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, false);
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		LOGGER.log(Level.INFO, "MX on-the-fly: [trainPoints: {0}, queryPoints: {1}, features: {2};  deepExplain: {3}; anomalies: {4}; coreProcessTime: {5} ms; rpcaTime: {6} ms]", new Object[] {trainData.length, queryData.length, trainData[0].length, parameters.isDeepExplain(), matrixSketching.getAnomalyIndices().size(), coreProcessTime, matrixSketching.getRPCATime()});
		return matrixSketching;
	}

	/**
	 * Trains once on data, then scores each row on its own, in order. It collects which rows are
	 * normal or anomalous and keeps the explanation for each anomaly. Because one MatrixSketching
	 * is reused, each detect call sees the sketch as the previous call left it. The results go
	 * into a new MatrixSketching with drift reported as false.
	 */
	public static MatrixSketching detectAnomaliesOnTheFlyIterative(double[][] data, MatrixSketchingParameters parameters) throws ZMLException {
		if(data == null)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Training data is required ! ");
		if(data.length < MatrixSketchingParameters.MIN_OBSERVATIONS)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Atleast 7 training points are required ! ");
		if(data[0].length < 2)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Feature space should be atleast 2 !");
		final boolean deepExplain = parameters.isDeepExplain();
		MatrixSketching matrixSketching = new MatrixSketching();		
		long coreProcessTime = System.currentTimeMillis();
		matrixSketching.train(data, MatrixSketchingType.SKETCH_UPDATE, deepExplain, parameters.preScale(), parameters.getCDIdentificationWindow(), parameters.getConceptDriftTolerance(), parameters.getAttributeOrder(), null, false);
		List<Integer> normalIndices = new ArrayList<>();
		List<Integer> anomalyIndices = new ArrayList<>();
		List<Integer> eachAnomalyIndicesList = null;
		// Exactly one of the two explanation maps is created, chosen by deepExplain; the other
		// stays null in the returned result.
		Map<Integer, Map<String, Double>> explanation = deepExplain ? null : new HashMap<>();
		Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = deepExplain ? new HashMap<>() : null;
		RealMatrix queryDataMatrix = MatrixUtils.createRealMatrix(data).transpose();
		int queryPoints = queryDataMatrix.getColumnDimension();
		for(int eachRecord=0; eachRecord<queryPoints; eachRecord++) {
			// Each call gets a single F by 1 column, so any anomaly found belongs to this record
			// and its explanation sits at index 0.
			matrixSketching.detect(queryDataMatrix.getColumnMatrix(eachRecord), false, false, parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(),  parameters.isSuppressNegatives(),
					parameters.updateOnQuery(), MatrixSketchingParameters.RPCA_LEAST_SEASON, parameters.getCriterionValue(), parameters.getCriterion(), parameters.getAttributeOrder(), parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(), parameters.getRecentPoints(), null, false);
			eachAnomalyIndicesList = matrixSketching.getAnomalyIndices();
			// Indices are record positions in data; for 10 rows with records 4 and 7 flagged,
			// anomalyIndices is [4, 7] and normalIndices holds the other eight.
			if(eachAnomalyIndicesList.isEmpty()) normalIndices.add(eachRecord);
			else {
				anomalyIndices.add(eachRecord);
				if (deepExplain) 
					deepExplanation.put(eachRecord, matrixSketching.getDeepExplanation().get(0));
				else
					explanation.put(eachRecord, matrixSketching.getExplanation().get(0));
			}
		}
		coreProcessTime = System.currentTimeMillis() - coreProcessTime;
		LOGGER.log(Level.INFO, "MX on-the-fly: [queryPoints: {0}, features: {1};  deepExplain: {2}; anomalies: {3}; coreProcessTime: {4} ms; rpcaTime: {5} ms]", new Object[] {data.length, data[0].length, deepExplain, anomalyIndices.size(), coreProcessTime, matrixSketching.getRPCATime()});
		return new MatrixSketching()
				.setConceptDriftIdentified(false)
				.setNormalIndices(normalIndices)
				.setAnomalyIndices(anomalyIndices)
				.setExplanation(explanation)
				.setDeepExplanation(deepExplanation);
	}

	/**
	 * Builds an F by 1 column in attributeOrder from a name-to-value map. A position listed in
	 * pendingDeletions takes its scaling range and needs no map entry; every other attribute must
	 * be present. Matched entries are removed from queryMap, so anything left over is an unknown
	 * name. For order [a, b, c], pending deletions {1}, ranges [5, 8, 2] and map {a:1, c:3}, the
	 * column is [1, 8, 3] and the map ends empty. Adding b:4 to the map leaves {b} behind and
	 * raises "not registered".
	 */
	private static RealMatrix getMatrix(Map<String, Double> queryMap, String[] attributeOrder, int[] pendingDeletions, double[] scalingRanges, boolean driftInFeatureSpace) throws ZMLException {
		int sketchFeatureSpace = attributeOrder.length;
		HashSet<Integer> pendingDeletionsSet = new HashSet<>();
		if (pendingDeletions != null) {
			// Deletions are attribute indices, matched by position.
			for(int val : pendingDeletions)
				pendingDeletionsSet.add(val);
		} 
		String eachAttributeName = null;
		double[][] matrixTranspose = new double[sketchFeatureSpace][1];
		try {
			for(int eachAttribute = 0; eachAttribute<sketchFeatureSpace; eachAttribute++) {
				eachAttributeName =  attributeOrder[eachAttribute];
				if (pendingDeletionsSet.contains(eachAttribute))
					matrixTranspose[eachAttribute][0] = scalingRanges[eachAttribute]; // pending deletion: use the feature's scaling range
				else {
					Double val = queryMap.get(eachAttributeName);
					if(val == null)
						throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, eachAttributeName+" registered earlier ! Data point is expected !");
					matrixTranspose[eachAttribute][0] = val;
					queryMap.remove(eachAttributeName);
				}
			}
		} catch (Exception unregisteredAttributesException) {
			// Any failure inside the loop, including the missing-value exception above, is
			// rethrown as INPUT_DATA_INSUFFICIENT naming the attribute being handled when it
			// failed.
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, eachAttributeName+" registered earlier ! Data point is expected !");
		}
		if(!queryMap.isEmpty())
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, queryMap.keySet().toString()+" not registered earlier ! ");
		return MatrixUtils.createRealMatrix(matrixTranspose);
	}

	/**
	 * Parses CSV lines into a features-by-points array. The first line sets the feature count,
	 * every line must split into that many fields, and each field must parse as a double. For
	 * ["1,2,3", "4,5,6"] the result is {{1,4},{2,5},{3,6}}. String.split drops trailing empty
	 * fields, so "1,2," counts as two values.
	 */
	private static double[][] getTransposedDataMatrix(List<String> data) throws ZMLException {
		if(data == null)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Data is required !");
		int features = data.get(0).split(",").length;
		int sampleSize = data.size();
		if(features < 2)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Feature space should be atleast 2 !");
		double[][] matrixTranspose = new double[features][sampleSize];
		for(int eachVector=0; eachVector<sampleSize; eachVector++) {
			String[] values = data.get(eachVector).split(",");
			if(features != values.length)
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in feature space !");
			for(int eachFeature=0; eachFeature<features; eachFeature++) {
				try {
					matrixTranspose[eachFeature][eachVector] = Double.parseDouble(values[eachFeature]);
				} catch (NumberFormatException e) {
					// A field that is not a number ends the parse with INPUT_DATA_INVALID,
					// whatever the reason it failed to parse.
					throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Data contains null values !");
				}
			}
		}
		return matrixTranspose;
	}

	/**
	 * Follows the same parsing rules as getTransposedDataMatrix, but rows are points: ["1,2,3",
	 * "4,5,6"] gives {{1,2,3},{4,5,6}}. This is the layout train and retrain feed to
	 * MatrixSketching.train.
	 */
	private static double[][] getDataMatrix(List<String> data) throws ZMLException {
		if(data == null)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Data is required !");
		int features = data.get(0).split(",").length;
		int sampleSize = data.size();
		if(features < 2)
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Feature space should be atleast 2 !");
		double[][] matrix = new double[sampleSize][features];
		for(int eachVector=0; eachVector<sampleSize; eachVector++) {
			String[] values = data.get(eachVector).split(",");
			if(features != values.length)
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Dimension mismatch in feature space !");
			for(int eachFeature=0; eachFeature<features; eachFeature++) {
				try {
					matrix[eachVector][eachFeature] = Double.parseDouble(values[eachFeature]);
				} catch (NumberFormatException e) {
					throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Data contains null values !");
				}
			}
		}
		return matrix;
	}

	/**
	 * Scales a features-by-points matrix in place, row by row. Each row is divided by its scaling
	 * range, after subtracting its minimum when minRanges is given. A row whose range is 0 is left
	 * unchanged, so nothing is divided by zero. The matrix needs at least scalingRanges.length
	 * rows. For example, row [10, 20, 30] with min 10 and range 20 becomes [0, 0.5, 1].
	 */
	protected static void preNormalize(RealMatrix matrix, double[] scalingRanges, double[] minRanges) {
		int featureSpace = scalingRanges.length;
		if(minRanges == null) {
			for(int eachRow=0; eachRow<featureSpace; eachRow++) {
				if(scalingRanges[eachRow] != 0)
					matrix.setRowVector(eachRow, matrix.getRowVector(eachRow).mapDivideToSelf(scalingRanges[eachRow]));
			}
		} else {
			for(int eachRow=0; eachRow<featureSpace; eachRow++) {
				if(scalingRanges[eachRow] != 0)
					matrix.setRowVector(eachRow, matrix.getRowVector(eachRow).mapSubtractToSelf(minRanges[eachRow]).mapDivideToSelf(scalingRanges[eachRow]));
			}
		}
	}

	/**
	 * Scales each column, one point, to unit Euclidean length in place; a column [3, 4] has norm 5
	 * and becomes [0.6, 0.8]. An all-zero column keeps its zeros, since its norm is 0.
	 */
	protected static void normalize(RealMatrix matrix) {
		double norm = 0;
		double value = 0;
		RealVector vector = null;
		int columns = matrix.getColumnDimension();
		int featureSpace = matrix.getRowDimension();
		for(int eachColumn=0; eachColumn<columns; eachColumn++) {
			// The norm is taken from the column before any entry of it changes, so every entry in
			// the column is divided by the same value.
			vector = matrix.getColumnVector(eachColumn);
			norm = vector.getNorm();
			if(norm != 0) {
				for(int eachFeature=0; eachFeature<featureSpace; eachFeature++) {
					value = matrix.getEntry(eachFeature, eachColumn)/norm;
					matrix.setEntry(eachFeature, eachColumn, value);
				}
			}
		}
	}
}
