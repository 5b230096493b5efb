/*
 * Sorts File objects by the slice prefix of their names, delegating to the unit-id comparison so
 * files and queue units share one ordering.
 */
package com.sydalia.infra.sts.core.collector.backup;

import com.sydalia.infra.sts.core.collector.UniqueIdCompare;

import java.io.File;
import java.util.Comparator;

public class BackupFileCompare implements Comparator<Object>
{
	boolean m_ascending;

	public BackupFileCompare(boolean ascending)
	{
		m_ascending = ascending;
	}

	public int compare(Object o1, Object o2)
	{
		File unique1 = (File) o1;
		File unique2 = (File) o2;

		return UniqueIdCompare.uniqueIdCompare(unique1.getName(), unique2.getName(), m_ascending);
	}
}
