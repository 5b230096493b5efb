package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;

/**
 * Class for comparing between two fields
 */
public class StringToStringComparator extends AbstractComparator
{
	/**
	 * Function for comparing two fields.
	 * The function get the values for the checked fields
	 * from the two given fields in string format
	 * and compers the fields in alphadetic method.
	 * @param rec1 First record fields to compere.
	 * @param rec2 Second record fields to compere.
	 * @return Int -1, 0, 1 to inicate the relation in alphadetic way
	 */
	public int compare(ReadOnlyRecord rec1, ReadOnlyRecord rec2)
	{
		String string1=rec1.getStringValue(name1);
		String string2=rec2.getStringValue(name2);
		// Lexicographic by UTF-16 code units, so it is case-sensitive. The result is the raw
		// compareTo value, not limited to -1, 0 or 1. Throws if the first string is null.
		return string1.compareTo(string2);
	}
}
