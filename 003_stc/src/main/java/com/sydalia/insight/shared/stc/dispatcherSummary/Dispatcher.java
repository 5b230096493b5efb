package com.sydalia.insight.shared.stc.dispatcherSummary;

import com.sydalia.insight.shared.stc.SmartlinkCollector;
import com.sydalia.insight.shared.stc.SmartlinkCollectors;
import com.sydalia.insight.shared.stc.SmartlinkLoggerInterface;
import com.sydalia.insight.shared.stc.StcConstants;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * Dispatches collector files to work threads. The Dispatcher has a regular and a recovery mode. In regular mode it
 * receives DOK files to be dispatched. In recovery mode it receives the files that have already been dispatched.
 * The Dispatcher adds them to the WORK QUEUE, ordered by timeslice, and informs WORK THREADs waiting to process them.
 */
public class Dispatcher {

	private static SmartlinkLoggerInterface logger = SmartlinkCollectors.getLogger();
	public static final long SLEEP_TIME = getLongValueFromRegistry("/registry/products/insight/focalpoint/stc/sl-collector-dispatcher-sleep-time", 5000);
	public static final String DISPATCHED_FILE_SUFFIX = ".dispatched";

	private static final Thread dispatcherThread;
	/**
	 * Keyed by the timeslice string, so iteration order is lexical rather than numeric; "10" sorts
	 * before "9" unless timeslices have equal width.
	 */
	public static final SortedMap WORK_QUEUE = new TreeMap();
	public static final Object MONITOR = new Object();

	// Orders files by the timeslice in their name
	private static final Comparator COMPARATOR = new Comparator() {
		// Names that do not match the pattern sort before matching ones; two non-matching names
		// each report "less", so their relative order is not consistent.
		public int compare(Object o1, Object o2) {
			long timeslice1;
			long timeslice2;
			
			Matcher matcher = StcConstants.STC_FILENAME_PATTERN.matcher(((File)o1).getName());
			if (matcher.find()){
				timeslice1 = Long.parseLong(matcher.group(3));
			}
			else{
				return -1;
			}
			matcher = StcConstants.STC_FILENAME_PATTERN.matcher(((File)o2).getName());
			if (matcher.find()){
				timeslice2 = Long.parseLong(matcher.group(3));
			}
			else{
				return 1;
			}
			//compare timeslice
			return (timeslice1 <timeslice2 ? -1 : (timeslice1 > timeslice2 ? 1 : 0)); 
		}
	};
	//variable to store how many files are in the WORK QUEUE
	private static int numberOfWaitingFiles;
	
	//Name of the technology
	private static String technology; 
	// Collector path name
	private static String pathName;
	// Collector path
	private static File path; 

	public static File getPath() {
		return path;
	}

	public static int getNumberOfWaitingFiles() {
		return numberOfWaitingFiles;
	}

	public static void addFilesToQueue(File[] aFileArray, boolean aRenameFlag) {
		// listFiles gives null when the folder cannot be read; that pass then adds nothing.
		if (aFileArray == null)
			return;
		// Sorting by timeslice makes older files reach the queue first.
		Arrays.sort(aFileArray, COMPARATOR);

		for (int i = 0; i < aFileArray.length; i++) {
			File file = aFileArray[i];
			String fileName = file.getName();
			
			Matcher matcher = StcConstants.STC_FILENAME_PATTERN.matcher(fileName);
			if (!matcher.find()) {
				logger.logSevere("3010538", "DSA file name has bad format", new String[] { fileName });
				
				// Removes every file sharing the bad file's prefix; if the name has no '.',
				// indexOf returns -1 and substring throws.
				final String filePrefix = fileName.substring(0, fileName.indexOf('.'));
				File [] files = path.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.startsWith(filePrefix);
					}
				});
				for(int j = 0; j < files.length; j++)
				{
					files[j].delete();
				}
			}
			else
			{
				try
				{
					// Runs for every well-named file, even one already queued, so a new instance
					// id can start an extra work thread.
					WorkThreadCreator.createThreadForInstanceIfNotExists(matcher.group(2));
				}
				catch (PssInternalException e)
				{
					logger.logSevere("3010459", "Error occurred initializing StsDataManager", null, e);
				}
				String timeslice = matcher.group(3);

				matcher = StcConstants.STC_FILENAME_PREFIX_PATTERN.matcher(fileName);
				if (matcher.find())
				{
					String filePrefix = matcher.group(1);
                    
					// The queue is updated here under the WORK_QUEUE lock, the same lock work
					// threads hold while reading it.
					WorkUnit workUnit;
					synchronized (WORK_QUEUE)
					{
						workUnit = (WorkUnit) WORK_QUEUE.get(timeslice);
						if (workUnit == null)
						{
							workUnit = new WorkUnit(timeslice);
							WORK_QUEUE.put(timeslice, workUnit);
						}
					}
					// A prefix already processed in this unit is ignored, so a file seen again is
					// not resent.
					workUnit.add(filePrefix);
					if (aRenameFlag)
					{
						// Drops the last four characters, assumed to be ".dok"; e.g. "a.123.dok"
						// becomes "a.123" and then "a.123.dispatched".
						String newFileName = fileName.substring(0, fileName.length() - 4);
                        // Replace the ".dok" suffix with ".dispatched"
                                                   newFileName += DISPATCHED_FILE_SUFFIX;
                        boolean b = file.renameTo(new File(path, newFileName));
                        if (!b)
                        {
                            logger.logWarning("3010467", "Couldn't rename dok to dispatched!");
                        }
					}
				}
			}
		}
	}

	private Dispatcher() {
		// Blocks instantiation, even by reflection.
		throw new AssertionError();
	}

    private static long getLongValueFromRegistry(String aName, long aDefault) {
        long result;
    	try {
    		result = QuickRegistry.getValueLong(aName);
    	} catch (PssInternalException e) {
    		logger.logFine("Failed to read " + aName + " from registry. Will use default value: " + aDefault);
    		result = aDefault;
    	}
    	return result;
	}

	private static int getIntValueFromRegistry(String aName, int aDefault){
		int result;
		try{
			result = QuickRegistry.getValueInt(aName);
		}
		catch(PssInternalException e){
			logger.logFine("Failed to read " + aName + " from registry. Will use default value: " + aDefault);
			result = aDefault;
		}
		return result;
	}
	
	static
	{
		dispatcherThread = new Thread(new DispatcherThread(), "IS-SL-collector-dispatcher-thread");
		dispatcherThread.setDaemon(true);
	}

	/**
	 * Starts a dispatcher thread for a collector
	 * @param aTechnology name of the technology
	 * @param aCollectorPath directory of the collector files
	 */
	public static void start(String aTechnology, String aCollectorPath)throws PssInternalException
	{
		// Only logs; start() on an already started thread then throws IllegalThreadStateException.
		if (dispatcherThread.isAlive())
		{
			logger.logWarning("3010468", "The dispatcher has already been started. It can't be started twice!");
		}
		technology = aTechnology;
		pathName = aCollectorPath;
		path = new File(aCollectorPath);
		dispatcherThread.start();
	}

	/**
	 * WorkUnit stands for an entity prepared for processing. It has a timeslice and a set that stores the
	 * filename prefixes of all files belonging to that timeslice.
	 */
	public static class WorkUnit {
		private final String timeslice;
		private final Set filenamePrefices;
		private final Set processedFilePrefices;
		private int numberOfPrefices;
		private int numberOfProcessedPrefices;

		private WorkUnit(String aTimeslice) {
			timeslice = aTimeslice;
			filenamePrefices = new HashSet();
			processedFilePrefices = new HashSet();
		}

		private synchronized void add(String aFilenamePrefix) {
			if (!processedFilePrefices.contains(aFilenamePrefix)) {
				filenamePrefices.add(aFilenamePrefix);
				// Shared counter changed under the WorkUnit lock only, so units updated by
				// different threads can race on it.
				numberOfWaitingFiles++;
				numberOfPrefices++;
			}
			if (ThreadLogger.isEnabled()) {
				ThreadLogger.log(" >", "ADDED file: " + aFilenamePrefix + " to " + this + ".");
			}
		}

		/**
		 * Returns null when empty; removing and recording as processed happen together so each
		 * prefix is handed out once.
		 */
		private synchronized String next() {
			String result;
			if (filenamePrefices.isEmpty()) {
				result = null;
			} else {
				result = (String) filenamePrefices.iterator().next();
				// Whether adding or removing use set's API. It keeps uniqueness.
				filenamePrefices.remove(result);
				processedFilePrefices.add(result);
				numberOfWaitingFiles--;
				numberOfPrefices--;
				numberOfProcessedPrefices++;
				if (ThreadLogger.isEnabled()) {
					ThreadLogger.log(" >", "REMOVED file: " + result + " from " + this + ".");
				}
			}
			return result;
		}

		public synchronized boolean hasNext() {
			return !filenamePrefices.isEmpty();
		}

		public String toString() {
			return "WorkUnit [timeslice = " + timeslice + ", waiting = " + numberOfPrefices + ", processed = " + numberOfProcessedPrefices + "]";
		}
	}

	/**
	 * Creates limited number of threads.
	 */
	public static class WorkThreadCreator {
		private static final int DEFAULT_MAX_NUMBER_OF_WORK_THREADS = 4;
		private static final int MAX_NUMBER_OF_WORK_THREADS = getIntValueFromRegistry("/registry/products/insight/focalpoint/stc/sl-collector-dispatcher-max-number-of-threads", DEFAULT_MAX_NUMBER_OF_WORK_THREADS);
		private static final Set instancesHashSet = new HashSet();

		private static int numberOfWorkThreads;

		private static void createThreadForInstanceIfNotExists(String anInstanceId) throws PssInternalException{
			instancesHashSet.add(anInstanceId);
			// At most one thread per known instance, capped by the configured maximum
			if (numberOfWorkThreads < MAX_NUMBER_OF_WORK_THREADS && numberOfWorkThreads < instancesHashSet.size()) {
				Thread t = new WorkThread();
				t.start();
				numberOfWorkThreads++;
				if (ThreadLogger.isEnabled()) {
					ThreadLogger.log(" >", "CREATE new thread for instance " + anInstanceId + " [number of instances = " + instancesHashSet.size() + "].");
				}
			}
		}
	}

	/**
	 * Work thread that processes the files of the first work unit in the WORK QUEUE
	 * with an offline collector, then waits to be notified.
	 */
	public static class WorkThread extends Thread {
		private static int counter;
		
		private SmartlinkCollector smartlinkCollector;

		private WorkThread() throws PssInternalException{
			super("IS-SL-collector-work-thread-" + ++counter);
			// Each work thread owns its own collector, so finish calls are not shared across
			// threads.
			smartlinkCollector = new OfflineSmartlinkCollector(technology, Dispatcher.pathName, logger);
			setDaemon(true);
		}

		public void run() {
			if (ThreadLogger.isEnabled()) {
				ThreadLogger.log(" >", "was BORN. Mazel tov!");
			}
			while (true) {
				WorkUnit workUnit = null;
				// Only the first (oldest) unit is taken; several threads can drain the same unit,
				// and next() keeps each file handed to one thread.
				synchronized (WORK_QUEUE) {
					if (!WORK_QUEUE.isEmpty()) {
						workUnit = (WorkUnit) WORK_QUEUE.get(WORK_QUEUE.firstKey());
					}
				}
				if (workUnit != null) {
					if (ThreadLogger.isEnabled()) {
						ThreadLogger.log("*>", "CHECK " + workUnit + ".");
					}
					// hasNext and next are separate calls, so another thread may empty the unit in
					// between; the null check below covers that.
					while (workUnit.hasNext()) {
						String fileName = workUnit.next();
						if (fileName != null) {
							if (ThreadLogger.isEnabled()) {
								ThreadLogger.log(" >", "SEND file: " + fileName + ".");
							}
							smartlinkCollector.finish(pathName, fileName);
						}
					}
					if (ThreadLogger.isEnabled()) {
						ThreadLogger.log(" >", "FINISHED " + workUnit + ".");
					}
				}
				synchronized (MONITOR) {
					try {
						if (ThreadLogger.isEnabled()) {
							ThreadLogger.log("*>", "WAIT.");
						}
						// Waits with no condition check, so a notify sent while this thread is
						// busy is missed until the next dispatcher cycle.
						MONITOR.wait();
					} catch (InterruptedException e) {
						logger.logFiner("Thread interrupted: " + Thread.currentThread().getName());
					}
				}
				if (ThreadLogger.isEnabled()) {
					ThreadLogger.log(" >", "WOKE UP.");
				}
			}
		}
	}
}
