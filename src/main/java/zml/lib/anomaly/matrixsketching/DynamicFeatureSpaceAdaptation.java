/*
 * Adjusts an existing SketchMatrix when the attributes in a query no longer match the ones it was
 * built with. The constructor does all the work. It checks each registered attribute against the
 * query keys and rejects keys that were never registered. When attributes have dropped out, it
 * removes their rows from the lookup, reduced U and sketch update matrices, together with their
 * names and ranges. U and B are scaled by an average lookup column norm before trimming and
 * normalized again after, and the sketch is updated in place.
 */
package zml.lib.anomaly.matrixsketching;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;

public class DynamicFeatureSpaceAdaptation {
	
	protected DynamicFeatureSpaceAdaptation()
	{
		
	}
	/**
	 * Perform feature space adaptation during updates if required.
	 * @param sketch Preexisting Sketch
	 * @param queryMap Query map to be scanned for the current attributes.
	 * @throws ZMLException 
	 */
	protected DynamicFeatureSpaceAdaptation(SketchMatrix sketch,Map<String,Double> queryMap) throws ZMLException
	{
		String attributeOrder[]=sketch.getAttributeOrder();
		// The copy lets matched keys be removed while queryMap stays intact for the membership
		// test; keys left in the copy afterwards were never registered.
		Map<String,Double> queryMapCopy=new HashMap<>(queryMap);
		int oldFeatureSpaceDimension=attributeOrder.length;
		HashSet<Integer> deletedAttributes=new HashSet<>();
		String eachAttributeName=null;
		
		for(int eachAttribute=0;eachAttribute<oldFeatureSpaceDimension;eachAttribute++)
		{
			eachAttributeName=attributeOrder[eachAttribute];
			//reduce nullifiedAttributes from attributeOrder and keys in queryMap.
			if(queryMapCopy.containsKey(eachAttributeName)) 
				queryMapCopy.remove(eachAttributeName);
			else if(!queryMap.containsKey(eachAttributeName))
				deletedAttributes.add(eachAttribute);
		}
		
		//Any attribute left in queryMapCopy was not registered earlier.
		if(!queryMapCopy.isEmpty())
		{
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,queryMap.keySet().toString()+" not registered earlier ! ");
		}
		
		// Leftover keys throw above, so additions is zero here, and the dimension check below
		// passes only when at least one attribute was deleted.
		int deletions=deletedAttributes.size();
		int additions=queryMapCopy.size();
		
		int newFeatureSpaceDimension=oldFeatureSpaceDimension-deletions+additions;
		if(newFeatureSpaceDimension==oldFeatureSpaceDimension)
			throw new ParameterException(6021, "No additions or deletions in feature space are observed ! driftInFeatureSpace "
					+ "need not be specified !");
		if(newFeatureSpaceDimension<2)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,"Resultant feature space dimension should be atleast 2 ! ");
		
		
		//Preparing for new size update. Anyway nullification should be recorded.
		if(deletions>0) {
			//at least 2 dimensions should remain after the deletions.
			if((oldFeatureSpaceDimension-deletions)>=2) {
				decrementalFeatureSpaceSketchUpdate(sketch,deletedAttributes);
			}
			else
			{
				sketch.updatePendingDeletions(deletedAttributes.stream().mapToInt(Integer::intValue).toArray());
			}
		}
	}
	
	private void decrementalFeatureSpaceSketchUpdate(SketchMatrix sketch,HashSet<Integer> deletedAttributes)
	{
		RealMatrix oldLookUp=MatrixUtils.createRealMatrix(sketch.getLookUp());
		// A copy is passed because l2NormAverage may pre-normalize it in place; the new lookup
		// keeps the unscaled rows of oldLookUp.
		double l2NormAverage=l2NormAverage(oldLookUp.copy(),sketch.getScalingRanges(),sketch.getMinRanges());
		RealMatrix denormalizedU=MatrixUtils.createRealMatrix(sketch.getUReducedDimension()).scalarMultiply(l2NormAverage);
		RealMatrix denormalizedB=MatrixUtils.createRealMatrix(sketch.getSketchUpdateMatrix()).scalarMultiply(l2NormAverage);
		int oldFeatureSpace=denormalizedU.getRowDimension();
		int deletions=deletedAttributes.size();
		int newFeatureSpace=oldFeatureSpace-deletions;
		
		RealMatrix decrementedU=MatrixUtils.createRealMatrix(newFeatureSpace,denormalizedU.getColumnDimension());
		RealMatrix decrementedB=MatrixUtils.createRealMatrix(newFeatureSpace,denormalizedB.getColumnDimension());
		RealMatrix newLookUp=MatrixUtils.createRealMatrix(newFeatureSpace,oldLookUp.getColumnDimension());
		
		String oldOrder[]=sketch.getAttributeOrder();
		String newOrder[]=new String[newFeatureSpace];
		double oldScalingRanges[]=sketch.getScalingRanges();
		double newScalingRanges[]=new double[newFeatureSpace];
		double oldMinRanges[]=sketch.getMinRanges();
		// Min ranges are optional; a null array stays null in the trimmed sketch.
		double newMinRanges[]=oldMinRanges==null?null:new double[newFeatureSpace];
		
		int eachNewRow=0;
		// Surviving rows keep their relative order: with 4 attributes and index 1 deleted, old
		// rows 0, 2 and 3 become new rows 0, 1 and 2.
		for(int eachRow=0;eachRow<oldFeatureSpace;eachRow++)
		{
			// Stops as soon as all newFeatureSpace rows are filled, leaving any later old rows
			// unvisited.
			if(eachNewRow>=newFeatureSpace)
				break;
			if(!deletedAttributes.contains(eachRow))
			{
				newOrder[eachNewRow]=oldOrder[eachRow];
				newScalingRanges[eachNewRow]=oldScalingRanges[eachRow];
				if(newMinRanges!=null)
					newMinRanges[eachNewRow]=oldMinRanges[eachRow];
				newLookUp.setRowVector(eachNewRow, oldLookUp.getRowVector(eachRow));
				decrementedU.setRowVector(eachNewRow, denormalizedU.getRowVector(eachRow));
				decrementedB.setRowVector(eachNewRow, denormalizedB.getRowVector(eachRow));
				eachNewRow++;
			}
		}
		
		// Normalization runs on the trimmed matrices, so it covers only the surviving rows.
		StreamingAnomalyDetector.normalize(decrementedU);
		StreamingAnomalyDetector.normalize(decrementedB);
		
		// All seven sketch fields are replaced together, so attribute names, ranges and matrix
		// rows stay aligned by index.
		sketch.setNoOfFeatures(newFeatureSpace);
		sketch.setAttributeOrder(newOrder);
		sketch.setScalingRanges(newScalingRanges);
		sketch.setMinRanges(newMinRanges);
		sketch.setLookUp(newLookUp.getData());
		sketch.setUReducedDimension(decrementedU.getData());
		sketch.setSketchUpdateMatrix(decrementedB.getData());	
	}
	
	/**
	 * Returns the mean Euclidean norm of the lookup's columns, pre-normalizing with the scaling
	 * ranges first when they exist; for column norms 3 and 5 the result is 4. A lookup with no
	 * columns gives 0/0, which is NaN.
	 */
	private double l2NormAverage(RealMatrix lookUp,double scalingRanges[],double minRanges[])
	{
		if(scalingRanges!=null)
			StreamingAnomalyDetector.preNormalize(lookUp,scalingRanges,minRanges);
		
		int lookUpDimension=lookUp.getColumnDimension();
		double l2NormSum=0;
		for(int eachColumn=0;eachColumn<lookUpDimension;eachColumn++)
		{
			l2NormSum+=lookUp.getColumnVector(eachColumn).getNorm();
		}
		return l2NormSum/lookUpDimension;
	}
}
