package zml.lib.anomaly;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import zml.lib.anomaly.adjustedboxplot.ABPResult;
import zml.lib.anomaly.adjustedboxplot.AdjustedBoxPlot;
import zml.lib.anomaly.boxplot.BoxPlot;
import zml.lib.anomaly.matrixsketching.MatrixSketching;
import zml.lib.anomaly.matrixsketching.MatrixSketchingParameters;
import zml.lib.anomaly.matrixsketching.StreamingAnomalyDetector;
import zml.lib.anomaly.rpca.OutlierDetector;
import zml.lib.anomaly.rpca.RPCAParameters;

/**
 * Runs each detector on a CSV file: one point per line, numeric values separated by commas, no
 * header.
 */
public class Example {

	/**
	 * Prints the outliers of the first column and the anomalous points of all columns.
	 * 
	 * @param args
	 *            the path of the CSV file
	 * @throws Exception
	 *             when the file cannot be read or the data is unfit
	 */
	public static void main(String[] args) throws Exception {
		final double[][] rows = Files.readAllLines(Path.of(args[0])).stream()
				.filter(line -> !line.isBlank())
				.map(line -> Arrays.stream(line.split(",")).mapToDouble(Double::parseDouble).toArray())
				.toArray(double[][]::new);
		final double[] firstColumn = Arrays.stream(rows).mapToDouble(row -> row[0]).toArray();
		final ArrayList<Double> series = new ArrayList<>();
		Arrays.stream(firstColumn).forEach(series::add);

		// The box plots sort the array they are given, so each gets a copy.
		System.out.println("BoxPlot outliers: "
				+ Arrays.toString(new BoxPlot().boxPlot(firstColumn.clone()).getOutliers()));
		final ABPResult adjusted = new AdjustedBoxPlot().adjustedBoxPlot(firstColumn.clone(), true);
		System.out.println("AdjustedBoxPlot outliers: " + Arrays.toString(adjusted.getOutliers())
				+ ", medcouple " + adjusted.getMedcouple());

		final OutlierDetector rpca = new OutlierDetector().detectOutlier(series, new RPCAParameters());
		System.out.println("RPCA anomalies: " + rpca.getAnomalies() + " " + rpca.getExplanation());

		final MatrixSketching sketching = StreamingAnomalyDetector.detectAnomaliesOnTheFly(rows,
				new MatrixSketchingParameters());
		System.out.println("Matrix sketching anomalies: " + sketching.getAnomalyIndices() + " "
				+ sketching.getExplanation());
	}
}
