package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;

/**
 * Class for comparing between two numerical fields as double
 */
public class DoubleToDoubleComparator extends AbstractComparator
{
	/**
	 * Function for comparing two numerical fields as double.
	 * The function get the values of the checked
	 * fields and compare between them.
	 * @param rec1 First record fields to compare.
	 * @param rec2 Second record fields to compare.
	 * @return Int -1, 0, 1 to indicate the relation between the fields in Double numerical way
	 */
	public int compare(ReadOnlyRecord rec1, ReadOnlyRecord rec2)
	{
		double val1=rec1.getDoubleValue(name1);
		double val2=rec2.getDoubleValue(name2);
		// unordered values (NaN) count as greater
		if (!(val1<=val2))
			return 1;
		if (val1==val2)
			return 0;
		return -1;
	}
}
