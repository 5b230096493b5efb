package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;

/**
 * Class for comparing between two fields as Number
 */
public class NumberToNumberComparator extends AbstractComparator
{
	/**
	 * Function for comparing two fields.
	 * The function get the values for the checked fields
	 * from the two given fields and compare them
	 * in Double numercal method.
	 * @param rec1 First record fields to compare.
	 * @param rec2 Second record fields to compare.
	 * @return Int -1, 0, 1 to indicate the relation in Double numerical way
	 */
	public int compare(ReadOnlyRecord rec1, ReadOnlyRecord rec2)
	{
		Object val1=rec1.getFieldValue(name1);
		Object val2=rec2.getFieldValue(name2);
		// Both field values must be non-null Number instances, or this throws. Converting a long
		// to double can merge neighbouring large values.
		double doub1=((Number) val1).doubleValue();
		double doub2=((Number) val2).doubleValue();
		// unordered values (NaN) count as greater
		if (!(doub1<=doub2))
			return 1;
		if (doub1==doub2)
			return 0;
		return -1;
	}
}
