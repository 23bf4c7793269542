/*
 * Builds a Tukey box plot summary of a numeric sample and flags its outliers. boxPlot first
 * validates the input with preCheck and sorts the array. It then takes the quartiles with median
 * over sorted slices and derives the interquartile range, the whisker limits and the notch bounds.
 * Two scans, one from each end, move the whisker ends inward past points outside the limits,
 * collect those points as outliers, and pack everything into a BoxPlotResult.
 */
package zml.lib.anomaly.boxplot;

import java.util.ArrayList;
import java.util.Arrays;

import zml.lib.exception.InputDataException;

public class BoxPlot {
	
	/**
	 * With fewer points a quartile slice comes out empty; for 4 values the lower slice is
	 * copyOfRange(data,1,1).
	 */
	protected static final int MIN_OBSERVATIONS=5;
	///Tukey style whisker coefficient.
	protected static final double TUKEY_WHISKER_COEFFICIENT=1.5;
	/**
	 * The notch half-width is this value times the IQR, divided by the square root of the sample
	 * size.
	 */
	protected static final double CONFIDENCE_COEFFICIENT=1.58;
	
	/**
	 * 
	 * @param data input array double values
	 * @return an object of type BoxPlotResult
	 * @throws InputDataException
	 */
	
	public BoxPlotResult boxPlot(double data[]) throws InputDataException
	{
		return boxPlot(data,TUKEY_WHISKER_COEFFICIENT,CONFIDENCE_COEFFICIENT);
	}
	/**
	 * Calculates quartiles, inter quartile range,whisker using Tukey style whisker coefficient and notch points, using coefficient 
	 * which quantifies confidence intervals and find outliers.
	 * @param data input array of values
	 * @param whiskerCoefficient
	 * @param notchConfidenceCoefficient 
	 * @return An object of type BoxPlotResult
	 * @throws InputDataException
	 */
	
	public BoxPlotResult boxPlot(double data[],double whiskerCoefficient,double notchConfidenceCoefficient) throws InputDataException
	{
		double Q0=0,Q1=0,Q2=0,Q3=0,Q4=0,interQuartileRange=0;
		double whiskerMarginTukeyStyle=0, notchMargin=0, lowerNotch=0, upperNotch=0;
		double Q0Estimate=0,Q4Estimate=0;
		ArrayList<Double> outliersList=null;
		double outliers[]=null;
		double scanPoint=0;
		int eachIndexFromQ4=0;
		
		preCheck(data);
		
		int population=data.length;
		int countQ1Points=population/2;
		
		// Sorts the caller's array in place, so it stays reordered after the call; the quartile
		// slices and both end scans rely on ascending order.
		Arrays.sort(data);
		
		Q0=(data[0]);
		Q4=(data[population-1]);
		Q2=median(data);
		// Example with sorted {1,2,3,4,100}: countQ1Points is 2 and Q2 is 3; this slice is {2}, so
		// Q1 is 2, and the next slice is {4}, so Q3 is 4.
		Q1=median(Arrays.copyOfRange(data, 1, countQ1Points-(population%2==0?1:0)));
		Q3=median(Arrays.copyOfRange(data, countQ1Points+1, population-1));
		interQuartileRange=Q3-Q1;
		whiskerMarginTukeyStyle=whiskerCoefficient*interQuartileRange;
		// Continuing the example, the IQR is 2, the whisker margin is 3 and the notch margin is
		// 1.58*2/sqrt(5), about 1.41.
		notchMargin=(notchConfidenceCoefficient*interQuartileRange)/(Math.sqrt(population));
		lowerNotch=Q2-notchMargin;
		upperNotch=Q2+notchMargin;
		Q0Estimate=Q1-whiskerMarginTukeyStyle;
		Q4Estimate=Q3+whiskerMarginTukeyStyle;
		
		outliersList=new ArrayList<>();
		
		// Q0 starts as the minimum and is replaced by the first value at or above Q1 minus the
		// margin; each smaller value becomes an outlier, added in ascending order.
		for(int eachIndexFromQ0=0;eachIndexFromQ0<countQ1Points;eachIndexFromQ0++)
		{
			scanPoint=data[eachIndexFromQ0];
			if(data[eachIndexFromQ0]>=Q0Estimate) {
				Q0=scanPoint;
				break;
			}
			outliersList.add(scanPoint);
		}
		
		// Scans down from the maximum: in the example 100 exceeds 4+3=7 and becomes an outlier,
		// then 4 fits and becomes Q4.
		for(eachIndexFromQ4=population-1;eachIndexFromQ4>countQ1Points;eachIndexFromQ4--) {
			scanPoint=data[eachIndexFromQ4];
			if(scanPoint<=Q4Estimate) {
				Q4=scanPoint;
				break;
			}
			outliersList.add(scanPoint);
		}
		
		outliers=outliersList.stream().mapToDouble(Double::doubleValue).toArray();
		
		return new BoxPlotResult(Q0,Q1,Q2,Q3,Q4,interQuartileRange,whiskerMarginTukeyStyle,notchMargin,lowerNotch,upperNotch,outliers);
	}
	
	/**
	 * Expects a sorted, non-empty array: for odd length it returns the middle element, and for
	 * even length the mean of the two middle ones.
	 */
	private double median(double data[])
	{
		int population=data.length;
		return (population%2==0)?((data[population/2]+data[(population/2)-1])/2):data[population/2];
	}
	
	/**
	 * A null array is rejected as INPUT_DATA_INVALID and fewer than MIN_OBSERVATIONS values as
	 * INPUT_DATA_INSUFFICIENT, before any sorting happens.
	 */
	private void preCheck(double data[]) throws InputDataException
	{
		if(data==null)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "data cannot be null !");
		if(data.length<MIN_OBSERVATIONS)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "data should have at least 5 entries !");
	}
}
