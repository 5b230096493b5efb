/*
 * Holds a unit id together with a flag saying whether the unit came from backup or from the live
 * queue; equality and hashing depend only on the id.
 */
package com.sydalia.infra.sts.core.collector;

public class UnitForSend
{
	public final static String PREFIX_BACKUP = "Backup_";
	public final static String PREFIX_QUEUE = "Queue__";

	private String m_id;
	private boolean m_isBackup;

	public UnitForSend(String unitId, boolean isBackup)
	{
		m_id = unitId;
		m_isBackup = isBackup;
	}

	public String getId()
	{
		return m_id;
	}

	public boolean isBackup()
	{
		return m_isBackup;
	}

	/**
	 * The prefix is chosen by the flag, so id 7_a becomes Queue__7_a when it is not a backup.
	 */
	public String toString()
	{
		if (isBackup())
		{
			return new StringBuffer().append(PREFIX_BACKUP).append(m_id).toString();
		}
		else
		{
			return new StringBuffer().append(PREFIX_QUEUE).append(m_id).toString();
		}
	}

	public int hashCode()
	{
		return m_id.hashCode();
	}

	public boolean equals(Object other)
	{
		return equals((UnitForSend) other);
	}

	public boolean equals(UnitForSend other)
	{
		return m_id.equals(other.m_id);
	}
}
