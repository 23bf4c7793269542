package zml.lib.anomaly.adjustedboxplot;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * The Java implementation of Medcouple algorithm.
 * <p>
 * Medcouple is a robust measure of skewness that is intrinsic to the data.
 * <p>
 * It is used as the adjusted box plot multiplier.
 *
 */

public class Medcouple
{
	/**
	 * One candidate per kernel row: value is the kernel at the row's middle remaining column, and
	 * weight is that row's remaining cell count. weightedMedian changes the weight in place.
	 */
	private class Pair
	{
		private double value;

		private double weight;

		private Pair(double value, double weight)
		{
			this.value = value;

			this.weight = weight;
		}
	}

	/**
	 * Returns the medcouple of the given array of values.
	 * <p>
	 * Medcouple is the medain of the kernel values of all pairs of values
	 * on either side of the median.
	 *
	 * @param samples               The given array of values.
	 * @return medcouple            The medcouple of the given array of values.
	 */
	public Double evaluate(double[] samples)
	{
		// Number of kernel cells up to the current right boundary
		int right;

		// Machine epsilon
		double EPSILON_Skewness1 = Math.ulp(1.0);

		// Smallest positive normal double
		double EPSILON_Skewness2 = Double.MIN_NORMAL;

		// Sorting the array of values in descending order
		samples = Arrays.stream(samples).boxed().sorted(Collections.reverseOrder())
				          .mapToDouble(Double::doubleValue).toArray();

		// Finding the number of samples of values to be processed
		int nOfSamples = samples.length;

		// The kernel is a two dimensional matrix with the rows
		// representing the scaled value-median at index i and the columns
		// representing the scaled value-median at the index j.
		// heightRepresentation (rows) size is the number of values greater than or equal to median
		// widthRepresentation (columns) size is the number of values less than or equal to median
		double[] heightRepresentation;
		double[] widthRepresentation;

		// The index of median of values in descending order
		int medianIndex = (nOfSamples - 1) / 2;
		// Indices refer to the descending copy. For n = 6, medianIndex is 2 and the median is the
		// mean of samples[2] and samples[3].
		double median = (nOfSamples % 2 == 1) ? samples[medianIndex] :
				                ((samples[medianIndex] + samples[medianIndex + 1]) / 2.0);

		// The tolerance scales with |median|. If the largest value is within it, the upper half is
		// flat and -1 is returned without building the kernel.
		if (Math.abs(samples[0] - median) < (EPSILON_Skewness1 * ((EPSILON_Skewness1) + Math.abs(median))))
		{
			return -1.0;
		}

		// Checked after the -1 case, so data with all values equal returns -1, not 1.
		if (Math.abs(samples[nOfSamples - 1] - median) < (EPSILON_Skewness1 * ((EPSILON_Skewness1) +
				                                                                        Math.abs(median))))
		{
			return 1.0;
		}

		// Because of the early returns, this is non-zero here. Every scaled deviation falls in
		// [-1, 1], and the kernel ratios are unchanged by the scaling.
		double scalingFactor = 2.0 * Math.max(Math.abs(samples[0]), Math.abs(samples[nOfSamples - 1]));

		// A value equal to the median is counted in both sizes. For [5,4,3,2,1], both counts are
		// 3, because the 3 is shared.
		int sizeOfzPlus = 0;
		int sizeOfzMinus = 0;

		for(int eachSample = 0; eachSample < nOfSamples; eachSample++)
		{
			if(samples[eachSample] >= median)
			{
				sizeOfzPlus++;
			}

			if(samples[eachSample] <= median)
			{
				sizeOfzMinus++;
			}
		}

		heightRepresentation = new double[sizeOfzPlus];
		widthRepresentation = new double[sizeOfzMinus];
		int zPlusPointer = 0;
		int zMinusPointer = 0;

		for(int eachSample = 0; eachSample < nOfSamples; eachSample++)
		{
			if(samples[eachSample] >= median)
			{
				// Height values are non-negative and in descending order, and width values are
				// non-positive and in descending order. So kernel values fall along each row and
				// down each column.
				heightRepresentation[zPlusPointer] = (samples[eachSample] - median) / scalingFactor;
				zPlusPointer++;
			}

			if(samples[eachSample] <= median)
			{
				widthRepresentation[zMinusPointer] = (samples[eachSample] - median) / scalingFactor;
				zMinusPointer++;
			}
		}

		// Number of kernel cells before the current left boundary
		int leftTotal = 0;
		// For a 3 x 3 kernel, right is 9 and medcoupleIndex is 4, counted from the largest cell.
		right = sizeOfzPlus * sizeOfzMinus;
		int medcoupleIndex = right / 2;

		Pair[] rowMediansAndWeights = null;

		Integer nOfMiddleIndices = null;
		Integer newLeftTotal = null;
		Integer newRightTotal = null;

		Double weightedMedian_1d = null;
		Double weightedMedian_epsilon = null;
		// These are inclusive column bounds per row for the cells still in play. An empty row has
		// its left bound greater than its right bound.
		Integer[] leftBoundary = new Integer[sizeOfzPlus];
		Integer[] rightBoundary = new Integer[sizeOfzPlus];

		Integer[] newRightBoundary = null;
		Integer[] newLeftBoundary = null;

		// Filling the rightBoundary
		Arrays.fill(rightBoundary, sizeOfzMinus - 1);

		// Filling the leftBoundary
		Arrays.fill(leftBoundary, 0);

		// Each pass narrows the bounds around medcoupleIndex until no more cells remain than there
		// are rows. The rest is then selected directly.
		while (right - leftTotal > sizeOfzPlus)
		{
			nOfMiddleIndices = 0;

			// Rows with no remaining cells are counted out first, so the pair array has no empty
			// slots.
			for(int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
			{
				if(leftBoundary[eachRow] <= rightBoundary[eachRow])
				{
					nOfMiddleIndices++;
				}
			}

			rowMediansAndWeights = new Pair[nOfMiddleIndices];
			int indexPointer = 0;

			for(int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
			{
				if(leftBoundary[eachRow] <= rightBoundary[eachRow])
				{
					rowMediansAndWeights[indexPointer] =
							new Pair(kernel(heightRepresentation[eachRow],
									widthRepresentation[(leftBoundary[eachRow] + rightBoundary[eachRow]) / 2],
									eachRow, (leftBoundary[eachRow] + rightBoundary[eachRow]) / 2,
									sizeOfzPlus, EPSILON_Skewness2),
									rightBoundary[eachRow] - leftBoundary[eachRow] + 1);
					indexPointer++;
				}
			}

			// The weighted median of the row candidates is the trial value for this pass.
			weightedMedian_1d = weightedMedian(rowMediansAndWeights);
			weightedMedian_epsilon = EPSILON_Skewness1 * (EPSILON_Skewness1 +
					                                              Math.abs(weightedMedian_1d));

			newLeftBoundary = new Integer[sizeOfzPlus];

			int eachColumn = 0;

			// Rows are scanned bottom-up, and the column pointer only moves right. Each entry is
			// the last column whose kernel exceeds the trial by more than the tolerance, or -1 if
			// there is none.
			for(int eachRow = (sizeOfzPlus - 1); eachRow >= 0; eachRow--)
			{
				while ((eachColumn < sizeOfzMinus) && ((kernel(heightRepresentation[eachRow],
						widthRepresentation[eachColumn], eachRow, eachColumn, sizeOfzPlus,
						EPSILON_Skewness2) - weightedMedian_1d) > weightedMedian_epsilon))
				{
					eachColumn++;
				}

				newLeftBoundary[eachRow] = eachColumn - 1;
			}

			newRightBoundary = new Integer[sizeOfzPlus];
			int eachColumnFromRight = sizeOfzMinus - 1;

			// Rows are scanned top-down, and the column pointer only moves left. Each entry counts
			// the cells in the row that are not below the trial beyond the tolerance.
			for(int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
			{
				while ((eachColumnFromRight >= 0) && ((kernel(heightRepresentation[eachRow],
						widthRepresentation[eachColumnFromRight], eachRow, eachColumnFromRight, sizeOfzPlus,
						EPSILON_Skewness2) - weightedMedian_1d) < (-weightedMedian_epsilon)))
				{
					eachColumnFromRight--;
				}

				newRightBoundary[eachRow] = eachColumnFromRight + 1;
			}

			// Since each left bound is a last index, adding one per row turns the sum into the
			// number of cells clearly above the trial.
			newLeftTotal = Arrays.stream(newLeftBoundary).mapToInt(i -> i).sum() + sizeOfzPlus;
			newRightTotal = Arrays.stream(newRightBoundary).mapToInt(i -> i).sum();

			// The target lies among the cells above the trial, so the right bounds are narrowed to
			// them.
			if (medcoupleIndex <= (newLeftTotal - 1))
			{
				rightBoundary = newLeftBoundary;
				right = newLeftTotal;
			}
			else if (medcoupleIndex <= (newRightTotal - 1))
			{
				// The target lies within the band of cells that are tied with the trial.
				return weightedMedian_1d;
			}
			else
			{
				// The target lies below the trial, so the cells at or above it are excluded by
				// raising the left bounds.
				leftBoundary = newRightBoundary;
				leftTotal = newRightTotal;
			}
		}

		int nOfRemainingCells = 0;

		for(int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
		{
			nOfRemainingCells += (rightBoundary[eachRow] - leftBoundary[eachRow] + 1);
		}

		// The remaining cells are copied out flat so the index can be selected directly. The index
		// is offset by the cells already excluded on the left.
		Double[] rCells1d = new Double[nOfRemainingCells];
		int indexPointer = 0;

		for(int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
		{
			for(int eachColumn = leftBoundary[eachRow]; eachColumn <= rightBoundary[eachRow]; eachColumn++)
			{
				rCells1d[indexPointer] = kernel(heightRepresentation[eachRow],
						widthRepresentation[eachColumn], eachRow, eachColumn, sizeOfzPlus, EPSILON_Skewness2);
				indexPointer++;
			}
		}

		return (select_kth_smallest_1d(rCells1d, 0, nOfRemainingCells - 1,
				medcoupleIndex - leftTotal));
	}

	/**
	 * Evaluating the kernel value between the elements of height representation
	 * and width representation.
	 *
	 * @param zPlusElement             Element of height representation.
	 * @param zMinusElement            Element of width representation.
	 * @param zPlus_index              The index of height representation
	 *                                    (or) the row of kernel representation.
	 * @param zMinus_index             The index of width representation
	 *                                    (or) the column of kernel representation.
	 * @param sizeOfzPlus              Size of the height representation.
	 * @param epsilon                  Tolerance under which both elements are treated as equal.
	 * @return res                     The kernel value.
	 */
	private double kernel(double zPlusElement, double zMinusElement, int zPlus_index,
	                     int zMinus_index, int sizeOfzPlus, double epsilon)
	{
		double res;

		// Both deviations are zero within epsilon, which means both values equal the median. The
		// sign then depends only on position. For 3 rows: cell (0,0) gives 1, (1,1) gives 0 and
		// (2,2) gives -1.
		if (Math.abs(zPlusElement - zMinusElement) <= (2.0 * epsilon))
		{
			res = Math.signum(sizeOfzPlus - 1.0 - zPlus_index - zMinus_index);
		}
		else
		{
			// The denominator is positive here because height ≥ 0 ≥ width, so the result lies in
			// [-1, 1].
			res = ((zPlusElement + zMinusElement) / (zPlusElement - zMinusElement));
		}
		return res;
	}

	/**
	 * Returns the weighted median of medians of each row of RemainingCells matrix,
	 * weighted by the number of remaining cells in each row.
	 *
	 * @param pairs      Pairs with the row median as value
	 *                   and the number of remaining cells in the row as weight.
	 *
	 * @return           The weighted median of pairs in the array.
	 */
	private Double weightedMedian(Pair[] pairs)
	{
		// Pairs must be non-empty. The caller only builds them while some row still has cells.
		int startIndex = 0;
		int endIndex = pairs.length - 1;

		double totalWeight = Arrays.stream(pairs).mapToDouble(pair -> pair.weight).sum();

		Integer diff = 0;
		Integer medianIndex = null;
		Double median = null;
		Double weightLeft = 0.0;
		Double weightRight = 0.0;

		Double weightedMedian = null;

		while ((weightLeft >= 0) && (weightRight >= 0))
		{
			diff = endIndex - startIndex + 1;

			if (diff == 1)
			{
				weightedMedian = pairs[startIndex].value;
				break;
			}
			else if (diff == 2)
			{
				// With two left, the heavier pair wins. Equal weights pick startIndex.
				if (pairs[startIndex].weight >= pairs[endIndex].weight)
				{
					weightedMedian = pairs[startIndex].value;
				}
				else
				{
					weightedMedian = pairs[endIndex].value;
				}

				break;
			}
			else
			{
				// Selection partitions the range in descending order, so the pairs before
				// medianIndex hold larger values.
				medianIndex = startIndex + (diff - 1) / 2;

				median = select_kth_smallest_2d(pairs, startIndex, endIndex, medianIndex);

				weightLeft = 0.0;

				for(int eachElement = startIndex; eachElement < medianIndex; eachElement++)
				{
					weightLeft = weightLeft + pairs[eachElement].weight;
				}

				weightRight = 0.0;

				for(int eachElement = medianIndex + 1; eachElement <= endIndex; eachElement++)
				{
					weightRight = weightRight + pairs[eachElement].weight;
				}

				weightLeft = weightLeft / totalWeight;
				weightRight = weightRight / totalWeight;

				// Neither side holds half of the total weight, so the pivot value is the weighted
				// median.
				if ((weightLeft < 0.5) && (weightRight < 0.5))
				{
					weightedMedian = median;
					break;
				}
				else if (weightLeft > 0.5)
				{
					pairs[medianIndex].weight = pairs[medianIndex].weight + weightRight;
					endIndex = medianIndex;
				}
				else
				{
					pairs[medianIndex].weight = pairs[medianIndex].weight + weightLeft;
					startIndex = medianIndex;
				}
			}
		}

		return weightedMedian;
	}

	/**
	 * Swaps the positions of the elements in given position in the given array
	 *
	 * @param objectArray          The array containing the element to be swapped.
	 * @param xIndex               Index of the element to be swapped.
	 * @param yIndex               Index of the element to swap.
	 */
	private <T> void swap(T[] objectArray, int xIndex, int yIndex)
	{
		T object;

		object = objectArray[xIndex];
		objectArray[xIndex] = objectArray[yIndex];
		objectArray[yIndex] = object;
	}

	/**
	 * Rearranges the elements around the Pivot element such that elements greater than
	 * the pivot element come before it and the other elements come after it.
	 *
	 * @param values          The array containing the elements
	 *
	 * @param startIndex      Index of the first element of the range.
	 *
	 * @param endIndex        Index of the last element of the range.
	 *
	 * @param pivotIndex      The index of the pivot element around which
	 *                           partition happens.
	 *
	 * @return partition      The final index of the pivot element.
	 */
	private int partition_1d(Double values[], int startIndex, int endIndex,
	                        int pivotIndex)
	{
		int storeIndex;

		// The pivot is parked at the end. Larger values are moved to the front, and values equal
		// to the pivot end up after it.
		swap(values, pivotIndex, endIndex);

		double pivotValue = values[endIndex];
		storeIndex = startIndex - 1;

		for(int j = startIndex; j < endIndex; j++)
		{
			if (values[j] > pivotValue)
			{
				storeIndex++;
				swap(values, storeIndex, j);
			}
		}

		swap(values, storeIndex + 1, endIndex);

		return (storeIndex + 1);
	}

	/*
	 * Returns the element that would be at index k if the range were sorted in descending order.
	 * @param values             Array of values.
	 * @param startIndex         Index of the first element of the range.
	 * @param endIndex           Index of the last element of the range.
	 * @param k                  The index of the element to select.
	 * @return kth_smallest      The selected element of the values array.
	 */
	private Double select_kth_smallest_1d(Double values[], int startIndex, int endIndex, int k)
	{
		int end = endIndex;

		Double kth_smallest = null;

		while((startIndex >= 0) && (endIndex <= end))
		{
			if (startIndex == endIndex)
			{
				kth_smallest = values[startIndex];
				break;
			}

			// The pivot is drawn uniformly from startIndex to endIndex inclusive. k is an absolute
			// index and must lie within the range.
			int pivotIndex = new Random().ints(startIndex, endIndex + 1).findFirst().getAsInt();

			pivotIndex = partition_1d(values, startIndex, endIndex, pivotIndex);

			if (k == pivotIndex)
			{
				kth_smallest = values[k];
				break;
			}
			else if (k < pivotIndex)
			{
				endIndex = pivotIndex - 1;
			}
			else
			{
				startIndex = pivotIndex + 1;
			}
		}

		return kth_smallest;
	}

	/**
	 * Rearranges the pairs around the Pivot pair such that pairs with values greater than
	 * the pivot value come before it and the other pairs come after it.
	 *
	 * @param pairs         The array containing the pairs
	 *
	 * @param startIndex    Index of the first pair of the range.
	 *
	 * @param endIndex      Index of the last pair of the range.
	 *
	 * @param pivotIndex    The index of the pivot pair around which
	 *                         partition happens.
	 *
	 * @return partition    The final index of the pivot pair.
	 */
	private int partition_2d(Pair[] pairs, int startIndex, int endIndex,
	                        int pivotIndex)
	{
		int storeIndex;

		swap(pairs, pivotIndex, endIndex);

		double pivotValue = pairs[endIndex].value;
		storeIndex = startIndex - 1;

		for(int j = startIndex; j < endIndex; j++)
		{
			if (pairs[j].value > pivotValue)
			{
				storeIndex++;
				swap(pairs, storeIndex, j);
			}
		}

		swap(pairs, storeIndex + 1, endIndex);

		return (storeIndex + 1);
	}

	/*
	 * Returns the value of the pair that would be at index k if the range were sorted by value in descending order.
	 * @param pairs            Array of pairs.
	 * @param startIndex       Index of the first pair of the range.
	 * @param endIndex         Index of the last pair of the range.
	 * @param k                The index of the pair to select.
	 * @return kth_smallest    The selected value of the pairs array.
	 */
	private Double select_kth_smallest_2d(Pair[] pairs, int startIndex, int endIndex, int k)
	{
		int end = endIndex;

		Double kth_smallest = null;

		while((startIndex >= 0) && (endIndex <= end))
		{
			if (startIndex == endIndex)
			{
				kth_smallest = pairs[startIndex].value;
				break;
			}

			// Same uniform random pivot as in select_kth_smallest_1d. k must lie between
			// startIndex and endIndex.
			int pivotIndex = new Random().ints(startIndex, endIndex + 1).findFirst().getAsInt();

			pivotIndex = partition_2d(pairs, startIndex, endIndex, pivotIndex);

			if (k == pivotIndex)
			{
				kth_smallest = pairs[k].value;
				break;
			}
			else if (k < pivotIndex)
			{
				endIndex = pivotIndex - 1;
			}
			else
			{
				startIndex = pivotIndex + 1;
			}
		}

		return kth_smallest;
	}
}
