/*
 * Orders queue units by the numeric slice that prefixes their ids, so the unit comparator and the
 * backup-file comparator share one parsing and ordering rule.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.collector.backup.BackupFile;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.Comparator;

public class UniqueIdCompare implements Comparator<Object>
{
	boolean m_ascending;

	public UniqueIdCompare(boolean ascending)
	{
		m_ascending = ascending;
	}

	public int compare(Object o1, Object o2)
	{
		UnitForSend unique1 = (UnitForSend) o1;
		UnitForSend unique2 = (UnitForSend) o2;

		return uniqueIdCompare(unique1.getId(), unique2.getId(), m_ascending);
	}

	/**
	 * Both slices are parsed with BackupFile.parseSlice; if either parse fails, a warning is
	 * logged and the pair is reported as equal.
	 */
	public static int uniqueIdCompare(String unique1, String unique2,
			boolean ascending)
	{
		Long slice1, slice2;
		try
		{
			slice1 = net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(BackupFile.parseSlice(unique1));
			slice2 = net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(BackupFile.parseSlice(unique2));
		}
		catch (PssInternalException e)
		{
			StsLogger.getQueue().warning(e);
			return 0;
		}

		int compare = slice1.compareTo(slice2);
		// Example: slices 5 and 9 give compare -1, which is returned as is when ascending is false
		// and as 1 when it is true.
		return (ascending == false) ? compare : compare * (-1);
	}
}
