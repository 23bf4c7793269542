/*
 * Checks an RPCA-based outlier detector end to end on seeded synthetic series, so every index and
 * count asserted here is repeatable. A seasonal series with one injected spike and one dip, and
 * random walks, go through detectOutlier, through train, query and update on a stored model, and
 * through filter and parameter checks whose error codes are asserted. The RPCA decomposition and
 * the Augmented Dickey-Fuller test are then driven directly on small hand-built inputs.
 */
package zml.lib.anomaly.rpca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

class OutlierDetectorTest {

	/** 120 noisy points around 100 with a season of 12, a spike at 40 and a dip at 77. */
	static ArrayList<Double> seasonal() {
		// The fixed seed makes the noise, and so the exact anomaly indices asserted below, the
		// same on every run.
		Random random = new Random(11);
		ArrayList<Double> series = new ArrayList<>();
		for (int index = 0; index < 120; index++) {
			// The sine argument advances by 2 pi every 12 indices, giving a season of 12 with
			// amplitude 20 plus unit Gaussian noise.
			series.add(100 + 20 * Math.sin(2 * Math.PI * index / 12) + random.nextGaussian());
		}
		series.set(40, series.get(40) + 50);
		// Index 77 lies past 70 and 72, so queries starting there see the dip at offsets 7 and 5.
		series.set(77, series.get(77) - 60);
		return series;
	}

	/**
	 * Each level adds a Gaussian step to the last, so the series wanders without returning to a
	 * mean, which is the case differencing is meant for.
	 */
	static ArrayList<Double> randomWalk(long seed) {
		Random random = new Random(seed);
		ArrayList<Double> series = new ArrayList<>();
		double level = 100;
		for (int index = 0; index < 150; index++) {
			level += random.nextGaussian();
			series.add(level);
		}
		return series;
	}

	/**
	 * Unboxes each element for the double[] constructors; a null element would throw on unboxing.
	 */
	static double[] array(List<Double> series) {
		return series.stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Test
	void detectsTheSpikeAndTheDip() throws Exception {
		OutlierDetector detector = new OutlierDetector().detectOutlier(seasonal(), new RPCAParameters());
		assertEquals(List.of(40, 77), detector.getAnomalies());
		// Each side map is keyed by the anomaly's index, so the spike lands only in the upper map
		// and the dip only in the lower.
		assertEquals(List.of(40), List.copyOf(detector.getUpperAnomalies().keySet()));
		assertEquals(List.of(77), List.copyOf(detector.getLowerAnomalies().keySet()));
		Map<String, Double> spike = detector.getExplanation().get(40);
		// The asserted key order requires the explanation map to keep insertion order.
		assertEquals(List.of("Expected", "Actual", "Difference", "DeviationPercentage", "ContextualSignificance",
				"ConfidenceScore"), List.copyOf(spike.keySet()));
		// The season puts point 40 at 100 + 20 sin(40 pi / 6) = 117.3.
		assertEquals(117.3, spike.get("Expected"), 12);
		assertTrue(spike.get("ConfidenceScore") > 0.9);
		assertTrue(detector.getExplanation().get(77).get("DeviationPercentage") < 0);
		// The full explanation keeps the dip's negative sign, while the lower-anomaly map reports
		// the same deviation as a positive value.
		assertTrue(detector.getLowerAnomalies().get(77).get("DeviationPercentage") > 0);
		// One expected value is produced for each of the 120 input points.
		assertEquals(120, detector.getExpectedValues().length);
		// The season of 12 found in the series sets the rows of the matrix.
		assertEquals(12, detector.getLowRankMatrix().length);
		// Any List will do, an immutable one too.
		assertEquals(List.of(40, 77),
				new OutlierDetector().detectOutlier(List.copyOf(seasonal()), new RPCAParameters()).getAnomalies());
	}

	@Test
	void onlyQueryPointsAreChecked() throws Exception {
		ArrayList<Double> series = seasonal();
		RPCAParameters parameters = new RPCAParameters();
		// The first list is history and the second the points to check; both are subList views of
		// one series.
		OutlierDetector detector = new OutlierDetector().detectOutlier(series.subList(0, 70), series.subList(70, 120),
				parameters);
		// The detector writes the query length back into the passed parameters: 120 - 70 = 50.
		assertEquals(50, parameters.getQueryPoints());
		// Indices count from the query start: 77 - 70 = 7, and the spike at 40 sits in the
		// history, so it is not reported.
		assertEquals(List.of(7), detector.getAnomalies());
		// 121 query points exceed the 120-point series.
		assertThrows(InputDataException.class,
				() -> new OutlierDetector().detectOutlier(series, new RPCAParameters().setQueryPoints(121)));
	}

	@Test
	void differencingFollowsTheSettingAndTheTest() throws Exception {
		ArrayList<Double> walk = randomWalk(3);
		walk.set(90, walk.get(90) + 40);
		// forceDiff differences the series without running the stationarity test, and the +40 jump
		// at 90 is still found.
		OutlierDetector forced = new OutlierDetector().detectOutlier(walk, new RPCAParameters().setForceDiff(true));
		assertTrue(forced.isDifferenced());
		assertTrue(forced.getAnomalies().contains(90));
		// With doADFT the test decides: the random walk is differenced, the seasonal series is
		// not.
		assertTrue(new OutlierDetector().detectOutlier(randomWalk(5), new RPCAParameters().setDoADFT(true))
				.isDifferenced());
		assertFalse(new OutlierDetector().detectOutlier(seasonal(), new RPCAParameters().setDoADFT(true))
				.isDifferenced());
	}

	@Test
	void filtersRuleOutSmallDeviations() throws Exception {
		// The spike deviates about 37 % from its expected value, the dip about 52 %.
		assertEquals(List.of(77),
				new OutlierDetector().detectOutlier(seasonal(), new RPCAParameters().setFilterAnomaliesBelow(0.45))
						.getAnomalies());
		// The overall filter is cleared so only the lower filter applies; the dip's 52 % is under
		// 0.7 and is dropped, while the spike stays.
		assertEquals(List.of(40), new OutlierDetector().detectOutlier(seasonal(),
				new RPCAParameters().setFilterAnomaliesBelow(0).setFilterLowerAnomaliesBelow(0.7)).getAnomalies());
		// Setting only the upper filter, with the overall filter as the default parameters leave
		// it, is rejected with code 6018.
		ParameterException both = assertThrows(ParameterException.class, () -> new OutlierDetector()
				.detectOutlier(seasonal(), new RPCAParameters().setFilterUpperAnomaliesBelow(0.1)));
		assertEquals(6018, both.getErrorCode());
		// Asking for count and percentage together is rejected with code 6019.
		ParameterException countAndPercentage = assertThrows(ParameterException.class, () -> new OutlierDetector()
				.detectOutlier(seasonal(), new RPCAParameters().setAsCount(true).setAsPercentage(true)));
		assertEquals(6019, countAndPercentage.getErrorCode());
	}

	@Test
	void shortOrNullSeriesAreRejected() {
		// Six points are too few to train on, reported as INPUT_DATA_INSUFFICIENT.
		InputDataException tooShort = assertThrows(InputDataException.class,
				() -> new OutlierDetector().train(List.of(1d, 2d, 3d, 4d, 5d, 6d), new RPCAParameters()));
		assertEquals(InputDataException.getCode(InputDataExceptions.INPUT_DATA_INSUFFICIENT), tooShort.getErrorCode());
		ArrayList<Double> withNull = seasonal();
		// A single null value makes the whole series invalid.
		withNull.set(3, null);
		InputDataException invalid = assertThrows(InputDataException.class,
				() -> new OutlierDetector().train(withNull, new RPCAParameters()));
		assertEquals(InputDataException.getCode(InputDataExceptions.INPUT_DATA_INVALID), invalid.getErrorCode());
	}

	@Test
	void modelLearnsQueriesAndUpdates() throws Exception {
		ArrayList<Double> series = seasonal();
		OutlierDetector detector = new OutlierDetector().train(series.subList(0, 72), new RPCAParameters());
		// A copy is taken because the query below appends to the model's data.
		List<Double> stored = new ArrayList<>(detector.getModel().getData());
		assertEquals(series.subList(0, 72), stored);

		// The 12 query points are appended, so the model grows to 84, and the dip is reported at
		// 77 - 72 = 5.
		detector.query(series.subList(72, 84), new RPCAParameters());
		assertEquals(List.of(5), detector.getAnomalies());
		assertEquals(series.subList(0, 84), detector.getModel().getData());

		// A detector built on the stored data answers as the trained one did.
		OutlierDetector restored = new OutlierDetector(new RPCAModel(stored)).query(series.subList(72, 84),
				new RPCAParameters());
		assertEquals(detector.getExplanation(), restored.getExplanation());

		// Window 90 keeps only the last 90 of the 96 stored points, dropping the first 6.
		detector.update(series.subList(84, 96), new RPCAParameters().setWindow(90));
		assertTrue(detector.getAnomalies().isEmpty());
		assertEquals(series.subList(6, 96), detector.getModel().getData());

		// Querying or updating a detector that has no trained model fails with code 6043.
		ZMLException noModel = assertThrows(ZMLException.class,
				() -> new OutlierDetector().query(series, new RPCAParameters()));
		assertEquals(6043, noModel.getErrorCode());
		assertEquals(6043, assertThrows(ZMLException.class,
				() -> new OutlierDetector().update(series, new RPCAParameters())).getErrorCode());
	}

	@Test
	void queriesRetainTheirPointsByMode() throws Exception {
		ArrayList<Double> series = seasonal();
		List<Double> query = series.subList(72, 84);

		// With smoothen set, a point flagged as an anomaly is stored as its expected value, while
		// the normal point at 76 is stored unchanged.
		OutlierDetector smoothed = new OutlierDetector().train(series.subList(0, 72), new RPCAParameters())
				.query(query, new RPCAParameters().setSmoothen(true));
		List<Double> data = smoothed.getModel().getData();
		assertEquals(84, data.size());
		// The dip at 77 is stored as its expected value.
		assertEquals(smoothed.getExplanation().get(5).get("Expected"), data.get(77));
		assertEquals(series.get(76), data.get(76));

		// AVERAGE retains the 12 query points as one value, their mean, so the model grows from 72
		// to 73.
		OutlierDetector averaged = new OutlierDetector().train(series.subList(0, 72), new RPCAParameters())
				.query(query, new RPCAParameters().setRetainMode(RetainMode.AVERAGE));
		assertEquals(List.of(5), averaged.getAnomalies());
		assertEquals(73, averaged.getModel().getData().size());
		assertEquals(query.stream().mapToDouble(Double::doubleValue).average().getAsDouble(),
				averaged.getModel().getData().get(72), 1e-9);

		// With retain off, the window and smoothen settings leave the stored training data
		// untouched.
		OutlierDetector notRetained = new OutlierDetector().train(series.subList(0, 72), new RPCAParameters())
				.query(query, new RPCAParameters().setRetain(false).setWindow(50).setSmoothen(true));
		assertEquals(series.subList(0, 72), notRetained.getModel().getData());
	}

	@Test
	void withoutASeasonTheMatrixIsNearSquare() throws Exception {
		// 13 points is prime and becomes 14 = 2 x 7; 100 points of noise have no season: 10 x 10.
		OutlierDetector thirteen = new OutlierDetector().detectOutlier(
				new ArrayList<>(seasonal().subList(0, 13)), new RPCAParameters().setLeastSeason(-1));
		// 14 points fold into 2 rows of 7 columns.
		assertEquals(2, thirteen.getLowRankMatrix().length);
		assertEquals(7, thirteen.getLowRankMatrix()[0].length);
		Random random = new Random(2);
		ArrayList<Double> noise = new ArrayList<>();
		for (int index = 0; index < 100; index++) {
			noise.add(50 + random.nextGaussian());
		}
		// A single jump from about 50 to 90 in otherwise seasonless noise.
		noise.set(33, 90d);
		OutlierDetector square = new OutlierDetector().detectOutlier(noise, new RPCAParameters());
		// 100 points fold into 10 rows of 10.
		assertEquals(10, square.getLowRankMatrix().length);
		assertEquals(List.of(33), square.getAnomalies());
	}

	@Test
	void robustPcaSeparatesSpikesFromALowRankMatrix() {
		Random random = new Random(4);
		// Every entry is a row factor times a column factor drawn from [1, 2), so the clean matrix
		// has rank one.
		double[][] matrix = new double[12][8];
		double[] rows = random.doubles(12, 1, 2).toArray();
		double[] columns = random.doubles(8, 1, 2).toArray();
		for (int row = 0; row < 12; row++) {
			for (int column = 0; column < 8; column++) {
				matrix[row][column] = rows[row] * columns[column];
			}
		}
		// Two entries are shifted by plus and minus 10 as sparse corruptions.
		matrix[2][3] += 10;
		matrix[9][6] -= 10;
		RPCA rpca = new RPCA(matrix, 1, 1.4 / Math.sqrt(12));
		double[][] sparse = rpca.getSparseMatrix().getData();
		for (int row = 0; row < 12; row++) {
			for (int column = 0; column < 8; column++) {
				boolean spike = (row == 2 && column == 3) || (row == 9 && column == 6);
				// Only the two corrupted cells may carry more than 1 in magnitude in the sparse
				// part.
				assertEquals(spike, Math.abs(sparse[row][column]) > 1, row + "," + column);
			}
		}
		assertTrue(sparse[2][3] > 5 && sparse[9][6] < -5);
		// Low-rank, sparse and error parts add back to the input; row 2, which holds a corrupted
		// cell, is matched to 1e-9.
		double[][] sum = rpca.getLowRankMatrix().add(rpca.getSparseMatrix()).add(rpca.getErrorMatrix()).getData();
		assertArrayEquals(matrix[2], sum[2], 1e-9);

		// An all-zero 3 x 4 input yields three all-zero parts.
		RPCA zero = new RPCA(new double[3][4], 1, 1);
		assertEquals(0, zero.getLowRankMatrix().getFrobeniusNorm());
		assertEquals(0, zero.getSparseMatrix().getFrobeniusNorm());
		assertEquals(0, zero.getErrorMatrix().getFrobeniusNorm());
	}

	@Test
	void dickeyFullerTellsARandomWalkFromNoise() {
		AugmentedDickeyFuller walk = new AugmentedDickeyFuller(array(randomWalk(7)));
		// The test is run before its results are read.
		walk.AugmentedDickeyFullerTest();
		assertTrue(walk.isNeedsDiff());
		// The differenced walk is padded back to 150 values with a zero at index 0.
		assertEquals(150, walk.getZeroPaddedDiff().length);
		assertEquals(0, walk.getZeroPaddedDiff()[0]);

		Random random = new Random(7);
		// Independent uniform values in [0, 1) are stationary and need no differencing.
		AugmentedDickeyFuller noise = new AugmentedDickeyFuller(random.doubles(150).toArray());
		noise.AugmentedDickeyFullerTest();
		assertFalse(noise.isNeedsDiff());

		// A constant series is judged not to need differencing and raises no error.
		AugmentedDickeyFuller constant = new AugmentedDickeyFuller(new double[] { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 });
		constant.AugmentedDickeyFullerTest();
		assertFalse(constant.isNeedsDiff());
	}
}
