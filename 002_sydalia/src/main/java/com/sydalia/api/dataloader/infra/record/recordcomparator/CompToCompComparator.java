package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;

/**
 * Class for comparing between two fields
 */
public class CompToCompComparator extends AbstractComparator
{
	/**
	 * Function for comparing two fields.
	 * The function get the values for the checked fields
	 * from the two given records as objects
	 * and compares them using Comparable.compareTo.
	 * @param rec1 First record fields to compare.
	 * @param rec2 Second record fields to compare.
	 * @return the result of compareTo of the first value with the second value
	 */
	public int compare(ReadOnlyRecord rec1, ReadOnlyRecord rec2)
	{
		// The first value must implement Comparable and be non-null, or this throws. The second
		// value is passed as it is, so its type must suit the first value's compareTo.
		Comparable comp1=(Comparable) rec1.getObjectValue(name1);
		Object obj=rec2.getObjectValue(name2);
		int comp=comp1.compareTo(obj);
		return comp;
	}
}
