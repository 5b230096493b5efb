/*
 * Orders objects by their own compareTo; a null on either side throws ClassCastException instead
 * of being sorted.
 */
package com.sydalia.api.pwdataload;

import java.util.Comparator;

class SummaryFilesComparator<F  extends  Comparable<F>> implements Comparator
{
	public int compare(F f1, F f2)
	{
		if (f1 != null && f2 != null)
		{
			return f1.compareTo(f2);	// here we invoke f1.compareTo(f2);
		}
		throw new ClassCastException("No File Objects");
	}

	public int compare(Object o1, Object o2)
	{
		return compare((F) (Comparable) o1, (F) (Comparable) o2);
	}
}
