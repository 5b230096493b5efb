/*
 * Runs the tables of one sync XML file as a task for a thread pool: each "table" element becomes a
 * TableConfig that a TableSync runs in document order. Success is recorded in a flag, and
 * m_isComplete is set last so that a thread blocked in waitToComplete can then read getIsSuccess.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SyncFileWorker implements Runnable
{
	private File m_syncFile;
	/**
	 * Written by the pool thread and polled from another thread in waitToComplete.
	 */
	private volatile boolean m_isComplete = false;
	private boolean m_isSuccess = true;
	private boolean m_isFull=false;

	public SyncFileWorker(File syncFile,boolean isFull)
	{
		m_syncFile = syncFile;
		m_isFull = isFull;
	}

	public void run()
	{
		try
		{
			// Files whose name contains "MAIN" run with the main-thread flag set, and all others
			// run with it cleared.
			if (m_syncFile.getName().indexOf("MAIN") != -1)
				MainThread.setMainThread(true);
			else
				MainThread.setMainThread(false);
				
			m_isSuccess = performTables();
			
			if (m_syncFile.getName().indexOf("MAIN") != -1)
				MainThread.setMainThread(false);
		}
		catch (Throwable e)
		{
			SyncLogger.getLogger().warning("1001104", e);
			m_isSuccess = false;
		}
		m_isComplete = true;
	}

	private boolean performTables() throws PssInternalException
	{
		boolean isSuceess = true;
		// Only the first table of the file gets true.
		boolean firstSyncInFile = true;

		// shared by all table syncs of this file
		List<String> dependenciesSynchronizedTables = new ArrayList<String>();

		Element root = new XmlBuilder(m_syncFile).getRoot();

		for (Iterator tables = root.getChildren("table").iterator(); tables.hasNext();)
		{
			Element table = (Element) tables.next();
			
			// A full sync is forced by the constructor flag or by a marker file, e.g. "x.xml_full"
			// beside "x.xml".
			if (m_isFull || (new File(m_syncFile.getPath() +"_full")).exists())
				table.setAttribute("sync_type","full");
				
			TableConfig tc = new TableConfig(table);
			
			TableSync ts = new TableSync(tc, dependenciesSynchronizedTables, firstSyncInFile);
			if (ts.run(true) == false)
				isSuceess = false;
			firstSyncInFile = false;
		}
		if (isSuceess)
		{
			// The marker is removed only when every table succeeded, so a failed full sync stays
			// full the next time.
			new LocalFilesUtility().deleteFileRecursive(m_syncFile.getPath() +"_full");
		}
		
		return (isSuceess);
	}

	public boolean getIsSuccess()
	{
		return (m_isSuccess);
	}

	public void waitToComplete()
	{
		while (!m_isComplete)
		{
			// Polls once a second.
			EnhancedTime.sleep(1000);
		}
	}

	public File getSyncFile()
	{
		return (m_syncFile);
	}
}
