package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;

/**
 * Class for comparing between two numerical fields as long
 */
public class LongToLongComparator extends AbstractComparator
{
	/**
	 * Function for comparing two numerical fields as long.
	 * The function get the values of the checked
	 * fields and compare between them.
	 * @param rec1 First record fields to compare.
	 * @param rec2 Second record fields to compere.
	 * @return Int -1, 0, 1 to indicate the relation between the fields in Long numerical way
	 */
	public int compare(ReadOnlyRecord rec1, ReadOnlyRecord rec2)
	{
		long val1=rec1.getLongValue(name1);
		long val2=rec2.getLongValue(name2);
		// The values are compared explicitly rather than returning val1-val2, which could
		// overflow. For example Long.MIN_VALUE minus 1 would wrap to a positive result.
		if (val1>val2)
			return 1;
		if (val1==val2)
			return 0;
		return -1;
	}
}
