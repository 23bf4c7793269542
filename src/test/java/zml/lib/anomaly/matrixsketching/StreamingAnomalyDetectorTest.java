/*
 * Runs StreamingAnomalyDetector end to end on synthetic data. One data set has three attributes
 * with b near 2a and c near 3a; the other is a seasonal two-attribute series with timestamps.
 * Sketches are trained from comma-separated lines, queried by array, by line list or by attribute
 * map, then updated or retrained. The tests check anomaly indices, explanations, threshold
 * criteria, concept-drift tracking, dropped attributes, seasonal refinement and a model rebuilt
 * through ModelImport. Seeded Random makes every expected index repeat from run to run.
 */
package zml.lib.anomaly.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import zml.lib.anomaly.matrixsketching.SeasonalityHandler.Seasonality;
import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;

class StreamingAnomalyDetectorTest {

	/**
	 * Naming the columns makes explanations keyed by name. Without a name order, the keys are
	 * column indexes as strings, as with "2" further down.
	 */
	private static final String[] ORDER = { "a", "b", "c" };

	/** Rows (t, 2t, 3t) with a little noise; row 20 breaks b and row 45 breaks c. */
	static double[][] correlated(int rows, long seed) {
		// The spread of t is 3 and the noise on b and c is 0.3, so b and c follow a closely, and
		// any large shift on one of them breaks the ratio.
		Random random = new Random(seed);
		double[][] data = new double[rows][];
		for (int row = 0; row < rows; row++) {
			double t = 10 + 3 * random.nextGaussian();
			data[row] = new double[] { t, 2 * t + 0.3 * random.nextGaussian(), 3 * t + 0.3 * random.nextGaussian() };
		}
		return data;
	}

	/**
	 * Gives one comma-separated line per row, without timestamps, the text form that train and
	 * updateModel take.
	 */
	static List<String> lines(double[][] data) {
		List<String> lines = new ArrayList<>();
		for (double[] row : data) {
			lines.add(row[0] + "," + row[1] + "," + row[2]);
		}
		return lines;
	}

	static Map<String, Double> point(double a, double b, double c) {
		// Copies into a HashMap because Map.of is immutable, and some tests add or remove keys
		// afterwards.
		return new HashMap<>(Map.of("a", a, "b", b, "c", c));
	}

	static int code(InputDataExceptions kind) {
		return InputDataException.getCode(kind);
	}

	@Test
	void onTheFlyFindsTheRowsThatBreakTheCorrelation() throws Exception {
		double[][] data = correlated(60, 5);
		// Adding 12 to b, and subtracting 15 from c on row 45, moves each far beyond the noise on
		// b and c.
		data[20][1] += 12;
		data[45][2] -= 15;
		MatrixSketchingParameters parameters = new MatrixSketchingParameters().setAttributeOrder(ORDER);
		MatrixSketching result = StreamingAnomalyDetector.detectAnomaliesOnTheFly(data, parameters);
		assertEquals(List.of(20, 45), result.getAnomalyIndices());
		// Sixty rows less the two anomalies leaves 58 normal rows.
		assertEquals(58, result.getNormalIndices().size());
		// With an attribute order, the explanation of row 20 maps each name to that row's raw
		// values.
		assertEquals(Map.of("a", data[20][0], "b", data[20][1], "c", data[20][2]), result.getExplanation().get(20));

		MatrixSketching iterative = StreamingAnomalyDetector.detectAnomaliesOnTheFlyIterative(data,
				new MatrixSketchingParameters());
		assertEquals(List.of(20, 45), iterative.getAnomalyIndices());
		assertEquals(data[45][2], iterative.getExplanation().get(45).get("2"));

		double[][] query = { { 10, 20, 30 }, { 10, 20, 45 } };
		// Only the second query row breaks c = 3a. The indices count query rows, not the training
		// rows.
		assertEquals(List.of(1), StreamingAnomalyDetector
				.detectAnomaliesOnTheFly(correlated(60, 6), query, new MatrixSketchingParameters())
				.getAnomalyIndices());

		// Six rows are too few, and a single feature column is rejected as insufficient too.
		InputDataException fewRows = assertThrows(InputDataException.class, () -> StreamingAnomalyDetector
				.detectAnomaliesOnTheFly(correlated(6, 1), new MatrixSketchingParameters()));
		assertEquals(code(InputDataExceptions.INPUT_DATA_INSUFFICIENT), fewRows.getErrorCode());
		InputDataException oneFeature = assertThrows(InputDataException.class, () -> StreamingAnomalyDetector
				.detectAnomaliesOnTheFlyIterative(new double[9][1], new MatrixSketchingParameters()));
		assertEquals(code(InputDataExceptions.INPUT_DATA_INSUFFICIENT), oneFeature.getErrorCode());
	}

	@Test
	void sketchModelIsTrainedQueriedAndUpdated() throws Exception {
		// Every sketching type goes through the same training, query, update and retrain checks.
		for (MatrixSketchingType type : MatrixSketchingType.values()) {
			MatrixSketchingParameters parameters = new MatrixSketchingParameters().setSketchingAlgorithm(type);
			SketchMatrix sketch = StreamingAnomalyDetector.train(lines(correlated(100, 1)), parameters);
			assertEquals(3, sketch.getNoOfFeatures());
			assertEquals(List.of(), StreamingAnomalyDetector.queryModel(new double[] { 10, 20, 30 }, sketch, parameters)
					.getAnomalyIndices());
			assertEquals(List.of(1), StreamingAnomalyDetector
					.queryModel(List.of("12,24,36", "10,35,30", "5,10,15"), sketch, parameters).getAnomalyIndices());

			// The queries added their three normal points; the update adds twenty more.
			SketchMatrix updated = StreamingAnomalyDetector.updateModel(lines(correlated(20, 2)), sketch, parameters);
			// 100 training rows, plus 3 normal query points, plus 20 update rows, gives 123.
			assertEquals(123, updated.getCurrentSize());
			assertEquals(List.of(0), StreamingAnomalyDetector.queryModel(new double[] { 10, 35, 30 }, updated, parameters)
					.getAnomalyIndices());

			SketchMatrix retrained = StreamingAnomalyDetector.updateModel(lines(correlated(20, 3)), updated,
					parameters.setRetrain(true));
			// A retrain keeps only the new batch of 20 and carries the sketching type over.
			assertEquals(20, retrained.getCurrentSize());
			assertEquals(type, retrained.getSketchingAlgorithm());
			assertEquals(List.of(0), StreamingAnomalyDetector
					.queryModel(new double[] { 10, 35, 30 }, retrained, parameters).getAnomalyIndices());
		}
		SketchMatrix sketch = StreamingAnomalyDetector.train(lines(correlated(30, 1)), new MatrixSketchingParameters());
		// A two-value query against a three-feature sketch gives INPUT_DATA_INCOMPATIBLE, and
		// two-value update lines throw as well.
		InputDataException wrongFeatures = assertThrows(InputDataException.class, () -> StreamingAnomalyDetector
				.queryModel(new double[] { 1, 2 }, sketch, new MatrixSketchingParameters()));
		assertEquals(code(InputDataExceptions.INPUT_DATA_INCOMPATIBLE), wrongFeatures.getErrorCode());
		assertThrows(InputDataException.class, () -> StreamingAnomalyDetector.updateModel(List.of("1,2", "3,4"),
				sketch, new MatrixSketchingParameters()));

		// Lines seen again, as a second training batch or as an update, are scaled as the first batch was,
		// with the minimum of each attribute, here raised above 0.
		double[][] data = correlated(1365, 1);
		for (double[] row : data) {
			row[0] += 20;
		}
		List<String> once = lines(data);
		List<String> twice = new ArrayList<>(once);
		twice.addAll(once);
		SketchMatrix single = StreamingAnomalyDetector.train(once, new MatrixSketchingParameters());
		double mean = single.getCurrentMean();
		double[] ranges = single.getScalingRanges().clone();
		// Training on every line twice gives the same mean as training on them once.
		assertEquals(mean, StreamingAnomalyDetector.train(twice, new MatrixSketchingParameters()).getCurrentMean(), 1e-9);
		StreamingAnomalyDetector.updateModel(once, single, new MatrixSketchingParameters());
		// An update with the same lines leaves the scaling ranges and the mean where the first
		// training put them.
		assertArrayEquals(ranges, single.getScalingRanges());
		assertEquals(mean, single.getCurrentMean(), 1e-9);
	}

	@Test
	void eachCriterionSetsItsThreshold() throws Exception {
		SketchMatrix sketch = StreamingAnomalyDetector.train(lines(correlated(100, 1)), new MatrixSketchingParameters());
		// The score of the second point lies between the custom threshold (mean plus one deviation
		// of the training scores) and the highest training score.
		List<String> query = List.of("10,20,30", "10,20.6,30", "10,23,30", "10,35,30");
		// Turning off update-on-query keeps the sketch fixed, so all three criteria are judged on
		// the same model.
		MatrixSketchingParameters parameters = new MatrixSketchingParameters().setUpdateOnQuery(false);
		assertEquals(List.of(1, 2, 3), StreamingAnomalyDetector.queryModel(query, sketch, parameters).getAnomalyIndices());
		MatrixSketching highest = StreamingAnomalyDetector.queryModel(query, sketch,
				parameters.setCriterion(MatrixSketchingCriterion.AUTO_SET_THRESHOLD));
		// Against the highest training score, the small shift at index 1 counts as normal.
		assertEquals(List.of(2, 3), highest.getAnomalyIndices());
		assertEquals(List.of(0, 1), highest.getNormalIndices());
		assertEquals(List.of(3), StreamingAnomalyDetector.queryModel(query, sketch,
				parameters.setCriterion(MatrixSketchingCriterion.PERCENTAGE).setCriterionValue(0.25)).getAnomalyIndices());
	}

	@Test
	void jsonQueryExplainsEachAttributeAndTracksDrift() throws Exception {
		// The drift window and tolerance are set at training and kept by the sketch. Later queries
		// pass default parameters yet are still tracked.
		MatrixSketchingParameters training = new MatrixSketchingParameters().setDeepExplain(true)
				.setAttributeOrder(ORDER).setCDIdentificationWindow(4).setConceptDriftTolerance(0.5);
		SketchMatrix sketch = StreamingAnomalyDetector.train(lines(correlated(200, 1)), training);

		MatrixSketching rise = StreamingAnomalyDetector.queryModel(point(10, 45, 30), new MatrixSketchingParameters(),
				sketch);
		Map<String, Map<String, Map<String, Double>>> explained = rise.getDeepExplanation().get(0);
		// The anomalous b is explained as a Rise with its actual value 45. a, unchanged, gets only
		// an empty CombinatorialEffect.
		assertEquals(45, explained.get("b").get("Rise").get("Actual"));
		assertEquals(Map.of("CombinatorialEffect", Map.of()), explained.get("a"));
		// The first anomaly in the window does not yet signal drift.
		assertFalse(rise.isConceptDriftIdentified());

		MatrixSketching fall = StreamingAnomalyDetector.queryModel(point(10, -5, 30), new MatrixSketchingParameters(),
				sketch);
		assertTrue(fall.getDeepExplanation().get(0).get("b").containsKey("Fall"));
		assertFalse(fall.isConceptDriftIdentified());
		// A third anomaly in the window of four passes the tolerance of two.
		assertTrue(StreamingAnomalyDetector.queryModel(point(10, 45, 30), new MatrixSketchingParameters(), sketch)
				.isConceptDriftIdentified());
		// Restarting drift tracking clears the count, so this fourth anomaly reports no drift.
		assertFalse(StreamingAnomalyDetector.queryModel(point(10, 45, 30),
				new MatrixSketchingParameters().setRestartConceptDriftTracking(true), sketch).isConceptDriftIdentified());

		Map<String, Double> missing = new HashMap<>(Map.of("a", 10d, "b", 20d));
		// A query without c throws.
		assertThrows(InputDataException.class,
				() -> StreamingAnomalyDetector.queryModel(missing, new MatrixSketchingParameters(), sketch));
		Map<String, Double> unregistered = point(10, 20, 30);
		unregistered.put("d", 1d);
		// An attribute the sketch never saw, such as d, gives INPUT_DATA_INVALID.
		InputDataException extra = assertThrows(InputDataException.class,
				() -> StreamingAnomalyDetector.queryModel(unregistered, new MatrixSketchingParameters(), sketch));
		assertEquals(code(InputDataExceptions.INPUT_DATA_INVALID), extra.getErrorCode());
	}

	@Test
	void sideFiltersActOnTheirOwnSide() throws Exception {
		MatrixSketchingParameters training = new MatrixSketchingParameters().setDeepExplain(true)
				.setAttributeOrder(ORDER);
		SketchMatrix sketch = StreamingAnomalyDetector.train(lines(correlated(200, 1)), training);
		// A rise of about 60 % passes no upper filter of 100 %; a fall is checked with the lower
		// filter of 0.
		MatrixSketchingParameters filtered = new MatrixSketchingParameters().setFilterAnomaliesBelow(0)
				.setFilterUpperAnomaliesBelow(1);
		// The rise on b is filtered out on the upper side, so b keeps only the empty
		// CombinatorialEffect.
		assertEquals(Map.of("CombinatorialEffect", Map.of()),
				StreamingAnomalyDetector.queryModel(point(10, 45, 30), filtered, sketch).getDeepExplanation().get(0)
						.get("b"));
		// A fall to 0 is judged by the lower filter, so it is still explained.
		assertTrue(StreamingAnomalyDetector.queryModel(point(10, 0, 30), filtered, sketch).getDeepExplanation().get(0)
				.get("b").containsKey("Fall"));
	}

	@Test
	void droppedAttributesLeaveTheSketch() throws Exception {
		// The attributes lie far apart, so scaling one with another's minimum shows.
		Random random = new Random(8);
		List<String> lines = new ArrayList<>();
		for (int row = 0; row < 100; row++) {
			double t = 10 + 3 * random.nextGaussian();
			lines.add(t + "," + (500 + 2 * t + 0.3 * random.nextGaussian()) + "," + (2000 + 3 * t + 0.3 * random.nextGaussian()));
		}
		SketchMatrix sketch = StreamingAnomalyDetector.train(lines,
				new MatrixSketchingParameters().setDeepExplain(true).setAttributeOrder(ORDER));
		// Cloned so the minimums from before the drop can be compared afterwards.
		double[] minRanges = sketch.getMinRanges().clone();
		MatrixSketchingParameters drift = new MatrixSketchingParameters().setDriftInFeatureSpace(true);
		// With drift in feature space on, a query that leaves out a removes a from the sketch.
		MatrixSketching normal = StreamingAnomalyDetector.queryModel(new HashMap<>(Map.of("b", 520d, "c", 2030d)),
				drift, sketch);
		assertArrayEquals(new String[] { "b", "c" }, normal.getAttributeOrder());
		assertEquals(2, sketch.getNoOfFeatures());
		// b and c keep their own minimums, in their new positions 0 and 1.
		assertArrayEquals(new double[] { minRanges[1], minRanges[2] }, sketch.getMinRanges());
		assertEquals(List.of(), normal.getAnomalyIndices());
		// On the reduced sketch, c at 2090 against b at 520 breaks their ratio and is flagged.
		assertEquals(List.of(0), StreamingAnomalyDetector
				.queryModel(new HashMap<>(Map.of("b", 520d, "c", 2090d)), new MatrixSketchingParameters(), sketch)
				.getAnomalyIndices());
	}

	/** Lines "timestamp,x,y" every 900 s with a season of four samples. */
	static List<String> seasonalLines(int from, int count, Random random) {
		// sin(pi * index / 2) repeats every four indexes, so x cycles through 50, 60, 50, 40 plus
		// noise, and y follows 2x.
		List<String> lines = new ArrayList<>();
		for (int index = from; index < from + count; index++) {
			double x = 50 + 10 * Math.sin(Math.PI * index / 2) + random.nextGaussian();
			lines.add((900L * index) + "," + x + "," + (2 * x + 0.5 * random.nextGaussian()));
		}
		return lines;
	}

	static MatrixSketching seasonalQuery(SketchMatrix sketch, int index, double extra) throws Exception {
		// The query point is noise-free for its index and stamped 900 s times the index. extra is
		// added to y alone.
		double x = 50 + 10 * Math.sin(Math.PI * index / 2);
		Map<String, Double> point = new HashMap<>(Map.of("x", x, "y", 2 * x + extra));
		return StreamingAnomalyDetector.queryModel(point,
				new MatrixSketchingParameters().setSeasonality(Seasonality.HOURLY).setTimestamp(900L * index), sketch);
	}

	@Test
	void seasonalModelFindsASpikeAndSurvivesUpdates() throws Exception {
		Random random = new Random(5);
		MatrixSketchingParameters parameters = new MatrixSketchingParameters().setSeasonal(true).setDeepExplain(true)
				.setSeasonality(Seasonality.HOURLY).setAttributeOrder(new String[] { "x", "y" });
		SketchMatrix sketch = StreamingAnomalyDetector.train(seasonalLines(0, 80, random), parameters);
		assertTrue(sketch.isSeasonalModel());
		// The interval is taken from the 900 s gaps between training timestamps.
		assertEquals(900, sketch.getInterval());

		// Index 80 follows straight after the last training line, index 79.
		MatrixSketching normal = seasonalQuery(sketch, 80, 0);
		assertEquals(List.of(), normal.getAnomalyIndices());
		// The profile maps the four-sample period to both attributes.
		assertEquals(Map.of(4, List.of("x", "y")), normal.getSeasonalityProfile().getFrequencyProfile());
		assertTrue(normal.getSeasonalityProfile().getSeasonalityStrength() > 0.8);
		MatrixSketching spike = seasonalQuery(sketch, 81, 60);
		assertEquals(List.of(0), spike.getAnomalyIndices());
		assertTrue(spike.getDeepExplanation().get(0).get("y").containsKey("Rise"));
		// A timestamp at index 10, inside the trained span, throws.
		assertThrows(InputDataException.class, () -> seasonalQuery(sketch, 10, 0));

		SketchMatrix updated = StreamingAnomalyDetector.updateModel(seasonalLines(82, 20, random), sketch, parameters);
		// The update covers indexes 82 to 101, so the last timestamp becomes 900 * 101.
		assertEquals(900L * 101, updated.getLastTimeStamp());
		assertEquals(List.of(), seasonalQuery(updated, 102, 0).getAnomalyIndices());

		SketchMatrix retrained = StreamingAnomalyDetector.updateModel(seasonalLines(103, 20, random), updated,
				parameters.setRetrain(true));
		assertTrue(retrained.isSeasonalModel());
		// A retrain on indexes 103 to 122 stays seasonal and still flags a spike of 60 on y.
		assertEquals(List.of(0), seasonalQuery(retrained, 123, 60).getAnomalyIndices());
	}

	@Test
	void unevenAndMissingSamplesAreRefined() throws Exception {
		List<String> lines = seasonalLines(0, 41, new Random(2));
		for (int index = 0; index < lines.size(); index++) {
			// Gaps alternate 900 s and 1800 s, twenty of each: the smaller one is the interval.
			String values = lines.get(index).substring(lines.get(index).indexOf(','));
			// Timestamps run 0, 900, 2700, 3600 and on: forty gaps, half 900 and half 1800.
			lines.set(index, (1350L * index - 450 * (index % 2)) + values);
		}
		// x is missing at line 10.
		String[] line = lines.get(10).split(",");
		lines.set(10, line[0] + ", ," + line[2]);
		SketchMatrix sketch = StreamingAnomalyDetector.train(lines, new MatrixSketchingParameters().setSeasonal(true)
				.setDeepExplain(true).setSeasonality(Seasonality.HOURLY));
		assertEquals(900, sketch.getInterval());
		double[] x = sketch.getLookUp()[0];
		assertEquals((x[9] + x[11]) / 2, x[10], 1e-9);
	}

	@Test
	void importedModelAnswersAsTheOriginal() throws Exception {
		SketchMatrix original = StreamingAnomalyDetector.train(lines(correlated(200, 1)),
				new MatrixSketchingParameters().setDeepExplain(true).setAttributeOrder(ORDER));
		ConceptDriftTracker tracker = original.getConceptDriftTracker();
		// Every field is copied from the trained sketch. A current count of 0 and an empty
		// chronology start drift tracking afresh.
		ModelImport model = new ModelImport().setDeepExplain(original.isDeepExplain()).setEll(original.getEll())
				.setNoOfFeatures(original.getNoOfFeatures()).setReducedDimension(original.getReducedDimension())
				.setCurrentThreshold(original.getCurrentThreshold())
				.setCurrentCustomThreshold(original.getCurrentCustomThreshold())
				.setCurrentSize(original.getCurrentSize()).setCurrentMean(original.getCurrentMean())
				.setCurrentVariance(original.getCurrentVariance()).setScalingRanges(original.getScalingRanges().clone())
				.setMinRanges(original.getMinRanges().clone()).setAttributeOrder(original.getAttributeOrder())
				.setSketchUpdateMatrix(original.getSketchUpdateMatrix())
				.setUReducedDimension(original.getUReducedDimension()).setLookUp(original.getLookUp())
				.setSketchingAlgorithm(original.getSketchingAlgorithm()).setNormalize(original.normalize())
				.setCDIdentificationWindow(tracker.getCDIdentificationWindow())
				.setConceptDriftTolerance(tracker.getConceptDriftTolerance()).setCurrentCount(0)
				.setAnomalyChronology(new LinkedList<>());
		SketchMatrix imported = model.getModel();
		// Both models are queried without updates, so neither changes before their answers are
		// compared.
		MatrixSketching expected = StreamingAnomalyDetector.queryModel(point(10, 45, 30),
				new MatrixSketchingParameters().setUpdateOnQuery(false), original);
		MatrixSketching actual = StreamingAnomalyDetector.queryModel(point(10, 45, 30),
				new MatrixSketchingParameters().setUpdateOnQuery(false), imported);
		assertEquals(List.of(0), actual.getAnomalyIndices());
		assertEquals(expected.getDeepExplanation(), actual.getDeepExplanation());
		assertEquals(expected.isConceptDriftIdentified(), actual.isConceptDriftIdentified());

		// An attribute pending deletion may be left out of the query.
		model.setPendingDeletions(new int[] { 0 });
		// Index 0, the attribute a, is marked pending deletion after getModel, yet the imported
		// sketch accepts a query that omits a.
		assertEquals(List.of(0), StreamingAnomalyDetector.queryModel(new HashMap<>(Map.of("b", 45d, "c", 30d)),
				new MatrixSketchingParameters(), imported).getAnomalyIndices());
	}
}
