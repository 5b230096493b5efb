package com.sydalia.insight.shared.stc.dispatcherSummary;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;

/**
 * Runs forever on a daemon thread: first re-queues files left as .dispatched, then every
 * SLEEP_TIME ms picks up new .dok files.
 */
public class DispatcherThread implements Runnable {

	public void run() {
		FilenameFilter dokFilenameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".dok");
			}
		};
		// Check if any files has already been dispatched. Add them to the WORK QUEUE.
		File[] previouslyDispatched = Dispatcher.getPath().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(Dispatcher.DISPATCHED_FILE_SUFFIX);
			}
		});

		// Recovery pass; files keep their names because they were renamed before.
		Dispatcher.addFilesToQueue(previouslyDispatched, false);

		while (true) {
			if (ThreadLogger.isEnabled()) {
				int numberOfWaitingFiles = Dispatcher.getNumberOfWaitingFiles();
				String fileWord = numberOfWaitingFiles == 1 ? " file" : " files";
				ThreadLogger.log("->", "MAIN thread: " + numberOfWaitingFiles + fileWord + " waiting to be processed.");
			}
			// listFiles returns null if the path cannot be read, which addFilesToQueue skips.
			File[] doks = Dispatcher.getPath().listFiles(dokFilenameFilter);
			
			// Here we get all dok files, add them to WORK QUEUE and prepare files to be dispatched. 
			Dispatcher.addFilesToQueue(doks, true);
			// Remove the leading work units that have nothing left to process
			synchronized (Dispatcher.WORK_QUEUE)
			{
				// Stops at the first unit with pending files, so an emptied later unit stays until
				// all older units are cleared.
				for(Iterator iterator = Dispatcher.WORK_QUEUE.values().iterator(); iterator.hasNext();)
				{
					Dispatcher.WorkUnit workUnit = (Dispatcher.WorkUnit)iterator.next();
					if(workUnit.hasNext())
					{
						break;
					}
					iterator.remove();
					if(ThreadLogger.isEnabled())
					{
						ThreadLogger.log(" >", "REMOVED " + workUnit + ".");
					}
				}					
			}
			
			// Wake the work threads if files are waiting
			if (Dispatcher.getNumberOfWaitingFiles() > 0) {
				// notifyAll needs the monitor held; every waiting thread wakes and checks the
				// oldest unit.
				synchronized (Dispatcher.MONITOR) {
					Dispatcher.MONITOR.notifyAll();
				}
				if (ThreadLogger.isEnabled()) {
					ThreadLogger.log("*>", "NOTIFY all threads.");
				}
			}
			try {
				if (ThreadLogger.isEnabled()) {
					ThreadLogger.log("->", "SLEEP.");
				}
				Thread.sleep(Dispatcher.SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
