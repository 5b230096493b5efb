/*
 * Runs a background thread that wakes on 30-second boundaries of the wall clock and loads finished
 * .NET activity files from a directory. Each file is converted into GlobalData and passed to
 * PerformanceTreeProcessor. The constructor works out the directory from the indepth.j2ee.home
 * property and starts the thread itself, so creating the object is enough to begin polling. Each
 * cycle, run waits for the next boundary, waits one more full period, then calls loadData. A data
 * file is read only once a marker file with the same name plus "_ok" exists, and both files are
 * deleted only after processing succeeds.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.plugin.sink.PerformanceTreeProcessor;
import com.sydalia.javaperf.lib.aggregator.DotNetActivityConverter;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 
 * This class is a thread that executes periodically. New dotnet data files are searched for in the data directory
 * and processed.
 */
public class DotnetDataFilesLoaderThread extends Thread
{
    /**
     * Period in milliseconds, used both to align wakeups to boundaries and for the extra wait
     * before each load.
     */
    private static final int AGG_INTERVAL = 30 * 1000;	// 30 sec.
    private final static Trace trace = Trace.getInstance(DotnetDataFilesLoaderThread.class);
    private static final String BASE_ACTIVITY_FILE_NAME = "activity_i3";
    /**
     * Marks a data file as ready; the data file's name is this file's name without the suffix.
     */
    private static final String SIGNATURE_FILE_EXTENSION = "_ok";
    
    /**
     * Read once for each instance; if the property is absent, dnActivityClrDataDirectory stays
     * null.
     */
    private String j2eeHome = BootstrapProperties.getInstance(). 
            getProperty("indepth.j2ee.home");
    private int aggInterval = AGG_INTERVAL;
    private String dnActivityClrDataDirectory = null;
        
    public DotnetDataFilesLoaderThread()
    {

        try {
            if (j2eeHome != null) {
                File dnDataDirectoryFile = new File(j2eeHome);
                
                // Uses the parent of the home directory: a home of /opt/x/j2ee gives
                // /opt/x/dotnet/data/activity.
                String dotnetActivityDirPath = new StringBuffer().
                append(dnDataDirectoryFile.getParent()).
                append(File.separator).
                append("dotnet").
                append(File.separator).
                append("data").
                append(File.separator).
                append("activity").toString();
                
                // Directory that is scanned, e.g. /opt/x/dotnet/data/activity/clr.
                dnActivityClrDataDirectory = new StringBuffer().
                append(dotnetActivityDirPath).
                append(File.separator).
                append("clr").toString();
                
                trace.log(TraceLevel.INFO, new StringBuffer().append("Dotnet activity files directory is initialized to:").
                        append(dnActivityClrDataDirectory).toString());
            } else {
                trace.log(TraceLevel.ERROR, "Precise home must be set. Exiting... ");
            }
        } catch (Throwable t){
            trace.log(TraceLevel.ERROR, new StringBuffer().append( 
                    "Smartlink summary instance not initialized, ").
                    append(t.getMessage()).toString(), t);
        }
        
        setName("DotnetLoadedThread");
        // The thread is started here whether or not the home property was found.
        start();
    }
    
    public void run()
    {

        // Wakeup time of the previous cycle; zero lets the first pass skip the drift check.
        long lastAggInterval = 0;

        // This never terminates
        while (true) {
            // Calculate the next aggregation interval
            long preSleepTime = I3CommonTime.getTime();
            // Time left until the next multiple of aggInterval: at 65000 ms this is 30000 - 5000 =
            // 25000, so the wakeup is at 90000; exactly on a boundary it gives a full 30000, never
            // zero.
            long sleepInterval = aggInterval - (preSleepTime % aggInterval);
            long expectedWakeupTime = preSleepTime + sleepInterval;
            long wakeupTime = -1;

            // Sanity check - make sure time has not recently skewed.
            if (preSleepTime <= lastAggInterval)
            {
                // If the clock went back by more than one interval, lastAggInterval is pulled back
                // so the check can pass later; smaller drift is waited out in steps of a tenth of
                // the interval (3000 ms).
                if ((lastAggInterval - preSleepTime) > aggInterval)
                    lastAggInterval = preSleepTime;

                // Need to keep the aggregation interval within wall clock time.
                // Sleep for what could be the rest of the aggregation interval
                // before trying again.
                trace.log(TraceLevel.DEBUG, "Detected time offset drift... " + "sleeping to catch up");

                try
                {
                    Thread.sleep(aggInterval / 10);
                }
                catch (Exception e)
                {
                }
                continue;
            }

            // Sleep until the expected aggregation interval - just to be on the
            // safe side, double-check to see if the sleep was interrupted.
            while (wakeupTime < expectedWakeupTime)
            {
                try
                {
                    trace.log(TraceLevel.DEBUG, "AggIntervalThread sleeping for " + sleepInterval + " ms");
                    // The sleep can return early on interrupt, so the loop below checks the clock
                    // again instead of trusting it.
                    Thread.sleep(sleepInterval);
                }
                catch (InterruptedException ie)
                {
                    // Interrupts are ignored; keep sleeping until the expected time.
                }

                // Ensure we are awake after the expected wakeup time
                wakeupTime = I3CommonTime.getTime();
                if (wakeupTime < expectedWakeupTime)
                {
                    // Sleeps only the time still missing before the planned boundary.
                    sleepInterval = expectedWakeupTime - wakeupTime;
                    // More than one interval still to go means the clock moved backwards; capping
                    // the sleep and moving the target stops the thread from sleeping through the
                    // whole skew.
                    if (sleepInterval > aggInterval)
                    {
                        // Time may have skewed... reset the wakeup time
                        sleepInterval = aggInterval;
                        expectedWakeupTime = wakeupTime + sleepInterval;
                    }

                    trace.log(TraceLevel.DEBUG, "Woke up too early; going back to sleep for " + sleepInterval + " ms");
                }
            }

            // If we woke up past the expected interval, reset it to the expected time
            if (wakeupTime > expectedWakeupTime)
            {
                long timeLapse = wakeupTime - expectedWakeupTime;
                if (timeLapse > 2000)
                    trace.log(TraceLevel.DEBUG, "Thread woke up > 2s past agg interval. Time lapse was " + timeLapse + " ms.");
                // Clamping to the boundary keeps lastAggInterval aligned, so a late wakeup does
                // not shift the drift check of the next cycle.
                wakeupTime = expectedWakeupTime;
            }

            // Wait one more interval, then load new data files
            trace.log(TraceLevel.DEBUG, "Firing agg interval at " + wakeupTime);
            try {
                // Loading happens one full period after the boundary. Anything thrown here is
                // logged and the loop goes on, so one bad cycle does not stop the thread.
                Thread.sleep(AGG_INTERVAL);
                loadData();
            } catch (Throwable t) {
                trace.log(TraceLevel.ERROR, 
                        new StringBuffer().append("Error processing summary summary interval: ").
                        append(t.toString()).toString(), t);
                t.printStackTrace(trace.getPrintStream(TraceLevel.ERROR));
            }

            lastAggInterval = wakeupTime;
        }
    }

    private void loadData() {
        loadActivityData();
    }

    private void loadActivityData() {
        // File.list returns null when the path is not a readable directory; nothing is then loaded
        // this cycle.
        String[] activityFilesNames = getFileNames(dnActivityClrDataDirectory, 
                BASE_ACTIVITY_FILE_NAME, SIGNATURE_FILE_EXTENSION);
        if (activityFilesNames != null) {
            // Files are handled in lexicographic name order.
            Arrays.sort(activityFilesNames);
            // iterate over files and process them.
            for (int i = 0; i < activityFilesNames.length; i++) {
                String xmlOkFileName = new StringBuffer().append(dnActivityClrDataDirectory).
                append("\\").append(activityFilesNames[i].toString()).toString();
                trace.log(TraceLevel.INFO, "find activity file: "+xmlOkFileName);
                try{
                    // Removes the "_ok" suffix: activity_i3_01_ok becomes activity_i3_01.
                    int lastIndex = activityFilesNames[i].toString().length() - SIGNATURE_FILE_EXTENSION.length();
                    String xmlDataFileName = new StringBuffer().append(dnActivityClrDataDirectory).
                    append("\\").append(activityFilesNames[i].toString().substring(0,lastIndex)).toString();
                    
                    // This stream is closed once conversion is done.
                    GlobalData globalData;
                    // The stream is closed before processing starts, even if conversion throws.
                    try (InputStream is = new FileInputStream(xmlDataFileName)) {
                        DotNetActivityConverter activityConverter = new DotNetActivityConverter(is);
                        globalData = activityConverter.convert();
                    }
                    
                    trace.log(TraceLevel.INFO, "Get .Net Global Data: "+ globalData.toString());
                    
                    PerformanceTreeProcessor proc = new PerformanceTreeProcessor();
                    proc.process(globalData);
                    
                    // Deletion is reached only after conversion and processing succeed; on any
                    // failure both files stay and are found again on the next cycle.
                    File xmlOkFile = new File(xmlOkFileName);
                    File xmlDataFIle = new File(xmlDataFileName);
                    
                    // Delete the sign file and data file;
                    xmlOkFile.delete();
                    xmlDataFIle.delete();
                } catch (Throwable t) {
                    trace.log(TraceLevel.ERROR, 
                            new StringBuffer().append("Error processing summary summary interval: ").
                            append(t.toString()).toString(), t);
                    t.printStackTrace(trace.getPrintStream(TraceLevel.ERROR));
                }
            }
        }
    }

    /**
     * Returns bare names, not paths, of the entries in dataHome that match the given prefix and
     * suffix; with the arguments used above, these are the marker files.
     */
    private String[] getFileNames(String dataHome, String dataFileBaseName, String dataFileExtension)
    {
        File dataDir = new File(dataHome);
        String[] dataFiles = null;

        if (dataDir != null)
        {
            dataFiles = dataDir.list(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    boolean flag = false;
                    // activity_i3_01_ok is accepted, while its data file activity_i3_01 is not,
                    // because it lacks the suffix.
                    if (name.startsWith(dataFileBaseName) && name.endsWith(dataFileExtension))
                    {
                        flag = true;
                    }
                    return flag;
                }
            });
        }

        return dataFiles;
    }

    
}
