/*
 * Runs Smartlink output as a configuration-driven singleton. On construction it fixes the next
 * aggregation boundary and registers the TAC domain file for reloads. When smartlink2 is enabled,
 * setUp (called directly or from reload) creates the slice data, the event writer, its config
 * monitor, the queue and the writer thread. Event strings then enter through sendEvents, and
 * WriterThread drains them into the EventWriter. endTimeslice rotates the data file and applies a
 * pending interval change.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.config.TACDomainMember;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.I3CommonTime;

import java.io.File;
import java.util.Collection;

public class SmartlinkManager extends Configuration {
    /**
     * Default aggregation interval in milliseconds; setAggInterval also falls back to it.
     */
    private static final int AGG_INTERVAL = 30000; //30 seconds
    private static final Trace trace = Trace.getInstance(SmartlinkManager.class);
    private static ConfigurationManager configMgr = ConfigurationManager.getInstance();
    private static SmartlinkManager singleton = null;
    // maximum number of pending event batches in the queue
    private final int CAPACITY = 1000;

    protected String instanceID;
    /**
     * Holds an interval requested by setAggInterval. It reaches aggInterval only in setUp and
     * endTimeslice, so a change waits for the next slice.
     */
    protected long updateAggInterval = AGG_INTERVAL;
    protected long aggInterval = AGG_INTERVAL;
    protected Thread writerT;
    private Thread configMonitor;
    protected EventWriter ew;
    protected BlockingQueue queue;
    protected long aggTime;
    private boolean debugMode = false;
    public SmartlinkData perfSmartlink = null;
    protected boolean setUp = false;
    private boolean writeActiveTransactions = true;

    private static final String BASE_FILE_NAME = "JE";
    private static final String DATA_FILE_EXTENSION = ".dsa";
    private static final String SIGNATURE_FILE_EXTENSION = ".dok";

    public static boolean summerizeSmartlinkData = false;
    
    public void readInstanceId() {
        instanceID = configMgr.getJvmId();
    }
    
    protected SmartlinkManager() {
        readInstanceId();
        trace.log(TraceLevel.DEBUG, "smartlink agg interval: " + aggInterval);
        
        // The time is rounded up to the next interval boundary. Example: 65,000 % 30,000 = 5,000,
        // so aggTime becomes 90,000. A time already on a boundary (60,000) also moves a full
        // interval, to 90,000.
        aggTime = I3CommonTime.getTime();
        aggTime = aggTime + (aggInterval - (aggTime % aggInterval));
        try {
            createSmartlinkFolder();
            addFileResource(new File(TACDomainMember.getTacDomainFileName()));
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "failed to initialize smartlink", e);
        }
    }

    /**
     * The SSL variant is chosen once, on first call; later calls return the same object whatever
     * the SSL mode is then.
     */
    public static SmartlinkManager getInstance() {
        if (singleton == null) {
            if (ConfigManager.isSslMode()) {
                singleton = new SslSmartlinkManager();
            }
            else {
                singleton = new SmartlinkManager();
            }
        }
        return singleton;
    }

    public long getAggInterval() {
        return aggInterval;
    }
    
    public long getUpdateAggInterval() {
        return updateAggInterval;
    }
    
    public void setUp() {
        try {
            if (isColoringEnabled()) {
                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    trace.log(TraceLevel.DEBUG, "SmartlinkManager setUp: smartlink is enabled: instanceId = " + instanceID);
                }
                // aggTime - aggInterval is the boundary at or before construction time, that is,
                // the start of the current slice.
                perfSmartlink = new SmartlinkData(aggTime - aggInterval, instanceID);
                new SmartlinkThread(perfSmartlink);

                // The queue is created before the writer thread starts, because mainLoop pops from
                // it. sendEvents also needs setUp to have run first, since this is the only place
                // the queue is created.
                queue = new BlockingQueue();
                // A pending interval is applied before the writer is built. The file name's start
                // time and slice length in seconds then use the new value.
                aggInterval = updateAggInterval;
                ew = new EventWriter(BASE_FILE_NAME, DATA_FILE_EXTENSION, SIGNATURE_FILE_EXTENSION, aggTime - aggInterval, aggInterval/1000);
                configMonitor = new ConfigurationTimerTask(ew);
                configMonitor.start();

                writerT = new WriterThread();
                writerT.start();
                
                // Set last, so reload will try setUp again if any step above threw.
                setUp = true;
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "failed to initialize smartlink", e);
        }
    }
    
    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
    }
    
    public boolean getDebugMode() {
        return debugMode;
    }
    
    public void addSplitInfo() {
        perfSmartlink.addSplitInfo(ew);
    }
    
    public void writeLeftovers() {
        perfSmartlink.writeLeftovers(ew);
    }
    
    /**
     * Closes the current data file and opens a new one named after the slice start held by
     * perfSmartlink and the possibly updated interval. The interval update comes first so the name
     * carries the new length.
     */
    public void endTimeslice() {
        aggInterval = updateAggInterval;
        ew.closeDataStore();
        ew.setDataFileName(perfSmartlink.startAggTime, aggInterval/1000);
        ew.openDataStore();
    }

    public static boolean isColoringEnabled() {
        // A missing smartlink2 setting counts as disabled.
        return configMgr.smartlink2Enabled() == null ? false : configMgr.smartlink2Enabled().booleanValue();
    }

    public void sendEvents(String events) {
        // Empty batches are ignored. Batches over CAPACITY are dropped, not blocked on.
        if (events.equals("")) {
            return;
        }
        if (queue.size() >= CAPACITY) {
            trace.log(TraceLevel.WARNING, "Cannot add more smartlink events, queue is full! ");
            return;
        }
        queue.push(events);
    }
    
    protected void reload(Collection resources) {
        //need to refresh the configuration first
        configMgr.reloadConfig();
        if (isColoringEnabled()) {
            if (!setUp) {
                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    trace.log(TraceLevel.DEBUG, "SmartlinkManager - reload: calling singleton.setUp()");
                }
                singleton.setUp();
            }
        }
    }

    /**
     * Method which creates the smartlink folder under the home folder
     */
    protected void createSmartlinkFolder() {
        try {
            trace.log(TraceLevel.VERBOSE, "Checking if smartlink dir exists ");
            String home = ConfigManager.getHomeDirectoryName();
            // mkdir creates only the last level, so the home directory must already exist;
            // failures are only logged.
            File sdir = new File(home + "/smartlink");
            if (!sdir.exists()) {
                sdir.mkdir();
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Checking if smartlink dir exists failed ", e);
        }
    }

    /**
     * Set the aggregation interval in seconds and convert it to miliseconds.
     */
    public void setAggInterval(long updateAggInterval) {
        // The argument is in seconds. Anything under 30 resets the pending value to the 30000 ms
        // default; 60 becomes 60000.
        if (updateAggInterval < 30) {
            trace.log(TraceLevel.ERROR, "aggInterval too small " + updateAggInterval + ", setting to default ");
            this.updateAggInterval = AGG_INTERVAL;
            return;
        }
        
        this.updateAggInterval = updateAggInterval * 1000;
    }
    
    /**
     * Consumer side of the queue: writes each batch to ew and flushes it so it is persisted at
     * once.
     */
    public class WriterThread extends Thread {
        boolean isRunning = true;

        public void run() {
            setName("SmartlinkWriterThread");
            try {
                mainLoop();
            } finally {
                if (isColoringEnabled()) {
                    trace.log(TraceLevel.WARNING, "Exiting the WriterThread! ");
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "Exiting the WriterThread, Smartlink was disabled");
                    }
                }
                // Pending batches are discarded once the thread leaves its loop.
                queue.clear();
            }
        }

        private void mainLoop() {

            // Loops until setRunning(false); an interrupt during pop is logged and the loop goes
            // on.
            while (isRunning) {
                try {
                    String newEvents = (String) queue.pop();
                    // A null pop result is skipped rather than written.
                    if (newEvents != null) {
                        ew.println(newEvents);
                        ew.flush();
                    }
                } catch (InterruptedException e) {
                    trace.log(TraceLevel.ERROR, "An error occured while persisting the events in the TACThread", e);
                }
            }
        }

        public boolean isRunning() {
            return isRunning;
        }

        public void setRunning(boolean flag) {
            isRunning = flag;
        }

    }

    public void setWriteActiveTransactions(boolean write) {
        this.writeActiveTransactions = write;
    }
    public boolean getWriteActiveTransactions() {
        return writeActiveTransactions;
    }
    
    /**
     * Returns true if the message type can be considered as the root node in the Smartlink format.
     * Else returns false. The invocation type is not taken into account.
     */
    public static boolean isSmartlinkTransactionRoot(int messageType, String invocationType) {
        // Matches exactly the four message codes 9, 3, 11 and 1.
        return ((messageType == 9 || messageType == 3 || messageType == 11 || messageType == 1));
    }
}
