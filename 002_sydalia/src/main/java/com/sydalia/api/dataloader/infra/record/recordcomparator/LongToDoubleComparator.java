package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;

/**
 * Class for comparing a long field with a double field as numbers
 */
public class LongToDoubleComparator extends AbstractComparator
{
	public int compare(ReadOnlyRecord rec1, ReadOnlyRecord rec2)
	{
		// The long is widened to double, which loses precision above 2^53. For example
		// 9007199254740993 becomes 9007199254740992 and then compares equal to that double.
		double val1=rec1.getLongValue(name1);
		double val2=rec2.getDoubleValue(name2);
		// unordered values (NaN) count as greater
		if (!(val1<=val2))
			return 1;
		if (val1==val2)
			return 0;
		return -1;
	}
}
