package zml.lib.anomaly.rpca;

import java.util.List;

/**
 * The series an {@link OutlierDetector} has learned. A caller may keep {@link #getData()} and
 * later build a detector from it again.
 */
public class RPCAModel {

	/** The learned series. */
	private List<Double> data;

	/**
	 * Creates a model from a learned series.
	 * 
	 * @param data
	 *            the series
	 */
	public RPCAModel(List<Double> data) {
		this.data = data;
	}

	/**
	 * Gets the learned series.
	 * 
	 * @return the series
	 */
	public List<Double> getData() {
		return data;
	}

	/**
	 * Sets the learned series.
	 * 
	 * @param data
	 *            the series
	 * @return this model
	 */
	public RPCAModel setData(List<Double> data) {
		this.data = data;
		return this;
	}
}
