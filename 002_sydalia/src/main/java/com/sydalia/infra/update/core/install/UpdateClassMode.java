package com.sydalia.infra.update.core.install;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * The pass of an updates apply: disk space check, prepare, install, restart of one update, or
 * install after a restart. Each pass has its progress share and the resources of its progress
 * messages.
 */
public class UpdateClassMode extends Code
{
	/**
	 * Each pass reads resources from its base upward. For example, INSTALL uses 17820 (not
	 * started) up to 17825 (failure summary in the CLI). Bases ten apart keep passes from
	 * overlapping.
	 */
	public static final UpdateClassMode DISK_SPACE = new UpdateClassMode("DISK_SPACE", false, false, 0, 100, 17800);
	public static final UpdateClassMode PREPARE = new UpdateClassMode("PREPARE", false, false, 0, 100, 17810);
	/**
	 * The install passes report progress from 10 to 90 percent; the other passes span 0 to 100.
	 */
	public static final UpdateClassMode INSTALL = new UpdateClassMode("INSTALL", true, false, 10, 90, 17820);
	/**
	 * Only RESTART applies a single update.
	 */
	public static final UpdateClassMode RESTART = new UpdateClassMode("RESTART", false, true, 0, 100, 17830);
	public static final UpdateClassMode RESTART_INSTALL = new UpdateClassMode("RESTART_INSTALL", true, false, 10, 90, 17840);

	private boolean m_dbUpdateStart;
	private boolean m_onlyOneUpdate;
	private int m_startupPercent;
	private int m_completePercent;
	/** The first of the pass's five resources: not started, in progress, complete, failed, failed summary in the GUI and in the CLI. */
	private int m_resourceBase;

	private UpdateClassMode(String code, boolean dbUpdateStart, boolean onlyOneUpdate, int startupPercent, int completePercent, int resourceBase)
	{
		super(code);
		m_dbUpdateStart = dbUpdateStart;
		m_onlyOneUpdate = onlyOneUpdate;
		m_startupPercent = startupPercent;
		m_completePercent = completePercent;
		m_resourceBase = resourceBase;
	}

	/**
	 * @return true when the pass records the start of each update in the database
	 */
	public boolean isDbUpdateStart()
	{
		return m_dbUpdateStart;
	}

	/**
	 * @return true when the pass applies a single update, whose own error is then reported
	 */
	public boolean isOnlyOneUpdate()
	{
		return m_onlyOneUpdate;
	}

	public int getProgressStartupPercent()
	{
		return m_startupPercent;
	}

	public int getProgressCompletePercent()
	{
		return m_completePercent;
	}

	public int getNotStartedResource()
	{
		return m_resourceBase;
	}

	public int getInProgressResource()
	{
		return m_resourceBase + 1;
	}

	public int getCompleteResource()
	{
		return m_resourceBase + 2;
	}

	public int getFailedResource()
	{
		return m_resourceBase + 3;
	}

	/**
	 * @return the resource of the failure summary: the GUI's one tells to look at the servers' progress, the CLI's one at the logs
	 */
	public int getFailedSummaryResource(GuiApi guiApi)
	{
		if (GuiApi.isGuiMode(guiApi))
		{
			return m_resourceBase + 4;
		}
		// For example, RESTART from the CLI uses 17835.
		return m_resourceBase + 5;
	}
}
