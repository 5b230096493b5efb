package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Loads the rows of one pulled unit: rows are added one by one and then committed together.
 */
public abstract class StsLoaderInternal
{
	/** True for a loader that keeps the rows in memory only and loads nothing. */
	protected final boolean m_isMemory;
	protected String m_serverName;

	protected StsLoaderInternal(boolean isMemory)
	{
		// Fixed at construction; each subclass passes whether it keeps rows in memory only.
		m_isMemory = isMemory;
	}

	public abstract void addRow(String[] row) throws PssInternalException;

	public abstract void commitRows() throws PssInternalException;

	public void setServerName(String serverName)
	{
		m_serverName = serverName;
	}

	/**
	 * False unless overridden; the smartlink loader returns true.
	 */
	public boolean isSmartlink()
	{
		return false;
	}

	/**
	 * The file the committed rows were written to, or null when the loader writes none.
	 */
	public String getDataFileName()
	{
		return null;
	}

	/**
	 * Called once all units the server sent in one pull are loaded.
	 */
	public void reportEndOfStream(String serverName) throws PssInternalException
	{
	}
}
