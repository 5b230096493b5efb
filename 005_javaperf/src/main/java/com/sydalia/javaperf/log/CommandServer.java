/*
 * Starts one daemon thread that connects to a collector and then samples heap usage at a fixed
 * interval. Each sample adds to static sums, minima and maxima until getMemValues turns them into
 * one "##"-delimited record and resets them. The connection goes through the native logger held in
 * logJNI0, which the static initializer loads once. In regular mode a plain Socket is also opened
 * and handed to a CommandSession, and the thread waits on _session_alive before it starts
 * sampling. GC activity is counted either from drops in used memory between samples or from GC
 * MXBean deltas reached by reflection, and setMemValues and getMemValues are both synchronized on
 * the class so a record and its reset never interleave with a sample.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.tac.interfaces.TACAdminInterface;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each construction starts a new sampling thread; init creates at most one, while startService and
 * main do not check the _initialized flag.
 */
public class CommandServer extends Thread {
    private static final String DEBUG_SYSTEM_PROPERTY = "indepth.j2ee.log.maxverbose";
    /**
     * Milliseconds, passed straight to Thread.sleep in memLoop.
     */
    private static final int DEFAULT_LOOP_INTERVAL = 250;
    private static final String LOGGER_BUFFER_SIZE_SYSTEM_PROPERTY = "indepth.j2ee.log.buffer.size";
    private static final String LOGGER_RECONNECT_SYSTEM_PROPERTY = "indepth.j2ee.log.autoreconnect";
    private static final String LOG_EVENTS_SYSTEM_PROPERTY = "indepth.j2ee.log.logevents";
    private static final String MAJORGC_THRESH_SYSTEM_PROPERTY = "indepth.j2ee.gc.majorthreshold";
    private static final String DELAY_COLL_CONNCETION_PROPERTY = "indepth.j2ee.delayConnectionToCollector";
    private static final String NEW_GC_CALC_PROPERTY = "indepth.j2ee.gc.newCalculation";
    
    private static final String MEM_SAMPLING_INTERVAL_PROPERTY = "indepth.j2ee.memorySample.interval";
    
    /**
     * A fraction of free memory, so 0.4 means 40 percent; the property is given in percent and
     * divided by 100.
     */
    private static final double DEFAULT_MAJORGC_THRESH = 0.4D;
    /**
     * Sentinel telling getMajorGCThreshold that the threshold has not been parsed yet.
     */
    private static final int UNDEFINED = -1;
    
    /**
     * Separates the fields of the record built by getMemValues.
     */
    private static final String DELIM = "##";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    
    /**
     * Reflective handles for java.lang.management, filled by
     * initGcRelatedJava5ApiClassesAndMethods at construction; they stay null if that lookup is
     * skipped or fails, and the reflective calls that use them are wrapped in catch blocks for
     * Throwable.
     */
    private static Class managementFactoryClass;
    private static Method getGCMXBeansMethod;
    private static Class gcMxBeanClass;
    private static Method getGcBeanGetCollectionCountMethod;
    private static Method getGcBeanGetCollectionTimeMethod;
    private static Method getGcBeanGetNameMethod;
    private static Method getMPMXBeansMethod;
    private static Class mpMxBeanClass;
    private static Method getMpBeanGetNameMethod;
    private static Method getMpBeanGetUsageMethod;
    private static Class memoryUsageClass;
    private static Method getMemoryUsageGetInitMethod;
    private static Method getMemoryUsageGetUsedMethod;
    private static Method getMemoryUsageGetCommittedMethod;
    private static Method getMemoryUsageGetMaxMethod;
    private static Method getRuntimeMXBeansMethod;
    private static Class rMxBeanClass;
    private static Method getRMxBeanGetVmNameMethod;

    /**
     * Set by init so that repeated init calls construct only one thread.
     */
    private static boolean _initialized = false;

    /**
     * Sleep between samples; setLoopInterval can change it and memLoop picks up the new value at
     * its next sleep.
     */
    private static int _loop_interval = DEFAULT_LOOP_INTERVAL;
    /**
     * Time of the previous sample; the old GC method takes the gap to the current time as the
     * duration of a detected collection.
     */
    private static long _lasttime;
    private static boolean useNewGcCalc = false;

    /**
     * One-element array used both as the session-alive flag and as the monitor for wait and
     * notifyAll between setSessionAlive and runRegularMode.
     */
    private static boolean[] _session_alive = new boolean[1];
    
    /**
     * True until a connection succeeds and again whenever setSessionAlive(false) is called; both
     * run modes keep retrying while it is true.
     */
    private static boolean notConnectedToCollector;
    
    private static long numConnectionsAttempted = 0;
    
    // to track GC
    private static double _gcmajthresh = UNDEFINED;

    /**
     * Per-record heap accumulators written by setMemValues on the sampling thread and read, then
     * reset through initMemValues, by getMemValues.
     */
    private static int _memSamplesCount;
    private static long _memTotalSum;
    private static long _memMinTotal;
    private static long _memMaxTotal;
    private static long _memFreeSum;
    private static long _memMaxFree;
    private static long _memMinFree;
    private static long _memMaxTotalAllowed;
    private static long _memUsed ;
    private static long _memUsedSum;
    private static long _memMaxUsed;
    private static long _memMinUsed;
    /**
     * Rebuilt on every sampleGcValues call from the GC MXBeans; getMemValues reports one name per
     * record, walking them in turn with collectorIterator.
     */
    private static List collectorName = new ArrayList();
    private static List memoryPoolName = new ArrayList();
    private static String jvmType;
    
    /**
     * Maps each collector name to Long 1; getMemValues reads the entry for the collector it
     * reports.
     */
    private static Map collectorFrequencySum = new HashMap();
    
    /**
     * Parallel per-pool lists rebuilt by getMemoryPoolStats: the same index refers to the same
     * memory pool in each list and in memoryPoolName.
     */
    private static List memoryPoolInit = new ArrayList();
    private static List memoryPoolUsed = new ArrayList();
    private static List memoryPoolCommitted = new ArrayList();
    private static List memoryPoolMax = new ArrayList();
    
    private static final String HOTSPOT = "HOTSPOT";
    private static final String IBM = "IBM";
    private static final String JROCKIT = "JROCKIT";
    /**
     * Index of the collector name the next record reports; getMemValues wraps it to 0 once it
     * passes collectorMaxIterator - 1.
     */
    private static int collectorIterator = 0;
    private static int collectorMaxIterator = 0;
    private static int memoryPoolMaxIterator = 0;
    
    /**
     * Count and total size of every drop in used memory seen by setMemValues, whichever GC method
     * is active.
     */
    private static int _gcCount;
    private static long _gcBytes;
    
    /**
     * Values sent as the GC figures of a record: the old method adds to them on each major drop in
     * setMemValues, while the new method sets them from MXBean deltas in sampleGcValues.
     */
    private static int gcCountToReport;
    private static long gcBytesToReport;
    private static long gcTimeToReport;
    /**
     * Cumulative MXBean totals from the previous sample, the baseline for the next delta.
     */
    private static int lastSampleGcCount = 0;
    private static long lastSampleGcTime = 0;
    private static boolean isFirstGcSample = true;
    
    private static TACAdminInterface tacManager = null;
    

    /**
     * Set by the constructor and used as the connection target and identity in both run modes.
     */
    static String _jvmid;
    static String _host;
    static int _port;
    /**
     * Only read through getIntervalCPUTime in this class.
     */
    public static long intervalCPUTime = 0;
    public static boolean loggerEnabled = false;

    /**
     * Monitor and one-shot flag for loadNativeLibrary.
     */
    private static boolean[] nativeLibraryLock = new boolean[1] ;
    
    /**
     * Process id obtained from the native logger at load; stays 0 if loading failed.
     */
    private static int pid = 0;
    private static String serialNumber = "";

    // native logger interface
    private static LogJNI0 logJNI0;

    private final static Trace trace = Trace.getInstance( CommandServer.class );

    /**
     * Runs before any static method, so logJNI0 is in place before the delegating methods below
     * are called.
     */
    static
    {
        loadNativeLibrary() ;

        // Performs essential initialization for precond events.
        PlatformMetricsAgent.getInstance();
    }

    /**
     * Stores the target in static fields and chooses the GC method, then starts itself.
     */
    private CommandServer(String jvmid, String host, int port) {
        super("Memory Sampler");
        _host = host;
        _port = port;
        _jvmid = jvmid;
        notConnectedToCollector = true;
        
        // Must come first: initMemorySamplingInterval reads the useNewGcCalc flag this call sets.
        initGcCalculationMethod();
        initMemorySamplingInterval();

        // Must precede start, since Thread rejects setDaemon on a started thread; as a daemon the
        // sampler does not keep the JVM alive.
        setDaemon(true);
        start();
    }

    /**
     * The interval is configurable only with the new GC method; for example the value "1000" gives
     * 1000 ms, while a non-numeric value is caught and the 250 ms default is kept. With the old
     * method the interval is fixed at 250 ms.
     */
    private void initMemorySamplingInterval() {
        if (useNewGcCalc) { // the old method uses sampling interval of 250 ms only
            try {
                _loop_interval = Integer.parseInt(BootstrapProperties.getInstance().getProperty(MEM_SAMPLING_INTERVAL_PROPERTY, String.valueOf(DEFAULT_LOOP_INTERVAL)));
            } catch (Throwable t) {
                trace.log(TraceLevel.WARNING, "Encountered an error during memory sampling interval value initialization, will use the default value", t);
                _loop_interval = DEFAULT_LOOP_INTERVAL;
            }
        } else {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG, "Memory sampling loop interval is set to be default as the old GC algorithm was chosen");
            _loop_interval = DEFAULT_LOOP_INTERVAL;
        }
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            trace.log(TraceLevel.DEBUG, "Memory sampling loop interval is set to be " + _loop_interval + " milliseconds");
    }

    /**
     * The new method is on by default because the property defaults to "true", but the comparison
     * is case-sensitive, so "True" selects the old method. It also needs a Java version of at
     * least 1.5 and a successful reflective lookup; otherwise useNewGcCalc stays false.
     */
    private void initGcCalculationMethod() {
        if (TRUE.equals(BootstrapProperties.getInstance().getProperty(NEW_GC_CALC_PROPERTY, TRUE))) {
            double jvmJavaVersion = Utilities.getJavaVersion();
            if (jvmJavaVersion >= 1.5) {
                try {
                    initGcRelatedJava5ApiClassesAndMethods();
                    useNewGcCalc = true;
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                        trace.log(TraceLevel.DEBUG, "GC calculation method is set to be the new one");
                } catch (Throwable t) {
                    trace.log(TraceLevel.WARNING, "Failed to initialize management factory class, will use the old GC method.", t);
                }
            } else {
                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                    trace.log(TraceLevel.DEBUG, "GC calculation method is set to be the old one, JVM Java version is " + jvmJavaVersion);
            }
        } else {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG, "Found GC calculation method parameter set to false, GC calculation method is set to be the old one");
        }
    }

    /**
     * Throws as soon as any class or method is missing; fields assigned before the failure keep
     * their values, but useNewGcCalc is not set.
     */
    private void initGcRelatedJava5ApiClassesAndMethods() throws Exception {
        managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");
        // A null parameter-type array means a method that takes no arguments.
        getGCMXBeansMethod = managementFactoryClass.getMethod("getGarbageCollectorMXBeans", null);
        gcMxBeanClass = Class.forName("java.lang.management.GarbageCollectorMXBean");
        getGcBeanGetCollectionCountMethod = gcMxBeanClass.getMethod("getCollectionCount", null);
        getGcBeanGetCollectionTimeMethod = gcMxBeanClass.getMethod("getCollectionTime", null);
        getGcBeanGetNameMethod = gcMxBeanClass.getMethod("getName", null);
        getMPMXBeansMethod = managementFactoryClass.getMethod("getMemoryPoolMXBeans",  null);
        mpMxBeanClass = Class.forName("java.lang.management.MemoryPoolMXBean");
        getMpBeanGetNameMethod = mpMxBeanClass.getMethod("getName", null);
        getMpBeanGetUsageMethod = mpMxBeanClass.getMethod("getUsage", null);
        memoryUsageClass = Class.forName("java.lang.management.MemoryUsage");
        getMemoryUsageGetInitMethod = memoryUsageClass.getMethod("getInit", null);
        getMemoryUsageGetUsedMethod = memoryUsageClass.getMethod("getUsed", null);
        getMemoryUsageGetCommittedMethod = memoryUsageClass.getMethod("getCommitted", null);
        getMemoryUsageGetMaxMethod = memoryUsageClass.getMethod("getMax", null);
        getRuntimeMXBeansMethod = managementFactoryClass.getMethod("getRuntimeMXBean",  null);
        rMxBeanClass = Class.forName("java.lang.management.RuntimeMXBean");
        getRMxBeanGetVmNameMethod = rMxBeanClass.getMethod("getVmName", null);
    }
    
    public static boolean isConnectedToCollector() {
        return !notConnectedToCollector;
    }
    
    /**
     * Starts a service with an empty JVM id and keeps the JVM alive, because the sampler is a
     * daemon thread; 5,000,000 ms is about 83 minutes.
     */
    public static void main(String[] args) {
        startService("localhost",20703);
        try {sleep(5000000L); } catch (InterruptedException ignore) {}
    }

    public static long getNumConnectionsAttempted() {
        return numConnectionsAttempted;
    }

    /**
     * This and the other plain logJNI0 delegates throw NullPointerException if loadNativeLibrary
     * could not obtain the native logger.
     */
    public static int GetProcessID() {
        return logJNI0.getProcessID() ;
    }

    public static int IsProcessRunning( int pid) {
        return logJNI0.isProcessRunning( pid) ;
    }

    public static long GetProcessStartTime( int pid) {
        return logJNI0.getProcessStartTime( pid) ;
    }

    public static int PreciseSocketClose() {
        return logJNI0.socketClose() ;
    }

    /**
     * Any exception thrown here is what drives the retry loops in both run modes.
     */
    public static void PreciseSocketConnect( String host, int port, String jvmid) throws IOException {
        logJNI0.socketConnect(host, port, jvmid) ;
    }

    public static int PreciseSocketWriteBinary( com.sydalia.javaperf.log.LoggerPassedData lpd) {
        return logJNI0.socketSend(lpd) ;
    }

    public static String getTransactionColor() { 
        return logJNI0.getTransactionColor(); 
    }

    public static String getOutgoingColor() { 
        return logJNI0.getOutgoingColor(); 
    }

    /**
     * The native close result code is discarded here.
     */
    public static void closeLoggerConnection() {
        diagnostic("Close Logger Connection");
        PreciseSocketClose();
    }

    public static void diagnostic(String msg) {
        trace.log(TraceLevel.DIAGNOSTIC, msg);
    }

    public static void flushBuffers() {
        logJNI0.socketFlush() ;
    }

    public static long getIntervalCPUTime() {
        return intervalCPUTime;
    }

    public static String getJvmId() {
        return _jvmid;
    }

    /**
     * Returns 64 unless the property parses as an int; a non-numeric value is reported on stderr
     * and the default is kept.
     */
    private int getLoggerBufferSize() {
        int bufferSize = 64;
        String userSpecifiedValue = BootstrapProperties.getInstance().getProperty(LOGGER_BUFFER_SIZE_SYSTEM_PROPERTY);

        if (userSpecifiedValue != null) {
            try {
                bufferSize = Integer.parseInt(userSpecifiedValue);
            }
            catch (NumberFormatException notNumeric) {
                System.err.println("Specified " + LOGGER_BUFFER_SIZE_SYSTEM_PROPERTY + " is not numeric" +
                                   " (value=" + userSpecifiedValue + "); using default value!");
            }
        }

        return bufferSize;
    }

    /**
     * Parses the threshold once: the default is stored before parsing, so an invalid value leaves
     * 0.4 and later calls skip the parse. For example "25" gives 0.25, while "150" gives 1.5,
     * which is out of range and is rejected.
     */
    private static double getMajorGCThreshold() {
        if (_gcmajthresh == UNDEFINED) {
            // Major GC threshold not initialized yet.
            _gcmajthresh = DEFAULT_MAJORGC_THRESH;
            String userSpecifiedValue = BootstrapProperties.getInstance().getProperty(MAJORGC_THRESH_SYSTEM_PROPERTY);

            if (userSpecifiedValue != null) {
                // Try parsing the user-specified percentage.
                try {
                    double thresh = Double.parseDouble(userSpecifiedValue) / 100.0;

                    if ((thresh < 0) || (thresh > 1)) {
                        System.err.println("Specified " + MAJORGC_THRESH_SYSTEM_PROPERTY + " is not a valid percentage" +
                                           " (value=" + userSpecifiedValue + "); using default value!");
                    }
                    else {
                        // Found a valid value; use it.
                        _gcmajthresh = thresh;
                    }
                }
                catch (NumberFormatException notNumeric) {
                    System.err.println("Specified " + MAJORGC_THRESH_SYSTEM_PROPERTY + " is not numeric" +
                                       " (value=" + userSpecifiedValue + "); using default value!");
                }
            }
        }

        return _gcmajthresh;
    }

    public static boolean getLoggerEnabled() {
        return loggerEnabled;
    }

    /**
     * Builds one record of the samples taken since the last call, then resets the accumulators.
     * Being synchronized, it cannot interleave with setMemValues.
     */
    public static synchronized String getMemValues() {
        if (useNewGcCalc) {
        	// The new method refreshes the GC figures here, once per record, instead of in
        	// setMemValues.
        	sampleGcValues();
        }
        if (!J2CPlugIn.isDotNetCollectorMode) {
        	getMemoryPoolStats();
        }
        long avgUsed = 0;
        long avgFree = 0;
        long avgTotal = 0;

        // Try to protect against divide by zero exceptions.
        if (_memSamplesCount <= 0)
            _memSamplesCount = 1;

        // Integer division truncates; for example a free sum of 3001 over 4 samples gives 750.
        avgFree = _memFreeSum / _memSamplesCount;
        avgUsed = _memUsedSum / _memSamplesCount;
        avgTotal = _memTotalSum / _memSamplesCount;

        // Get the maximum heap size if it is not known yet.
        if(_memMaxTotalAllowed == 0)
            _memMaxTotalAllowed = Runtime.getRuntime().maxMemory();
        
        // Wraps the round-robin index; with 2 collectors it goes 0, 1, then resets from 2 to 0.
        // With no collectors, 0 > -1 also resets it to 0.
        if (collectorIterator > collectorMaxIterator - 1) {
            collectorIterator = 0;
        }
       
        String collectorValue = "No GC";
        long collectorFrequency = 0; 
        // collectorName is filled only by sampleGcValues, so with the old method every record
        // reports "No GC" and a frequency of 0.
        if(!collectorName.isEmpty() && collectorName.size() > 0) {
            collectorValue = (String)collectorName.get(collectorIterator);
            collectorFrequency = ((Long)collectorFrequencySum.get(collectorValue)).longValue();
        }
        
        // The record starts with "m " and ends with "## mm" because a delimiter precedes the
        // terminator. The pool lists appear in List.toString form, such as "[a, b]", in the same
        // order as memoryPoolName.
        String ms = "m " + _memSamplesCount + DELIM + _memMaxTotalAllowed + DELIM +
                    avgFree + DELIM + avgUsed + DELIM + avgTotal + DELIM +
                    _memMinUsed + DELIM + _memMaxUsed + DELIM + _memMinFree + DELIM + _memMaxFree + DELIM + 
                    _memMinTotal + DELIM + _memMaxTotal + DELIM + _gcCount + DELIM + _gcBytes + DELIM +
                    gcCountToReport + DELIM + gcTimeToReport + DELIM  + gcBytesToReport + DELIM + jvmType + DELIM + collectorValue + DELIM + memoryPoolName.toString() + DELIM +
                    collectorFrequency + DELIM + memoryPoolInit.toString() + DELIM + memoryPoolUsed.toString() + DELIM + memoryPoolCommitted.toString() + DELIM + memoryPoolMax.toString() + DELIM + " mm";
                            
        // Advances to the next collector and clears the accumulators, so the next record covers
        // only samples taken after this call.
        collectorIterator++;
        initMemValues();
        return ms;
    }
    
    /**
     * Samples GC values and stores the data in the static fields
     */
    private static void sampleGcValues() {
        // Sums the cumulative count and time over all GC MXBeans and reports the change since the
        // previous call.
        int currentSampleGcCount = 0;
        long currentSampleGcTime = 0;
        collectorName.clear();
        collectorFrequencySum.clear();
        collectorMaxIterator = 0;
        try {
        	// The receiver is ignored for a static method; the class object is passed only to fill
        	// the argument.
        	List gcBeansList = (List)getGCMXBeansMethod.invoke(managementFactoryClass, null);
            for (Iterator gcBeansIterator = gcBeansList.iterator(); gcBeansIterator.hasNext();) {
                Object gcBean = gcBeansIterator.next();
                Object countObj = getGcBeanGetCollectionCountMethod.invoke(gcBean, null);
                long count = ((Long)countObj).longValue();
                // A negative count marks a collector whose count is undefined; that bean is
                // skipped entirely, name included.
                if (count >= 0) {
                    currentSampleGcCount += count;
                    Object timeObj = getGcBeanGetCollectionTimeMethod.invoke(gcBean, null);
                    long time = ((Long)timeObj).longValue();
                    if (time >= 0) {
                        currentSampleGcTime += time;
                    }
                    Object gcNameObj = getGcBeanGetNameMethod.invoke(gcBean, null);
                    if (gcNameObj != null) {
                    	String name = gcNameObj.toString();
                        collectorName.add(name);
                        // The value is always 1.
                        collectorFrequencySum.put(gcNameObj, Long.valueOf("1"));
                        collectorMaxIterator++;
                    }
                }
            }
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
                trace.log(TraceLevel.VERBOSE, "Current accumulated GC counter = " + currentSampleGcCount + 
                                              " accumulated GC time = " + currentSampleGcTime);
            // Deltas of cumulative totals: a previous count of 10 and a current count of 13 report
            // 3. The byte figure instead comes from _gcBytes, the memory drops that setMemValues
            // saw since the last reset.
            if (!isFirstGcSample) {
                gcCountToReport = currentSampleGcCount - lastSampleGcCount;
                gcTimeToReport =  currentSampleGcTime - lastSampleGcTime;
                if (gcCountToReport > 0) {
                	// if any garbage collection was registered between this sample and the last sample 
                    gcBytesToReport = _gcBytes;
                    // A collection counted by the MXBeans can free memory between two samples
                    // without either sample catching the drop, which leaves zero bytes.
                    if (gcBytesToReport == 0) {
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                            String warningMsg = "GC statistics: no memory release was found " +
                                                "despite GC run was registered. " +
                                                "Consider decreasing the memory sampling interval";
                            trace.log(TraceLevel.DEBUG, warningMsg);
                        }
                    } else if (gcBytesToReport < 0) {
                        gcBytesToReport = 0;
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                            trace.log(TraceLevel.DEBUG, "BUG in GC statistics: negative value was calculated for the released memory. gcBytes: " + _gcBytes);
                    }
                } else { // no GC run was registered since the last sample
                    gcBytesToReport = 0;
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG) && _gcBytes > 0) {
                        trace.log(TraceLevel.DEBUG, "GC data collection: Found memory decrease in spite of there was no GC run based on the GC count. gcBytes: " + _gcBytes);
                    }
                }
            } else { // the first run of the statistics collection
                // With no baseline yet, the first record reports zeros and only stores the totals
                // below.
                gcCountToReport = 0;
                gcTimeToReport = 0;
                gcBytesToReport = 0;
                isFirstGcSample = false;
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
                    trace.log(TraceLevel.VERBOSE, "GC data collection: setting zero values for the first slice");
            }
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
                    trace.log(TraceLevel.VERBOSE, "GC data collection: GC count = " + gcCountToReport + " GC time: " + gcTimeToReport + " " +
                                                  " GC bytes = " + gcBytesToReport);
            }
            // store current state of the global variables
            lastSampleGcCount = currentSampleGcCount;
            // Stored even when the report was zero, so the next delta starts from this sample.
            lastSampleGcTime = currentSampleGcTime;
        } catch (Throwable t) {
            // The baselines drop to 0 while isFirstGcSample stays false, so the next successful
            // sample reports the full cumulative totals as its delta.
            trace.log(TraceLevel.ERROR, "GC data collection: Failed to sample GC statistics, setting all to 0");
            gcCountToReport = 0;
            gcTimeToReport = 0;
            gcBytesToReport = 0;
            lastSampleGcCount = 0;
            lastSampleGcTime = 0;
        }
    }

    public static int getPID() {
        return pid;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Only the first call builds the thread; later calls are ignored even with different
     * arguments.
     */
    public static void init(String jvm_id, String pa_host,int pa_port ) {
        if (!_initialized) {
            _initialized = true;
            new CommandServer(jvm_id, pa_host,pa_port);
        }
    }

    /**
     * Minima are seeded with 2147483647, but setMemValues overwrites them on the first sample, so
     * the seed shows only in a record with no samples. Zeroing _memUsed means the first sample
     * after a reset can never register a drop.
     */
    private static void initMemValues() {
        _memFreeSum = 0;
        _memMinFree = 2147483647;
        _memMaxFree = 0;

        _memUsedSum = 0;
        _memMinUsed = 2147483647;
        _memMaxUsed = 0;
        _memUsed = 0 ;

        _memTotalSum = 0;
        _memMinTotal = 2147483647;
        _memMaxTotal = 0;
        _memMaxTotalAllowed = 0;
        
        _memSamplesCount = 0;
        _gcCount = 0;
        _gcBytes = 0;
        
        gcCountToReport = 0;
        gcBytesToReport = 0;
        gcTimeToReport = 0;
        
        jvmType = "";
    }
    
    private boolean isDebugEnabled() {
        // Only a case-insensitive "true" enables this; a missing property gives false.
        return TRUE.equalsIgnoreCase(BootstrapProperties.getInstance().getProperty(DEBUG_SYSTEM_PROPERTY));
    }

    private boolean isReconnectEnabled() {
        String reconnectProp = BootstrapProperties.getInstance().getProperty(LOGGER_RECONNECT_SYSTEM_PROPERTY);
        // A missing property makes equalsIgnoreCase return false, so reconnecting stays on;
        // "FALSE" in any case turns it off.
        boolean retrunVal = !FALSE.equalsIgnoreCase(reconnectProp); // "true" => true , "false" => false, everything else => true
        return retrunVal;
    }

    private boolean isLogEvents() {
        return TRUE.equalsIgnoreCase(BootstrapProperties.getInstance().getProperty(LOG_EVENTS_SYSTEM_PROPERTY));
    }

    /**
     * Runs its body once: the flag is set even when loading throws, so a failure is not retried
     * and logJNI0 may stay null.
     */
    public static void loadNativeLibrary() {
        synchronized( nativeLibraryLock) {
            if ( nativeLibraryLock[0] ) {
                return;
            }
            try {
                logJNI0 = LogPlugIn.getInstance().getLogJNI0();
                pid = GetProcessID();
            } catch (Throwable ex) {
                System.err.println("PSJE[ERROR] com.sydalia.javaperf.log.CommandServer exception: " + ex);
                ex.printStackTrace();
            }

            nativeLibraryLock[0] = true ;
        }
    }

    /**
     * Samples heap usage every _loop_interval ms while loggerEnabled is true, and only sleeps
     * while it is false.
     */
    private void memLoop() {
        long tmpfreemem;
        long tmptotalmem;
        long tmpusedmem;
        diagnostic("In memLoop, loop_interval=" + _loop_interval);

        initMemValues();
        for (;;) {
            // The loop ends only when the session is gone and neither JR nor SSL mode is active,
            // so in those two modes it never returns.
            if ( ! _session_alive[0] && ! ConfigManager.isJRMode()  && ! ConfigManager.isSslMode() ) break ;  // in J2C mode only
            if (loggerEnabled) {
                tmpfreemem = Runtime.getRuntime().freeMemory();
                tmptotalmem = Runtime.getRuntime().totalMemory();
                // Used memory is derived as total minus free at the moment of sampling.
                tmpusedmem = tmptotalmem - tmpfreemem;
                setMemValues(tmpfreemem, tmptotalmem, tmpusedmem);
                // Taken after setMemValues so that the old method's GC time is the gap between two
                // consecutive samples.
                _lasttime = System.currentTimeMillis();
            }
            try {
                Thread.sleep(_loop_interval);
            } catch (InterruptedException ie) {}
        }
        diagnostic("Exit memLoop");
    }
    
    /**
     * Records a JVM family label and per-pool usage from the MXBeans; any failure is logged and
     * leaves the pool lists as far as they were filled.
     */
    private static void getMemoryPoolStats() {
        try {
            Object rMxBean = getRuntimeMXBeansMethod.invoke(managementFactoryClass, null);
            if (rMxBean != null) {
                Object vmName = getRMxBeanGetVmNameMethod.invoke(rMxBean, null);
                String name = vmName.toString().toUpperCase();
                jvmType = name;
            } else if (System.getProperty("java.vm.name") != null) {
                jvmType = System.getProperty("java.vm.name").toUpperCase();
            } else {
                jvmType = "TOMCAT";
            }
            // The first matching group wins; for example a VM name containing "HOTSPOT" becomes
            // HOTSPOT, "IBM J9 VM" becomes IBM, and any other name stays as the upper-cased VM
            // name.
            if(jvmType.indexOf("TOMCAT")>-1 || jvmType.indexOf("HOTSPOT")>-1 || jvmType.indexOf("SUN")>-1) {
                jvmType = HOTSPOT;
            }else if(jvmType.indexOf("ORACLE")>-1 || jvmType.indexOf("WEBLOGIC")>-1 || jvmType.indexOf(JROCKIT)>-1) {
                jvmType = JROCKIT;
            }else if(jvmType.indexOf(IBM)>-1 || jvmType.indexOf("WEBSPHERE")>-1) {
                jvmType = IBM;
            }
            
            List mpBeansList = (List)getMPMXBeansMethod.invoke(managementFactoryClass, null);
            Iterator mpBeansIterator = mpBeansList.iterator();
            int index = 0;
            // All five lists are cleared together and filled at the same index, so they stay
            // parallel.
            memoryPoolName.clear();
            memoryPoolInit.clear();
            memoryPoolUsed.clear();
            memoryPoolCommitted.clear();
            memoryPoolMax.clear();
            while(mpBeansIterator.hasNext()) {
                Object mpBean = mpBeansIterator.next();
                Object mpName = getMpBeanGetNameMethod.invoke(mpBean, null);
                String name = mpName.toString();
                memoryPoolName.add(index, name);
                
                Object memoryUsage = getMpBeanGetUsageMethod.invoke(mpBean, null);
                Object mpInit = getMemoryUsageGetInitMethod.invoke(memoryUsage, null);
                if(mpInit != null)
                    memoryPoolInit.add(index, (Long)mpInit);
                else
                    memoryPoolInit.add(index, Integer.valueOf("0"));
                Object mpUsed = getMemoryUsageGetUsedMethod.invoke(memoryUsage, null);
                if(mpUsed != null)
                    memoryPoolUsed.add(index, (Long)mpUsed);
                else
                    memoryPoolUsed.add(index, Integer.valueOf("0"));
                Object mpCommitted = getMemoryUsageGetCommittedMethod.invoke(memoryUsage, null);
                if(mpCommitted != null)
                    memoryPoolCommitted.add(index, (Long)mpCommitted);
                else
                    memoryPoolCommitted.add(index, Integer.valueOf("0"));
                Object mpMax = getMemoryUsageGetMaxMethod.invoke(memoryUsage, null);
                if(mpMax != null)
                    memoryPoolMax.add(index, (Long)mpMax);
                else
                    memoryPoolMax.add(index, Integer.valueOf("0"));
                
                index++;
            }
            trace.log(TraceLevel.DEBUG, "------- In CommandServer, there are " + index + " memorypools for the jvm " + jvmType + " as follows = " + memoryPoolName.toString() + " ------");
        }catch(Throwable t) {
            trace.log(TraceLevel.ERROR, "Memory Pool data collection: Failed to get Memory Pool statistics == " + t);
        }
        
    }

    public static void reportException(Throwable any) {
        trace.log(TraceLevel.ERROR, "Error in command server", any);
    }
    
    /**
     * JR and SSL modes use only the native connection; every other mode also opens a Socket for a
     * CommandSession.
     */
    public void run() {
        if ( ConfigManager.isJRMode()  || ConfigManager.isSslMode() ) {
            // If it's J2R - run in "J2R" mode
            runJRMode();
        } else {
            // otherwise, run in J2C mode
            runRegularMode();
        }
    }

    /**
     * Connects through the native logger only, without opening a Socket of its own.
     */
    public void runJRMode() {
        // The logger settings are pushed to the native side before the first connection attempt.
        setLoggerVerbose(isDebugEnabled());
        setLoggerEventLogging(isLogEvents());
        diagnostic("run");

        // Retries the native connection until it succeeds, waiting 20 s before each retry; the
        // attempt counter is cleared on success.
        while(notConnectedToCollector) {
            try {
                if(numConnectionsAttempted > 0) {
                    trace.log(TraceLevel.DEBUG, "Waiting to reconnect");
                    try { Thread.sleep(20000); } catch (InterruptedException ie) {}
                }
                numConnectionsAttempted++;
                PreciseSocketConnect(_host, _port, _jvmid);
                notConnectedToCollector = false;
                numConnectionsAttempted = 0;
            } catch (Throwable t) {
                if(numConnectionsAttempted == 0) {
                    trace.log(TraceLevel.SYSTEM, this, "Connection failed, will retry", t);
                }
                else {
                    trace.log(TraceLevel.DEBUG, this, "Connection failed, will retry", t);
                }
            }
        }

        try {

            // Here the thread itself turns sampling on, and memLoop does not return in JR or SSL
            // mode.
            setLoggerEnabled(true);
            trace.log(TraceLevel.SYSTEM, this, "JVM \"" + _jvmid + "\" startup success, now sending events.");

            diagnostic("Enter memLoop");

            memLoop();
        }
        catch (Throwable any) {
            reportException(any);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {}
        }
    }

    /**
     * Connects natively and by Socket, starts a CommandSession, waits until it reports alive, then
     * samples until the session ends and reconnects. The outer loop ends only on a fatal connect
     * failure with reconnect disabled, or on an exception.
     */
    public void runRegularMode() {

        DataOutputStream toAgent = null;
        DataInputStream fromAgent = null;
        Socket s = null;

        boolean error = false;
        // The delay is in seconds; for example 30 gives a sleep of 30000 ms.
        int delayConn = Integer.parseInt(BootstrapProperties.getInstance().getProperty(DELAY_COLL_CONNCETION_PROPERTY, "0"));
        if (delayConn > 0) {
            trace.log(TraceLevel.INFO, this, "Delaying connection to collector (thread sleep) for " + delayConn + " seconds");
            try { Thread.sleep(delayConn * 1000); } catch (InterruptedException ie) {}
            trace.log(TraceLevel.INFO, this, "Resume thread execution");
        } else {
            trace.log(TraceLevel.INFO, this, "Connection to collector is not delayed");
        }

        setLoggerVerbose(isDebugEnabled());
        setLoggerEventLogging(isLogEvents());
        diagnostic("run");
        try {
            while(!error) {
                while(notConnectedToCollector && !error) {
                    try {
                        if(numConnectionsAttempted > 0) {
                            trace.log(TraceLevel.DEBUG, "Waiting to reconnect");
                            try { Thread.sleep(20000); } catch (InterruptedException ie) {}
                        }
                        // Both the native connection and the Socket must succeed before the
                        // attempt counts as connected.
                        PreciseSocketConnect(_host, _port, _jvmid);
                        numConnectionsAttempted++;
                        s = new Socket( _host, _port );
                        // Linger is turned off so close returns at once, and TCP_NODELAY sends
                        // small writes without batching.
                        s.setSoLinger(false, 0);
                        s.setTcpNoDelay(true);
                        toAgent = new DataOutputStream(s.getOutputStream());
                        fromAgent = new DataInputStream(s.getInputStream());
                        notConnectedToCollector = false;
                        numConnectionsAttempted = 0;
                    } catch (ConnectException e) {
                        if (numConnectionsAttempted == 0) trace.log(TraceLevel.ERROR, this, e.getMessage());
                        else trace.log(TraceLevel.DEBUG, this, e.getMessage());
                        if (s != null) try {s.close();} catch (Exception e1) {}
                        // Only a FatalConnectException with reconnect disabled stops the loop;
                        // every other ConnectException retries.
                        if (!isReconnectEnabled() && e instanceof FatalConnectException) {
                            error = true;
                        } else {
                            if (numConnectionsAttempted == 0) trace.log(TraceLevel.SYSTEM, this, "Connection failed, will retry");
                            else trace.log(TraceLevel.DEBUG, this, "Connection failed, will retry");
                        }
                        numConnectionsAttempted++;
                    } catch (Exception e) {
                        // With no connection delay configured, the failure is logged at ERROR;
                        // otherwise at DEBUG.
                        if (delayConn == 0) trace.log(TraceLevel.ERROR, "Exception while connecting to Collector", e);
                        else trace.log(TraceLevel.DEBUG, "Exception while connecting to Collector", e);
                        if (s != null) try {s.close();} catch (Exception e1) {}
                        notConnectedToCollector = true;
                        numConnectionsAttempted++;
                    }
                }
                if (!error) {
                    diagnostic("Calling CommandSession");
                    // The session owns the socket streams from here on and signals through
                    // setSessionAlive.
                    CommandSession commandSession = new CommandSession(s, toAgent, fromAgent, _jvmid);
                    commandSession.start();
                    trace.log(TraceLevel.INFO, this, "Waiting for CommandSession to start.");
                    synchronized (_session_alive) {
                        // The loop guards against spurious wakeups; it also ends when
                        // setSessionAlive(false) marks the connection lost before the session
                        // comes alive.
                        while (!_session_alive[0] && !notConnectedToCollector) {
                            _session_alive.wait();
                        }
                    }
                    trace.log(TraceLevel.INFO, this, "CommandSession started.");

                    trace.log(TraceLevel.SYSTEM, this, "JVM \"" + _jvmid + "\" startup success, now sending events to Collector.");

                    diagnostic("Enter memLoop");
                    
                    // Returns once setSessionAlive(false) clears the flag; the socket is then
                    // closed, and notConnectedToCollector, now true, sends the outer loop back to
                    // reconnecting.
                    memLoop();
                    try {
                        s.close();
                    } catch (IOException ioe) {}
                }
            }
        }
        catch (Exception any) {
            // The catch lies outside the reconnect loop, so after this 5 s pause run returns and
            // the thread ends.
            reportException(any);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {}
        }
    }

    public static void setLoggerEnabled( boolean enabledNew) {
        // Logs only on an actual change of state.
        if (loggerEnabled != enabledNew) {
            loggerEnabled = enabledNew;
            diagnostic("enabled = " + loggerEnabled);
        }
    }

    /**
     * Sets the log event logging mode for the logger.  if true, then event tracing is enabled.
     * @param state Set to true to enable event logging; false otherwise.
     */
    public static void setLoggerEventLogging(boolean state) {
        logJNI0.setLoggerEventLogging(state) ;
    }

    /**
     * Sets the debug verbose mode for the logger.
     * @param verbose Set to true to enable maximum verbosity; false otherwise.
     */
    public static void setLoggerVerbose(boolean verbose) {
        logJNI0.setLoggerVerbose(verbose);
    }

    public static void setLoopInterval(int val) {
        _loop_interval = val;
    }

    /**
     * A drop in used memory since the previous sample counts as a collection; for example 600 MB
     * used falling to 400 MB with 200 MB free gives a drop of 200 MB. That is a ratio of 1.0 to
     * free memory, above the 0.4 default, so the old method reports it as a major GC.
     */
    private static synchronized void setMemValues(long free, long tot, long used) {
        if (used < _memUsed) {
            _gcCount++;
            _gcBytes += (_memUsed - used);
            // Double division, so a free value of 0 yields Infinity or NaN rather than an
            // exception.
            diagnostic("GC % = " + (((double)(_memUsed - used)) / free));
            if (!useNewGcCalc && (double)(_memUsed - used) / free > getMajorGCThreshold()) {
                gcCountToReport++;
                // The collection time is estimated as the time since the previous sample, at most
                // about one loop interval.
                gcTimeToReport += System.currentTimeMillis() - _lasttime;
                gcBytesToReport += (_memUsed - used);
            }
        }

        // The first sample after a reset sets the minimum directly instead of comparing with the
        // seed.
        _memMinUsed = _memSamplesCount == 0 ? used : Math.min(_memMinUsed, used);
        _memMaxUsed = Math.max(_memMaxUsed, used);

        _memMinFree = _memSamplesCount == 0 ? free : Math.min(_memMinFree, free);
        _memMaxFree = Math.max(_memMaxFree, free);

        _memMinTotal = _memSamplesCount == 0 ? tot : Math.min(_memMinTotal, tot);
        _memMaxTotal = Math.max(_memMaxTotal, tot);

        _memSamplesCount++;
        _memFreeSum += free;
        _memUsedSum += used;
        _memTotalSum += tot;
        _memUsed = used ;

    }

    public static void setSerialNumber(String serialNum) {
        serialNumber = serialNum;
    }

    /**
     * Setting false marks the collector as disconnected, wakes the waiter in runRegularMode, and
     * makes memLoop exit on its next pass outside JR and SSL mode.
     */
    public static void setSessionAlive(boolean val) {
        synchronized(_session_alive) {
            _session_alive[0] = val;
            _session_alive.notifyAll();
            if (!val) notConnectedToCollector = true;
        }
    }

    public static void startService( String host, int port)
    {
        // Starts another sampling thread with an empty JVM id, whatever the state of the
        // _initialized flag.
        new CommandServer("", host, port);
    }


    // static methods to access the TAC configuration manager
    //
    public static void setTacManager( TACAdminInterface manager ) {
        tacManager = manager ;
    }

    public static TACAdminInterface getTACManager( ) {
        return tacManager ;
    }

    public static void refreshTACConfig() {
        // Does nothing until setTacManager has supplied a manager.
        if ( tacManager != null ) {
            tacManager.refreshTACConfig();
        }
    }


    /**
     * Delegates to the native logger.
     * @return true if inside an exit point
     */
    public static boolean isInsideExitPoint() {
        return logJNI0.isInsideExitPoint();
    }

    /**
     * Delegates to the native logger.
     * @return the current entry point type
     */
    public static String getEntryPointType() {
        return logJNI0.getEntryPointType();
    }

    /**
     * Delegates to the native logger.
     * @return the current entry point name
     */
    public static String getEntryPointName() {
        return logJNI0.getEntryPointName();
    }
}
