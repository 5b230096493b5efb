package com.sydalia.javaperf.log.plugin.aggregator;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader10;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader103;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader103x;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader12c;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader70;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader81;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader90;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader91;
import com.sydalia.javaperf.extensions.weblogic.JMXMetricsLoader92;
import com.sydalia.javaperf.lib.aggregator.AggregatorData;
import com.sydalia.javaperf.lib.aggregator.AggregatorDataSink;
import com.sydalia.javaperf.lib.aggregator.AggregatorDataSource;
import com.sydalia.javaperf.lib.aggregator.AggregatorDataSourceFactory;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.IThreadStack;
import com.sydalia.javaperf.lib.aggregator.OIPFilter.OIPFilter;
import com.sydalia.javaperf.lib.aggregator.SLA;
import com.sydalia.javaperf.lib.aggregator.ThreadLocalStrategy;
import com.sydalia.javaperf.lib.aggregator.ThreadStack;
import com.sydalia.javaperf.lib.aggregator.ThreadStackElement;
import com.sydalia.javaperf.lib.aggregator.ThreadStackListener;
import com.sydalia.javaperf.lib.aggregator.ThreadStackLocal;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.lib.cpu.CPUDataManager;
import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.log.PlatformMetricsAgent;
import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.MetricsListener;
import com.sydalia.javaperf.metrics.MetricsServerStatus;
import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.I3CommonTime;
import com.sydalia.javaperf.util.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives begin, end and exception events per thread and builds one GlobalData per aggregation
 * interval. At each interval boundary the current GlobalData becomes a snapshot, a new one takes
 * its place, and the snapshot is filled with CPU, memory, app server metrics and data source
 * output before it goes to the listener.
 */
public class Aggregator implements ThreadStackListener, MetricsListener,
        AggregatorDataSink {
    /** Trace level categories for the message tracing facilities */
    private static final Trace trace = Trace.getInstance(Aggregator.class);

    private static final String BEGIN_EVENT = "BEGIN";
    private static final String END_EVENT = "END";
    private static final String EXCEPTION_EVENT = "EXCEPTION";
    private static final String UNKNOWN_EVENT = "UNKNOWN";

    protected static String serverId  = getServerId();
    protected static JVMConfiguration jvmConfig      = ConfigPlugIn
        .getInstance().createJVMConfiguration(
            new File(ConfigManager.getConfigDirectoryName(), "collector.xml"), serverId); //NOTRACE
    protected static PlatformMetricsAgent platformMetricsAgent
                                                    = PlatformMetricsAgent.getInstance();

    /** Maximum Response Time control parameters */
    private static final String LOG_LONGRT_PROPERTY =
        "indepth.j2ee.log.longrt";
    private static final int LOG_LONGRT_DEFAULT = 60000; // 1 minute
    public static final String LOG_LONGRT_EXPIRY_PROPERTY =
        "indepth.j2ee.log.longrt_expire";
    public static final int LOG_LONGRT_EXPIRY_DEFAULT = 7200000; // 2 hours

    /** Thread stack pruning control parameters */
    private static final String LOG_PRUNETHREADS_PROPERTY =
        "indepth.j2ee.log.prunethreads";

    private static long max_exceptions_per_TS = 300;
    private static int exceptionsLimit = 10;
    /**
    * Map of threads against their thread stacks.
    * The keys on this WeakHashMap are of type Thread.
    */
    protected Map threadStacks = Collections.synchronizedMap(new WeakHashMap());

    public AggIntervalThread aggIntervalThread;
    protected String hostName;
    protected static long aggInterval;
    protected long oldAggInterval;
    protected int topNSql;    // top n most expensive SQLs to save
    /**
     * minimum amount of time elapsed for a given SQL, in order to save it
     * (as in: >= minSQLThreshold)
     */
    protected long minSQLThreshold;
    /**Exception filter by name**/
    protected static Pattern pattern = null;
    /**Data filter vars**/
    protected static boolean filteringEnabled;
    protected static int filteringMaxInvocationTrees;
    protected static int filteringPercent;
    protected static int filteringThreshold;

    protected String vendor; // application server vendor
    protected int memLoopInterval;

    protected GlobalData globalData = null;
    protected GlobalData globalDataSnapshot = null;

    /** Thread local stack which holds the thread stacks. */
    protected ThreadStackLocal threadStackLocal = ThreadStackLocal.Factory(this,
        ThreadLocalStrategy.JavaTLS, jvmConfig.getMaxStackDepth()); //NOTRACE

    /**
     * Active Aggregation Listener.  Aggregated results are sent to this
     * listener when
     * <code>globalData</code> is flushed.
     */
    protected AggregationListener listener = null;
    protected long startupTime;
    /** Alogger related variables */
    protected boolean aloggerEnabled = false;
    protected FileWriter loggerLogFileWriter;
    protected long timeOffset;
    /** Maximum Response Time control parameters */
    protected int longrt_threshold;
    protected int longrt_expiry;
    /** Thread Stack pruning control parameters */
    protected boolean pruneThreadsEnabled = false;
    /** Whether or not configurations should be read at start of GlobalData. */
    protected boolean reloadEnabled = true;

    protected final Object aggIntervalMonitor = new Object();
    protected final Object statisticsMonitor = new Object();
    protected final Object aloggerMonitor = new Object();

    /* Smart Link object */
    protected SmartlinkManager smartlinkMgr;

    /* Data sources and factory */
    protected Set dataSources = Collections.synchronizedSet( new HashSet() );
    protected AggregatorDataSourceFactory dataSourceFactory =
                AggregatorDataSourceFactory.getInstance();

    private MetricsServerStatus mss = new MetricsServerStatus();
    private String status = "UNKNOWN";

    // Whether the startup class is used for data collection.
    private static boolean useStartupClass = false;
    // indicates if the Metrics Engine is loaded already
    private static boolean isEngineLoaded = false;
    private static int exceptionsNum = 0;
    private static boolean isPrintedMessage = false;
    /**
    * Constructor sets up startTime, aggInterval and hostname. Gets environment
    * variables, such as topN SQL to collect, hostname and vendor.  Creates the
    * thread local stack and hashmap of thread stacks.
    *
    * @param fpTime  first packet time
    * @param listener  Aggregation listener to be updated with aggregated data
    * @param aloggerEnabled  enables the alogger log
    */
    public Aggregator(long fpTime, long startupTime,
                      AggregationListener listener, boolean aloggerEnabled) {
        // The constructor always starts the interval thread.
        this(  fpTime, startupTime, listener, true, aloggerEnabled  );
    }

    public Aggregator(long fpTime, long startupTime,
                      AggregationListener listener,
                      boolean spawnIntervalThread, boolean aloggerEnabled) {
        this.startupTime = startupTime;
        this.listener = listener;

        this.aloggerEnabled = aloggerEnabled;
        // This reads the configuration before GlobalData exists. createGlobalData reads it again
        // when reloadEnabled is true.
        reloadConfiguration();

        exceptionsLimit = new Integer(System.getProperty("indepth.j2ee.exceptionsLimit", "10")).intValue();

        // This sets timeOffset, which every event and the alogger file name rely on.
        getI3CommonTime(); // Set initial time offset

        smartlinkMgr = SmartlinkManager.getInstance();
        // The smartlink manager needs the interval before setUp. Under SSL, setUp may instead run
        // later in reloadConfiguration.
        if (SmartlinkManager.isColoringEnabled()) {
            smartlinkMgr.setAggInterval(this.getAggInterval());
            smartlinkMgr.setUp();
        }
        globalData = createGlobalData(fpTime, startupTime);
        if (spawnIntervalThread) {
            aggIntervalThread = new AggIntervalThread( this );
        }
    }

    public void reloadConfiguration() {
        // if the agg interval changed, smart link gets the new interval too
        setAggInterval(jvmConfig.getAggInterval());
        this.topNSql = jvmConfig.getTopNSql();
        this.minSQLThreshold = jvmConfig.getMinSQLThreshold();
        // Several fields written here are static. A reload in one instance therefore changes
        // filtering, the exception pattern and the startup class mode for all instances.
        this.useStartupClass = jvmConfig.getUseStartupClass();

        SLA.parse(jvmConfig.getSlaSettings());

        this.filteringEnabled = jvmConfig.isFilteringEnabled();
        this.filteringMaxInvocationTrees = jvmConfig.getFilteringMaxInvocationTrees();
        this.filteringPercent = jvmConfig.getFilteringPercent();
        this.filteringThreshold = jvmConfig.getFilteringThreshold();

        // Exception filter by name
        String exceptionFilter =jvmConfig.getExceptionFilterByName();
        try{
        	this.pattern = Pattern.compile(exceptionFilter);
        	trace.log(TraceLevel.DEBUG, "Got the following pattern: " +pattern);
        }catch(Throwable e){
        	this.pattern = null;
        	trace.log(TraceLevel.ERROR,"There is a problem with exception filter regular expression! " + e);
        }

         this.hostName = jvmConfig.getHostName();
        this.vendor = jvmConfig.getVendor();
        // If this.vendor value is empty string, change it to "undefined".
        if (this.vendor != null && this.vendor.trim().length() == 0) {
            this.vendor = "undefined";
        }
        // memLoopInterval starts at 0, so a configured 0 is never pushed to CommandServer. Any
        // other value is pushed only when it changes.
        if (jvmConfig.getMemCollInterval() != memLoopInterval) {
            memLoopInterval = jvmConfig.getMemCollInterval();
            CommandServer.setLoopInterval(memLoopInterval);
        }

        // Max Response Time -- handle longrt related parameters
        this.longrt_threshold = Aggregator.LOG_LONGRT_DEFAULT;
        this.longrt_expiry = Aggregator.LOG_LONGRT_EXPIRY_DEFAULT;

        // Get longrt threshold property from properties file
        try {
            // A missing property makes parseInt throw NumberFormatException, which keeps the
            // default.
            this.longrt_threshold = Integer.parseInt(
                BootstrapProperties.getInstance().getProperty(
                    Aggregator.LOG_LONGRT_PROPERTY));
        } catch (NumberFormatException nfe) {
            // Ignore, keep the default
        }

        // Get longrt expiry property from properties file
        try {
            this.longrt_expiry = Integer.parseInt(
                BootstrapProperties.getInstance().getProperty(
                    Aggregator.LOG_LONGRT_EXPIRY_PROPERTY));

            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "Value of longrt is: " + longrt_expiry );
            }
        } catch (NumberFormatException nfe) {
            // Ignore, keep the default
        }

        // Thread Stack pruning -- set up parameters
        boolean tpe = !"false".equalsIgnoreCase(BootstrapProperties
            .getInstance().getProperty(Aggregator.LOG_PRUNETHREADS_PROPERTY));

        // Check for reset
        if (this.pruneThreadsEnabled != tpe) {
            this.pruneThreadsEnabled = tpe;
            // The method logs only when pruning turns off.
            if (!tpe) {
                trace.log(TraceLevel.SYSTEM,
                    "Thread stack pruning is disabled");
            }
        }

        if (smartlinkMgr != null) {
            smartlinkMgr.setWriteActiveTransactions(jvmConfig.getWriteActiveTransactions());
        }

		// Get the data sources from the factory
        getDataSources();

        /*
         * In SSL mode, reload the configuration if the smartlink setting
         * hasn't been read yet.
         */
        if (ConfigManager.isSslMode()
            && ConfigurationManager.getInstance().smartlink2Enabled() == null) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Aggregator reloadConfiguration. smartlink2Enabled is null. Call ConfigurationManager.reloadConfig().");
            }
            ConfigurationManager.getInstance().reloadConfig();
            if (SmartlinkManager.isColoringEnabled()) {
                // Read the instance id again.
                smartlinkMgr.readInstanceId();

                // Complete the smartlink setup that was not done in the constructor
                smartlinkMgr.setUp();

                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    trace.log(TraceLevel.DEBUG, "smartlink is only now enabled: called SslSmartlinkManager setUp again.");
                }
            } else {
                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    trace.log(TraceLevel.DEBUG, "smartlink is still not enabled.");
                }
            }
        }
    }

    public void aggregate( LoggerPassedData lpd ) {
        if ( trace.isTraceLevelEnabled(TraceLevel.VERBOSE) ) {
            logDebugLPD(lpd);
        }
        // A timestamp of 0 means the event was never stamped.
        if( lpd.getEventTimestamp() == 0 ) {
            /*
             * if event timestamps aren't getting set where they're being
             * created, set them up here.
             */
            lpd.setEventTimestamp( System.currentTimeMillis() );
        }

        IThreadStack stack = threadStackLocal.get();
        // The event is written to the alogger before the time offset and SQL limits are applied to
        // it.
        if ( aloggerEnabled ) {
            writeEventToALogger( lpd, stack );
        }

        lpd.setTimeOffset( timeOffset );
        lpd.setTopNSQL( getTopNSql() );
        lpd.setMinSqlThreshold( getMinSQLThreshold() );

        // Event codes: 0 begin (push), 1 end (pop), 2 exception. Any other code is logged and
        // ignored.
        if ( lpd.getLogEvent() == 0 ) {
            doPush( lpd, stack );
        } else if ( lpd.getLogEvent() == 1 ) {
            doPop( lpd, stack );
        } else if ( lpd.getLogEvent() == 2 ) {
            aggregateException( lpd, stack );
        } else {
            trace.log( TraceLevel.ERROR,
                "Got unexpected event: " + lpd.getLogEvent() );
        }
    }

    private void logDebugLPD( LoggerPassedData lpd ){
        String[] stringData = lpd.getStringData();

        // The event is expected to carry at least nine string values and two int values.
        String type = stringData[ 0 ];
        String objName = stringData[ 1 ];
        String tagname = stringData[ 2 ];
        String uri = stringData[ 3 ];
        String method = stringData[ 4 ];
        String coloring = stringData[ 5 ];
        String shortName = stringData[ 6 ];
        String fullName = stringData[ 7 ];
        String destination = stringData[ 8 ];

        int[] intData = lpd.getIntData();

        int eventType = intData[0];
        int lwpid = intData[1];
        Object argument = lpd.getCapturedArguments();
        SQLInfos sql = lpd.getSql();
        long eventTime = lpd.getEventTimestamp();
        double cpuTime = lpd.getCpuTime();

        StringBuffer debugMsgSbf = new StringBuffer("LoggerDTO passed the aggregation params: ");
        debugMsgSbf.append(" type:").append(type).append(" objName:").append(objName);
        debugMsgSbf.append(" argument:").append(argument).append(" eventType:").append(eventType);
        debugMsgSbf.append(" agname:").append(tagname).append(" uri:").append(uri).append(" method:").append(method);
        debugMsgSbf.append(" sql:").append(sql).append(" eventTime:").append(eventTime);
        debugMsgSbf.append(" coloring:").append(coloring).append(" cpuTime:").append(cpuTime).append(" lwpid:").append(lwpid);
        debugMsgSbf.append(" shortName:").append(shortName).append(" fullName:").append(fullName).append(" destination:").append(destination);
        debugMsgSbf.append(" ");
        trace.log(TraceLevel.VERBOSE, this, debugMsgSbf.toString());

    }
    private void aggregateException( LoggerPassedData lpd, IThreadStack stack) {
        // exceptionsNum and isPrintedMessage are static, so the cap is shared by all Aggregator
        // instances. Both are reset only in aggIntervalAction. Once the cap is hit, further
        // exceptions in the interval are dropped and the warning is logged once.
        if( exceptionsNum < max_exceptions_per_TS ) {
            exceptionsNum++;
        }
        else{
            if(!isPrintedMessage){
                isPrintedMessage = true;
                trace.log(TraceLevel.WARNING, "Exception number limit was reached during current TS!!");
            }
            return;
        }
        // Any failure while filtering or registering is logged and the event is dropped, so
        // instrumented application threads never see the exception. This includes a captured
        // argument that is not a Throwable.
        try{
            boolean matches = false;

            // A null pattern, for example after an invalid regular expression in
            // reloadConfiguration, lets every exception through. find() matches anywhere in the
            // class name, so a pattern can match just part of the name.
            if( pattern != null){
                Matcher matcher = pattern.matcher(((Throwable)lpd.getCapturedArguments()).getClass().getName());
                matches = matcher.find();
            }
            else{
                matches = true;
            }

            if( matches ) {
                 long popStatus = stack.registerException(lpd, globalData);
                 // A status of -1 means nothing more is done. Only status 1 completes the
                 // invocation, and then the stack's top entry is popped here.
                 if (popStatus != -1) {
                     if(popStatus == 1){
                         this.globalData.processExceptionInvocation(stack);
                         stack.pop();
                         // With pruning on, the thread's stack is dropped from the thread local
                         // once its outermost invocation completes.
                         if ( pruneThreadsEnabled ) {
                             threadStackLocal.clear();
                         }
                    }
                 }
            }
            else{
                trace.log( TraceLevel.DEBUG, "The exception: " + ((Throwable)lpd.getCapturedArguments()).getClass().getName()  + " didn't match the filter pattern: " + pattern );
            }
        }catch( Throwable e ){
            trace.log(TraceLevel.ERROR,"There is a problem with exception filter regular expression! ", e);
        }

    }

    private void writeEventToALogger( LoggerPassedData lpd, IThreadStack stack) {
        String[] stringData = lpd.getStringData();

        // The event is expected to carry at least six string values and two int values.
        String type = stringData[ 0 ];
        String objName = stringData[ 1 ];
        String tagname = stringData[ 2 ];
        String uri = stringData[ 3 ];
        String method = stringData[ 4 ];
        String coloring = stringData[ 5 ];

        int[] intData = lpd.getIntData();

        int eventType = intData[0];
        int lwpid = intData[1];
        Object argument = lpd.getCapturedArguments();
        SQLInfos sql = lpd.getSql();
        long eventTime = lpd.getEventTimestamp();
        double cpuTime = lpd.getCpuTime();

        String currEvent = this.getEventName( eventType );

        StringBuffer sb = new StringBuffer();

        // Each alogger line is tab separated and ends in a newline. Fields: time, type, thread
        // stack name, object, event, tag, uri, method (with ":argument" when there is one), cpu,
        // lwpid, sql, coloring.
        sb.append( eventTime ).append( '\t' ).append( type ).append( '\t' );

        sb.append( stack.getName() )
            .append( '\t' )
            .append( objName )
            .append( '\t' )
            .append( currEvent )
            .append( '\t' )
            .append( tagname )
            .append( '\t' )
            .append( uri )
            .append( '\t' )
            .append( method );

        if( argument != null ){
            sb.append( ":" ).append( argument.toString() );
        }

        sb.append( '\t' )
            .append( cpuTime )
            .append( '\t' )
            .append( lwpid )
            .append( '\t' )
            .append( sql )
            .append( '\t' )
            .append( coloring )
            .append( '\n' );

        try {
            loggerLogFileWriter.write(sb.toString());
        } catch ( Throwable t ) {
            trace.log(TraceLevel.VERBOSE, "Failed to write event to aLogger: "
                + sb.toString(), t);
        }
    }

    private String getEventName( int eventType ) {
        if ( eventType == 0 )
            return Aggregator.BEGIN_EVENT;
        else if ( eventType == 1 )
            return Aggregator.END_EVENT;

        else if ( eventType == 2 )
            return Aggregator.EXCEPTION_EVENT;
        else
            return Aggregator.UNKNOWN_EVENT;
    }

    private void doPop( LoggerPassedData lpd, IThreadStack stack ) {
        long popStatus = stack.processPop(lpd);
        // Status 1 means the outermost invocation finished. processCompleteInvocation pops the
        // element itself. Every other status pops here, so the stack always shrinks by one per end
        // event.
        if (popStatus == 1) {

            // Failures in aggregation are caught so that an instrumented application thread is not
            // broken by the agent.
            try {   // If exception is thrown, don't die...
                processCompleteInvocation(stack, lpd.getEventTimestamp());
            } catch (Throwable t) { // keep aggregator alive
                trace.log(TraceLevel.WARNING, "doPop(): failed to run " +
                    "processCompleteInvocation() for "
                    + lpd.getClassName() +
                    " method: " + lpd.getMethodName(), t);
            }
            if (pruneThreadsEnabled) {
                threadStackLocal.clear();
            }
        } else { // complete invocation processing didn't occur!
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {    //NOTRACE
                trace.log(TraceLevel.VERBOSE,
                    "No complete invocation processing for " +
                    lpd.getClassName() + " method: " +
                    lpd.getMethodName() + ". Got pop status = " + popStatus );
            }
            stack.pop();
        }
    }

    private void doPush( LoggerPassedData lpd, IThreadStack stack ) {
        stack.processPush(lpd,globalData);
        // The stack is handed to smartlink only if the push left it non-empty.
        if (smartlinkMgr.perfSmartlink != null) {
            if (stack.size() > 0) {
                smartlinkMgr.perfSmartlink.addStackThread(stack);
            }
        }
    }

    public static long getAggInterval() {
        return aggInterval;
    }

    public void setAggInterval( long aggInterval ) {
        if( this.aggInterval != aggInterval ){
            this.oldAggInterval = this.aggInterval;
            this.aggInterval = aggInterval;
            // The per-interval exception cap grows with the interval length. With exceptionsLimit
            // 10 and a 60 second interval, at most 600 exceptions are aggregated per interval. It
            // is only recomputed when the interval changes. On the first call from the
            // constructor, exceptionsLimit still holds whatever value it had before, because the
            // constructor reads indepth.j2ee.exceptionsLimit only after reloadConfiguration.
            this.max_exceptions_per_TS = this.exceptionsLimit*this.aggInterval;
            if (smartlinkMgr != null) {
                smartlinkMgr.setAggInterval(this.aggInterval);
            }
            trace.log(TraceLevel.DEBUG, "set AggInterval to:"+aggInterval +". Set max_exceptions_per_TS:"+this.max_exceptions_per_TS);
        }
    }

    void setReloadEnabled(boolean reloadEnabled) {
        this.reloadEnabled = reloadEnabled;
    }

    void setPruneThreadsEnabled(boolean pruneEnabled) {
        this.pruneThreadsEnabled = pruneEnabled;
    }

    public int getTopNSql() {
        return topNSql;
    }

    public void setTopNSql(int topNSql) {
        this.topNSql = topNSql;
    }

    public long getMinSQLThreshold() {
        return minSQLThreshold;
    }

    public String getVendor() {
        return vendor;
    }

    public int getLongRTThreshold() {
        return longrt_threshold;
    }

    public long getStartTime() {
        return globalData.startTime;
    }

    public void setAloggerEnabled( boolean enabled ) {
        synchronized ( aloggerMonitor ) {
            if (aloggerEnabled != enabled) {
                // The alogger file name uses the common time, which is local time plus timeOffset.
                long startTime = System.currentTimeMillis() + timeOffset;
                resetAloggerFile( startTime, enabled );

                if ( enabled ) {
                    trace.log( TraceLevel.SYSTEM, "Enabling alogger" );
                } else {
                    trace.log( TraceLevel.SYSTEM, "Disabling alogger" );
                }
            }

            // The flag is assigned even when unchanged, still under the monitor that
            // createGlobalData uses.
            this.aloggerEnabled = enabled;
        }
    }

    public long getI3CommonTime() {
        long fpNow = I3CommonTime.getTime();
        this.timeOffset = I3CommonTime.getOffsetMilliseconds();
        return fpNow;
    }

    void setTimeOffset(long offset) {
        this.timeOffset = offset;
    }


    /*
     * Stream oriented si-log information to a separate file.
     * @param time starting time of the interval in milliseconds at UTC
     */
    protected void resetAloggerFile( long time, boolean createNew ) {
        // Close failures are ignored. If creating the file fails, the writer may keep the closed
        // instance, and writeEventToALogger then logs each failed write only at VERBOSE.
        try {
            if ( this.loggerLogFileWriter != null ) {
                this.loggerLogFileWriter.close();
            }
        } catch ( IOException ioe ) {}

        if ( createNew ) {
            try {
                this.loggerLogFileWriter = new FileWriter(
                    new File( ConfigManager.getLogDirectoryName(),
                        "a_logger_" + serverId + "_" + time + "_" +
                            ( time + aggInterval * 1000 - 
                              (time % (aggInterval * 1000)) ) + ".log"));
            } catch ( IOException ioe ) {}
        }
    }

    /**
     * Registering under globalData keeps additions out of an interval switch in progress.
     */
    public void addThreadStack(Thread thread, ThreadStack stack) {
        synchronized( globalData ) {
            threadStacks.put(thread, stack);
        }
    }

    public void removeThreadStack(Thread thread) {
        trace.log(TraceLevel.DEBUG, "Clearing out a thread " +
            thread.getName());
        synchronized( globalData ) {
            ThreadStack thStack = (ThreadStack)threadStacks.get(thread);
            // The stack is marked dirty before removal from the map.
            thStack.setDirty(true);
            threadStacks.remove(thread);
        }
    }

    public void removeThreadStack(Thread thread, long now) {
        if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
            trace.log(TraceLevel.VERBOSE, "Clearing out a thread " +
                thread.getName() + " including Smartlink clear out");
        }
        synchronized( globalData ) {
            ThreadStack thStack = (ThreadStack)threadStacks.get(thread);
            thStack.setDirty(true);
            threadStacks.remove(thread);
            if(SmartlinkManager.isColoringEnabled() && smartlinkMgr != null){
                // Each remaining element with a smartlink node gets the end time now and is
                // processed as complete, innermost first. Every element is popped.
                while(thStack.size() > 0){
                    ThreadStackElement threadStackElement;
                    threadStackElement = thStack.peek();
                    if(threadStackElement != null){
                        if(threadStackElement.smartlinkNode != null){
                            threadStackElement.smartlinkNode.endTime = now;
                            smartlinkMgr.perfSmartlink.processCompleteInvocation(thStack);
                            if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
                                StringBuffer logMsgSbf = new StringBuffer("removeThreadStack(): processing ");
                                logMsgSbf.append(threadStackElement.pushEvent.getClassName()).append(".").
                                    append(threadStackElement.pushEvent.getMethodName()).append(" (");
                                logMsgSbf.append(serverId).append(")").append(". Smartlink node was found and processed");
                                trace.log(TraceLevel.VERBOSE, logMsgSbf.toString());
                            }
                        }
                        else{
                            if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
                                StringBuffer logMsgSbf = new StringBuffer("removeThreadStack(): empty smartlink node was found for ");
                                logMsgSbf.append(threadStackElement.pushEvent.getClassName()).append(".").
                                    append(threadStackElement.pushEvent.getMethodName()).append(" (");
                                logMsgSbf.append(serverId).append(")");
                                trace.log(TraceLevel.VERBOSE, logMsgSbf.toString());
                            }
                        }
                        thStack.pop();
                    }
                    else{
                        trace.log(TraceLevel.WARNING, "removeThreadStack(): found null element in thread stack " + thStack.getName());
                        // Nothing is removed here, so stop instead of looping forever
                        break;
                    }
                }
            }
        }
    }

    public static String getServerId() {
        return ConfigManager.getFullyQualifiedServerId();
    }

    public void processCompleteInvocation(IThreadStack threadStack,
                                          long eventTime) {
        this.globalData.processCompleteInvocation(threadStack,
                                                  this.timeOffset,
                                                  eventTime,
                                                  this.getLongRTThreshold());
        // The invocation goes to GlobalData first, then to smartlink, and the pop comes last. Both
        // consumers need the element still on the stack.
        if ( SmartlinkManager.isColoringEnabled() &&
            (smartlinkMgr != null && smartlinkMgr.perfSmartlink != null)) {
            smartlinkMgr.perfSmartlink.processCompleteInvocation(threadStack);
        }

        threadStack.pop();
    }

    /**
     * Switches to a new GlobalData instance for the next aggregation interval.
     * globalDataSnapshot is used by dataSinks only.
     *
     * @param now  end time of the ending interval
     * @return GlobalData  The GlobalData that was the global instance.
     */
    public GlobalData resetGlobalData(long now) {

        GlobalData gb;
        int threadStackCount, threadStackElementCount = 0;
        List clearList = null;

        // Lock order is globalData, then threadStacks. addThreadStack and removeThreadStack also
        // lock globalData first, so thread registration cannot interleave with the interval
        // switch.
        synchronized (globalData) {
            synchronized (threadStacks) {
                // The values are copied to an array so that stacks can be inspected without
                // holding an iterator over the synchronized map. Clearing is deferred to clearList
                // until the traversal is done.
                Object[] values = threadStacks.values().toArray();
                threadStackCount = values.length;
                ThreadStack threadStack;
                for (int i = 0; i < threadStackCount; i++) {

                    boolean mismatchedPopWasFound = false;
                    boolean transactionRunsTooMuchTime = false;
                    threadStack = (ThreadStack) values[i];

                    /* 
                     * Locate the top-most push event in the stack
                     */
                    ThreadStackElement topLevelElement =
                        threadStack.topLevelElement();
                    // Stacks with no top-level element are neither counted nor cleared.
                    if (topLevelElement != null) {
                        // First, check if the top-level element has been
                        // stuck on the stack larger than the max interval
                        long preTime = topLevelElement.pushEvent.getEventTime();
                        // A top-level call older than longrt_expiry, which defaults to two hours,
                        // is treated as stuck. Its stack is cleared instead of being counted.
                        if((now - preTime) > this.longrt_expiry) {
                            transactionRunsTooMuchTime = true;
                        }
                        mismatchedPopWasFound = threadStack.hasMismatchedPop();

                        // Check stack size...
                        if( ! mismatchedPopWasFound && ! transactionRunsTooMuchTime) {
                            // Only healthy stacks add to the element count reported for the
                            // interval.
                            threadStackElementCount += threadStack.size();
                        }
                        else {
                            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                                StringBuffer sb = new StringBuffer("");
                                if(mismatchedPopWasFound){
                                    sb.append("Mismatched pop was found for ");
                                }
                                else{
                                    sb.append("Maximum Response Time Exceeded for ");
                                }
                                sb.append(topLevelElement.pushEvent.getClassName())
                                .append(".")
                                .append(topLevelElement.pushEvent.getMethodName())
                                .append(" (")
                                .append(serverId)
                                .append(")");
                                trace.log(TraceLevel.WARNING, sb.toString());
                            }

                            if (clearList == null)
                                clearList = new ArrayList();
                            clearList.add(threadStack);
                        }
                    } // end if (topLevelElement != null)

                } // end for (int i = 0; i < threadStackCount; i++)


                /*
                 * Clean up stacks only after we've finished traversing
                 * the array
                 */
                if (clearList != null) {

                    trace.log(TraceLevel.INFO, "Total number of long running threads " + clearList.size());
                    for(Iterator i = clearList.iterator();i.hasNext();){
                        ThreadStack th = (ThreadStack)i.next();
                        trace.log(TraceLevel.INFO, "Clearing a long running or pop mismatched thread " + th.getName());
                        th.clearThreadStack(now);
                    }

                }
                // threadStackLocal.get() is the calling thread's own stack. It is cleared only
                // when that thread is not inside a transaction.
                synchronized (threadStackLocal) {
                    if (threadStackLocal.get().topLevelElement() == null) {
                        threadStackLocal.clear();
                    }
                }

                // Switch out to a new global data instance
                gb = globalData;
                // createGlobalData may reload the configuration. The new interval therefore picks
                // up changed settings, while gb keeps the old interval's data.
                globalData = createGlobalData(now, startupTime);
            } // sync threads
        } // sync globalData

        /*
         * First, save everything in old GlobalData instance that is
         * static with regard to the end of the aggregation interval.
         * Other items (such as memory and thread data) will be filled
         * in later.
         */
        gb.endTime = now;
        gb.setThreadStackCount(threadStackCount);
        gb.setThreadStackElementCount(threadStackElementCount);

        /*
         * If there has been a configuration change in the aggregator
         * interval, recalculate the agg interval to match the range
         * start to end
         */
        if (oldAggInterval > 0) {
            // After an interval change, the ending GlobalData reports its real length in seconds
            // instead of the configured value. For example, with startTime 100000 and now 160000,
            // it reports 60.
            gb.setAggInterval( (gb.endTime - gb.startTime) / 1000);
            /*
             * Reset oldAggInterval if this timestamp is
             * the beginning of the current agg interval
             * (Value of "now" is less than 1 second past this timestamp)
             */
            if ( (now % (aggInterval*1000)) < 1000)
                oldAggInterval = 0;
        }

        /*
         * Collect the OIP filter data into the old instance
         */
        OIPFilter.collectData(gb);

        /*
         * Check if filtering is enabled
         */
        if ( filteringEnabled ) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) //NOTRACE
                trace.log(TraceLevel.DEBUG, "Filtering is enabled");
            // exceptionsNum still holds the ending interval's count here, because
            // aggIntervalAction resets it only after resetGlobalData returns.
            gb.filterInvocations(
                filteringMaxInvocationTrees,
                filteringPercent,
                filteringThreshold, exceptionsNum > 0 );
        } else {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) //NOTRACE
                trace.log(TraceLevel.DEBUG, "Filtering is disabled");
        }

        return gb;  // Return old instance
    }

    /* 
     * Closes the current aggregation interval, collects the remaining
     * interval data and sends it to the listener.
     */
    public void aggIntervalAction(long now) {
        // The warning flag is reset before the switch, so the first over-cap exception of the new
        // interval is reported again.
        isPrintedMessage = false;
        this.globalDataSnapshot = resetGlobalData(now);
        exceptionsNum = 0;
        AggregatorDataSource tempDataSource = null;
        // Timeout in milliseconds
        int timeout = (int)getAggInterval()/2 * 1000;
        /*
         * First get and place the remainder into the snapshot
         * Then start bringing the list data sources and calling
         * their collect method.
         */
        Iterator dataSourceIter = dataSources.iterator();

            // aggIntervalMonitor serializes interval processing if aggIntervalAction is called
            // concurrently.
            synchronized (aggIntervalMonitor) {

                setJVMCpuData();
                
                // Memory data from the command server
                this.globalDataSnapshot.setMemoryData(CommandServer.getMemValues());
                 
                
                //Drop out of loading engine in case of JR mode agent
                if(!ConfigManager.isJRMode()){
                    
                    loadMetricsEngine(now, timeout);
                    
                }
                // Iterate through and any of the data sources passed to the agg.
                // Snapshot Data for this interval will then include anything that
                // should be interval oriented.  May not get to all of them...
                synchronized(dataSources)
                {                
                    // The timeout is checked after each collect, so at least one data source
                    // always runs. Sources beyond the timeout are skipped for this interval, and
                    // the order follows the set's iteration.
                    while (dataSourceIter.hasNext()) {
                        
                        tempDataSource =
                            (AggregatorDataSource) dataSourceIter.next();
                        
                        /* Stop with what we have once the timeout is
                         * exceeded.
                         */
                        tempDataSource.collectData(this);
                        if ( (I3CommonTime.getTime() - now) > timeout) {
                            break; // Timeout threshold exceeded
                        }                
                    }
                }
                if (  listener != null  ) {
                    listener.sendAggregatedData( this.globalDataSnapshot );
                }
            // Clearing the snapshot makes later sendData and metricsEvent calls ignore late
            // results instead of writing into an interval that has already been sent.
            this.globalDataSnapshot = null;
        }
    }

    /**
     * Without native mode, the JVM's own CPU utilisation is used when the Java version is 1.5 or
     * later, and 0 otherwise. In native mode, the first platform metric is used.
     */
    private void setJVMCpuData() {
        //always check the mode
        boolean useNative = ConfigManager.shouldUseNative();
        if ( !useNative ) {
            boolean jvmVersion15 = Utilities.getCurrentJvmJavaVersion() >= 1.5;

            /* the JR mode may only be enabled on JVM Java versions 1.5 and up.
             */
            if (jvmVersion15) {
                globalDataSnapshot.setCPUUsage(CPUDataManager.getJVMCpuUtilization());
            } else {
                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    trace.log(TraceLevel.DEBUG, "Unsupported JVM Java version " +
                            "for the JR mode ("
                            + Utilities.getCurrentJvmJavaVersion() +
                            "), will report JVM cpu time = 0");
                }
                globalDataSnapshot.setCPUUsage(0.0);
            }
        } else {
            double[] platformMetrics = platformMetricsAgent.getPlatformMetrics();
            globalDataSnapshot.setCPUUsage( platformMetrics[0] );
        }
    }

    
    private void loadMetricsEngine(long now, int timeout) {
        // Only load engine if not in startup class mode.
        // If using startup class for data collection, there is no need
        // to load the Metrics Engine.
        
        if( vendor.startsWith("WEBLOGIC") &&
            !useStartupClass &&
            !isEngineLoaded ) {
            
            trace.log(TraceLevel.DEBUG, " useStartupClass is: " + useStartupClass);
            
            trace.log(TraceLevel.DEBUG, " vendor.startsWith(WEBLOGIC) is: " +
                    vendor.startsWith("WEBLOGIC"));
            
            trace.log(TraceLevel.DEBUG, " isEngineLoaded: " +  isEngineLoaded );
            
            status = mss.getStatus(vendor);
            trace.log(TraceLevel.DEBUG, " getStatus() is: " + status);
            
            if ( status.equals("RUNNING") ) {
                if (loadEngine( getVendor())) {
                    isEngineLoaded = true;
                    trace.log(TraceLevel.DEBUG, " isEngineLoaded true ");
                }
            } else {
                trace.log(TraceLevel.DEBUG, "The App Server is not 'RUNNING' yet.  Its status is: " + status);
            }
        }
        trace.log(TraceLevel.VERBOSE, "Vendor is " + getVendor());
        
        // On WebLogic, metrics are collected only once the engine is loaded or the startup class
        // is in use. Other vendors always try.
        if( vendor.startsWith("WEBLOGIC") && isEngineLoaded ||
            vendor.startsWith("WEBLOGIC") && useStartupClass ||
            !vendor.startsWith("WEBLOGIC")) {
            
            Engine engine = Engine.getInstance(getVendor());
            if ((engine != null) && CommandServer.isConnectedToCollector()) {
                trace.log(TraceLevel.VERBOSE, "Application Server Metrics Engine loaded, vendor=" + getVendor());
                try {
                    // engine.collect runs while holding statisticsMonitor. A metricsEvent from
                    // another thread therefore blocks until wait() releases the monitor, and its
                    // notify ends the wait early. Without a callback, the wait lasts the full
                    // timeout.
                    synchronized( statisticsMonitor ) {
                        engine.collect( now, timeout, this );
                        try {
                            statisticsMonitor.wait(timeout);
                        } catch ( InterruptedException ie ) {}
                    }
                } catch ( CollectorException ce ) {
                    trace.log(TraceLevel.ERROR,
                        "Error collecting app server metrics: " + ce);
                }
            } else {
                if(engine == null) {
                    trace.log(TraceLevel.INFO,
                        "Metrics Plugin has not initialized, no app server metrics data available" +
                        " in this agg interval. vendor=" + getVendor() );
                }
                if (!CommandServer.isConnectedToCollector()) {
                    trace.log(TraceLevel.INFO, "Not invoking the Metrics Engine as "
                        + "the CommandServer is not connected to the J2ee Agent");
                }
            }
        }        
    }
    /**
    * This callback shouldn't do more than copy and notification around.
    * Anybody waiting on the statistics monitor should get flipped to runnable
    * after the next line of code, for example and than can do there stuff.
    * Also you may or may not make the globalDataSnapshot not null at
    * this point, so the monitor control is also vital.
    */
    public void metricsEvent(AppServerMetrics metrics ) {
        // The null check runs under the same monitor as the wait, so a callback after the snapshot
        // has been sent does nothing.
        synchronized( statisticsMonitor ) {
            if (globalDataSnapshot != null) {
                globalDataSnapshot.setAppServerMetrics(metrics);
                statisticsMonitor.notify();
            }
        }
    }

    /* 
     * Adds a data source to the dataSources set
     */
    
    public void registerDataSource(AggregatorDataSource source) {
        if(null != source) {
            dataSources.add( source );
        }
    }

    protected void getDataSources() {    
        dataSourceFactory.getAllDataSources( this  );
    }
    
    /**
     * Thread safe way to equate the aggreator data in the snapshot of a 
     * data sources to the globalDataSnapshot.  Protects the 
     * globalDataSnapshot against a null pointer.
     */
    public void sendData( AggregatorData data ){
        // The null check happens outside the lock. A snapshot cleared between the check and the
        // add is still locked through the reference already read.
        if ( globalDataSnapshot != null ) {
            synchronized( globalDataSnapshot ) {
                globalDataSnapshot.addAggregatorData(data);
            }
        }
    }
    
    /**
     * startTime is the start of the new interval. In the constructor this is the first packet
     * time.
     */
    protected GlobalData createGlobalData( long startTime, long startupTime ) {
        // Reload configuration settings at start of GlobalData
        if ( reloadEnabled )
           reloadConfiguration();

        GlobalData gb = new GlobalData( startTime,
            startupTime,
            serverId, hostName,
            vendor, aggInterval,
            topNSql );

        /* Alogger activation/deactivation */
        if ( aloggerEnabled ) {
            // The flag is checked again under aloggerMonitor because setAloggerEnabled may turn it
            // off concurrently. A disabled logger's file is already closed and must not be
            // reopened.
            synchronized ( aloggerMonitor ) {
                if ( aloggerEnabled ) {
                    resetAloggerFile( startTime, true );
                } // else already closed and disabled
            }
        }
        return gb;
    }
    
    /* load the WebLogic JMX metrics engine matching the vendor */
    public static boolean loadEngine(String vendor) {
        // Returns false for an unrecognised vendor or any load failure, so the caller retries in a
        // later interval.
        boolean rc = true;
        try {   //NOTRACE
            trace.log(TraceLevel.DEBUG, "Trying to load engine, vendor "+vendor);
            if( vendor.startsWith( "WEBLOGIC 7.0" ) ) {
               JMXMetricsLoader70.loadEngine();
            } else if ( vendor.startsWith( "WEBLOGIC 8.1" ) ) {
               JMXMetricsLoader81.loadEngine();
            } else if ( vendor.startsWith( "WEBLOGIC 9.0" ) ) {
               JMXMetricsLoader90.loadEngine();
            } else if ( vendor.startsWith( "WEBLOGIC 9.1" ) ) {
               JMXMetricsLoader91.loadEngine();
            }else if ( vendor.startsWith( "WEBLOGIC 9.2" ) ) {
               JMXMetricsLoader92.loadEngine();
            } else if ( vendor.startsWith( "WEBLOGIC 10.0" ) ) {
                JMXMetricsLoader10.loadEngine();
            } else if ( vendor.startsWith( "WEBLOGIC 10.3.X" ) ) {
                JMXMetricsLoader103x.loadEngine();
            } else if ( vendor.startsWith( "WEBLOGIC 10.3" ) ) {
            JMXMetricsLoader103.loadEngine();
            } else if ( vendor.startsWith( "WEBLOGIC 12C" ) ) {
                JMXMetricsLoader12c.loadEngine();
            } else {
              trace.log( TraceLevel.DEBUG, "Unknown vendor: " + vendor);
              rc = false;
            }
        } catch ( Throwable ex ) {
            trace.log( TraceLevel.DEBUG, "Exception caught while loading trying to load engine : "+ex);
            rc = false;
        }
        return rc;
    }

    /*
     * Smartlink related methods
     */

    /**
     * Outgoing call color
     */
    public String getOutgoingColor() {
        // These smartlink accessors always work on the calling thread's own stack.
        IThreadStack stack = threadStackLocal.get();
        return stack.getOutgoingColor();
    }

    /**
     * Transaction color
     */
    public String getTransactionColor() {
        IThreadStack stack = threadStackLocal.get();
        return stack.getTransactionColor();
    }

    /**
     * Check if current thread is inside an exit point
     */
    public boolean isInsideExitPoint() {
        IThreadStack stack = threadStackLocal.get();
        return stack.isInsideExitPoint();
    }

    public String getEntryPointType() {
        IThreadStack stack = threadStackLocal.get();
        return stack.getEntryPointType();
    }

    public String getEntryPointName() {
        IThreadStack stack = threadStackLocal.get();
        return stack.getEntryPointName();
    }

    }
