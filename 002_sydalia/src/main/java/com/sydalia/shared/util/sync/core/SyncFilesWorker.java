package com.sydalia.shared.util.sync.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SyncFilesWorker
{
	private LinkedList<SyncFileWorker> m_syncFiles = new LinkedList<SyncFileWorker>();

	public void addFile(String fileName, boolean isFull)
	{
		SyncFileWorker syncFileWorker = new SyncFileWorker(new File(fileName),isFull);
		m_syncFiles.add(syncFileWorker);
	}

	/**
	 * This function perform all added sync files using worker threads
	 * the sync files added using addFile method and this function creates task
	 * pool and the threads and them sync and return when all sync files completed
	 */
	public boolean doWork() throws PssInternalException
	{
		//Here is the place to determine the number of threads
		TaskPoolSettings taskPoolSettings = new TaskPoolSettings("sync-file", 0, 5, 0);

		TaskPool taskPool = new TaskPool(taskPoolSettings);
		taskPool.start();
		try
		{
			return (syncWorker(taskPool));
		}
		finally
		{
			// The pool stops even when waiting throws; by then every queued worker has been waited
			// on in the normal path.
			taskPool.stop(0);
		}
	}

	private boolean syncWorker(TaskPool taskPool) throws PssInternalException
	{
		boolean success = true;

		// A copy of the workers, waited on in the order they were added; one slow file delays
		// checking later ones but not their running.
		List<SyncFileWorker> syncFileWorkers = new ArrayList<SyncFileWorker>();
		for (SyncFileWorker syncFileWorker : m_syncFiles)
		{
			SyncLogger.getLogger().fine("Adding sync file to pool " + syncFileWorker.getSyncFile().getName());
			syncFileWorkers.add(syncFileWorker);
			taskPool.addTask(syncFileWorker);
		}

		// waiting till all worker threade are finish
		for (SyncFileWorker syncFileWorker : syncFileWorkers)
		{
			syncFileWorker.waitToComplete();
			SyncLogger.getLogger().fine("sync file handling completed " + syncFileWorker.getSyncFile());
			// Every worker is awaited even after a failure, so the result is false if any file
			// failed.
			if (syncFileWorker.getIsSuccess() == false)
				success = false;
		}

		return (success);
	}
}
