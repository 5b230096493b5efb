package com.sydalia.shared.util.sync.core;

import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SynchronizedAction;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.SyncLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Runs the XML sync files found under SYNC_PATH, grouped by priority, one runner at a time across
 * the process because the synchronizer is static.
 */
public class SyncRunner implements Runnable
{
	// directory of xmls to sync
	public static final String SYNC_PATH = "./products/i3fp/sync" + File.separator + "etc";
	/**
	 * Static so every runner instance writes to the same sync logger.
	 */
	private static Logger logger = LogService.loadLogger("com.sydalia.shared.sync",
			null, "IN", "INBA", null, null, false, "infra.sync");
	// controller task name
	public static final String CONTROLLER_TASK_NAME = "Sync";
	public static final String CONTROLLER_TASK_NAME_SYNC_TO_PW = "SyncToPw";

	// main tag
	public static final String MAIN = "MAIN";
	// infra to pw file
	private static final String INFRA_PW_DIFF = "IN_PW_SYNC_DIFF";
	// PW to foresight file
	private static final String PW_FORESIGHT_DIFF = "PW_FS_SYNC_DIFF";
	// infra to infra_events
	private static final String INFRA_EVENTS = "IN_IN_SYNC_DIFF";
	private static final String INFRA_PW_NOTIFY = "IN_IN_SYNC_NOTIFY";

	// dimensions file tag
	private static final String DIM = "DIM";
	private static final String FILE_EXT = ".xml";

	// ===============================================================
	// State of the current run
	// ===============================================================

	// whether to sync xml files with MAIN tag in file
	private boolean m_includeMainToProxy;
	// in case of an error throws an exception or not
	private boolean m_suppressError;
	// whether to wait for the sync to end
	private boolean m_waitToComplete;
	// if to sync only new records (resetting the sync indications)
	private boolean m_isFull;
	// controller for when the threads can run
	// ... synchronizer
	private static volatile SynchronizedAction m_synchronizer = new SynchronizedAction();

	// ===============================================================
	// Construction
	// ===============================================================

	/**
	 * Constructor
	 */
	public SyncRunner()
	{
		// Defaults: include MAIN files, suppress errors, do not wait and not full.
		this(true, true, false, false);
	}

	/**
	 * Constructor
	 * 
	 * @param includeMainToProxy include the main xml files
	 * @param suppressError suppress error
	 * @param waitToComplete wait to complete
	 * @param isFull to sync only new records (resetting the indications)
	 */
	public SyncRunner(boolean includeMainToProxy, boolean suppressError, boolean waitToComplete,
			boolean isFull)
	{
		m_includeMainToProxy = includeMainToProxy;
		m_suppressError = suppressError;
		m_waitToComplete = waitToComplete;
		m_isFull = isFull;
	}

	// ===============================================================
	// Implementing Runnable
	// ===============================================================

	public void run()
	{
		// Works on a fresh copy with the same flags, so this instance's state is never touched by
		// the thread.
		try
		{
			// do sync in separated thread
			// ... ignore waiting for end
			SyncRunner syncRunner = new SyncRunner(m_includeMainToProxy, m_suppressError, m_waitToComplete,
					m_isFull);
			syncRunner.doWork();
		}
		// don't throw any error
		catch (Exception e)
		{
			// Errors are only logged here, since nothing can catch an exception thrown out of a
			// thread's run.
			SyncLogger.getLogger().warning("1001101", e);
		}
	}

	// ===============================================================
	// Basic Utilities
	// ===============================================================

	/**
	 * Starts the local Sync
	 * 
	 * @throws PssInternalException precise internal exceptions
	 */
	public void startLocalSync() throws PssInternalException
	{
		// A separate instance is handed to the thread so the caller's object can be reused while
		// the sync runs.
		SyncRunner sync = new SyncRunner(m_includeMainToProxy, m_suppressError, m_waitToComplete,
				m_isFull);
		// not to wait for the thread to end
		if (!m_waitToComplete)
		{
			// to sync
			Thread thread = new Thread(sync, "SyncLaunch");
			thread.start();
		}
		// wait for the sync to end
		else
		{
			// do sync in the current thread
			sync.doWork();
		}
	}

	// ===============================================================
	// Utility - Do Work
	// ===============================================================
	/**
	 * Perform the sync process
	 * 
	 * @throws PssInternalException precise internal exceptions
	 */
	private void doWork() throws PssInternalException
	{
		// The lock is taken inside the try, and both the normal path and the catch release it, so
		// a failing run cannot leave later runners blocked.
		try
		{
			// to wait for other sync runner work to end
			m_synchronizer.lock();
			// check if controller allows running
			if (Controller.getInstance().canRun(CONTROLLER_TASK_NAME))
			{
				// get all relevant sync files
				LinkedList<SyncFile> syncFiles = getSyncFiles();
				// sort files according to priority
				Collections.sort(syncFiles);
				// perform all the sync files
				performSyncFiles(syncFiles);
			}
			// release for other waiting threads
			m_synchronizer.release();
		}
		catch (Exception e)
		{
			// determine whether to suppress the error
			m_synchronizer.release();
			// Release happens before the rethrow so the lock is freed even when the error
			// propagates.
			if (!m_suppressError)
			{
				throw new InfraException(e, "sync failed");
			}
			// otherwise ignore
			else
			{
				// mark re-test on controller
				Controller.getInstance().reTest(CONTROLLER_TASK_NAME);
				// Logged at config level only, because the controller has already been told to
				// retest the task.
				logger.config("1001101", "error in sync", null, e);
			}
		}
	}

	/**
	 * Gets all the files in sync directory that relevant to run
	 * 
	 * @return
	 * @throws Exception
	 */
	private LinkedList<SyncFile> getSyncFiles() throws Exception
	{
		LinkedList<SyncFile> syncFiles = new LinkedList<SyncFile>();
		// open sync files directory
		File root = new File(SYNC_PATH);
		// A missing directory yields an empty list, which leads to no work and a deleted failure
		// indication file.
		if (root.exists())
		{
			// go over all the files in the directory
			for (File file : root.listFiles())
			{
				getSyncFile(syncFiles, file);
			}
		}
		// return all the relevant sync files
		return syncFiles;
	}

	/**
	 * Adds the sync file to the relevant list to be run
	 * 
	 * @param syncFiles the list of files to run
	 * @param file current file to work on
	 */
	private void getSyncFile(LinkedList<SyncFile> syncFiles, File file)
	{
		// Matching uses the full path, so a tag that appears in a directory name also counts.
		String fileName = file.getPath();
		// ignore non xml files
		if (!fileName.endsWith(FILE_EXT))
		{
			return;
		}
		FilePriority filePriority = FilePriority.PRODUCTS;
		// The order of checks decides priority when a name holds several tags; MAIN wins over
		// everything, and DIM is checked last.
		if (fileName.indexOf(MAIN) != -1)
		{
			filePriority = FilePriority.MAIN;
		}
		else if (fileName.indexOf(INFRA_PW_DIFF) != -1 || fileName.indexOf(INFRA_EVENTS) != -1)
		{
			filePriority = FilePriority.INFRA_PW_AND_EVENTS_DIFF;
		}
		else if (fileName.indexOf(INFRA_PW_NOTIFY) != -1)
		{
			filePriority = FilePriority.INFRA_PW_NOTIFY;
		}
		// dimensions file
		else if (fileName.indexOf(DIM) != -1)
		{
			filePriority = FilePriority.DIM;
		}
		// add the sync file to work list
		SyncLogger.getLogger().fine("Adding sync file " + fileName);
		syncFiles.add(new SyncFile(fileName, filePriority));
	}

	/**
	 * Perform all the sync files according to priority
	 * 
	 * @param syncFiles
	 */
	private void performSyncFiles(LinkedList<SyncFile> syncFiles) throws PssInternalException
	{
		// holds sync worker for current file group
		SyncFilesWorker syncFilesWorker = null;
		// One failed group does not stop later groups; it only marks the overall run as failed.
		boolean isSuccess = true;
		FilePriority lastFilePriority = null;
		// go over all the sync files (sorted by priority)
		for (SyncFile syncFile : syncFiles)
		{
			// ignore MAIN xml from products if told not to include
			if (syncFile.getFileName().indexOf(MAIN) != -1 && !m_includeMainToProxy)
			{
				// Skipped files never open a new group, so they leave the current worker as it is.
				continue;
			}
			// if no files for current priority
			if (syncFilesWorker == null || lastFilePriority == null
					|| !lastFilePriority.equals(syncFile.getFilePriority()))
			{
				// run old work if needed
				if (syncFilesWorker != null)
				{
					if (!syncFilesWorker.doWork())
					{
						isSuccess = false;
					}
				}

				// start fresh
				syncFilesWorker = new SyncFilesWorker();
				lastFilePriority = syncFile.getFilePriority();
			}
			SyncLogger.getLogger().fine(
					"Adding sync file to worker " + syncFile.getFileName());
			// if waiting and sync to pw - pass the full flag
			if (m_waitToComplete && syncFile.getFileName().contains(INFRA_PW_DIFF))
			{
				// The full flag reaches the infra-to-PW file whenever the caller waits, and the
				// PW-to-foresight file only through the branch below.
				syncFilesWorker.addFile(syncFile.getFileName(), m_isFull);
			}
			// if full run now, so it will be reset later
			else if (m_isFull
					&& (syncFile.getFileName().contains(INFRA_PW_DIFF) || syncFile.getFileName().contains(
							PW_FORESIGHT_DIFF)))
			{
				syncFilesWorker.addFile(syncFile.getFileName(), m_isFull);
			}
			else
			{
				syncFilesWorker.addFile(syncFile.getFileName(), false);
			}
		}
		// run old work if needed
		if (syncFilesWorker != null)
		{
			// Flushes the last group, which the loop never runs itself because no later priority
			// change triggers it.
			if (!syncFilesWorker.doWork())
			{
				isSuccess = false;
			}
		}

		// handle indication file
		handleIndicationFile(isSuccess);
	}

	/**
	 * Writes the current time in milliseconds to the indication file on failure and deletes the
	 * file on success; I/O errors are ignored so the outcome of the sync is unchanged.
	 */
	private void handleIndicationFile(boolean isSuccess)
	{
		try
		{
			File indFile = new File("./products/i3fp/sync/failure_indication");
			if (!isSuccess)
			{
				FileOutputStream fout = new FileOutputStream(indFile);
				fout.write(new Long(System.currentTimeMillis()).toString().getBytes("UTF-8"));
				fout.close();
			}
			else
			{
				indFile.delete();
			}
		}
		catch (Exception e)
		{
		}
	}
}
