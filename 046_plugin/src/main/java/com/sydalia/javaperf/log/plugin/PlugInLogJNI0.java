/*
 * Plug-in bridge for the logger that works with or without the native wrapper. When useNative,
 * read once at class load, is set, process id, process checks, start time, CPU time and clock come
 * from PreciseLogWrapper; otherwise Java fallbacks are used. socketSend stamps each
 * LoggerPassedData and passes it to an Aggregator, which exists only after sourceConnected. Until
 * then sends are dropped and the aggregator getters return null or false. Aggregated data returns
 * through sendAggregatedData and goes to the EventOutputBuffer, or to a JRDataSender in JR or SSL
 * mode.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.cpu.CPUDataManager;
import com.sydalia.javaperf.lib.event.AggregatorEvent;
import com.sydalia.javaperf.lib.event.Event;
import com.sydalia.javaperf.lib.event.EventSink;
import com.sydalia.javaperf.lib.event.HelloEvent;
import com.sydalia.javaperf.lib.util.PreciseLogWrapper;
import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.log.LogJNI0;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.log.plugin.aggregator.AggregationListener;
import com.sydalia.javaperf.log.plugin.aggregator.Aggregator;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.I3CommonTime;
import com.sydalia.javaperf.util.Utilities;

import java.io.IOException;
import java.util.Calendar;

class PlugInLogJNI0 implements LogJNI0, EventSink, AggregationListener {
    private Aggregator aggregator;
    private JRDataSender jrDataSender;
    private EventOutputBuffer buffer;
    private final Trace trace;
    private boolean aloggerEnabled;
    /**
     * Set at class load from I3CommonTime and passed to each Aggregator as the startup time.
     */
    private static long startupTime;
    /**
     * The value 1 marks "not fetched yet". With native use, the first getProcessID call replaces
     * it; without native use it stays 1.
     */
    private static int pid;
    private PreciseLogWrapper wrapper;
    private static boolean useNative;

    PlugInLogJNI0() throws Exception {
        this.jrDataSender = null;
        this.trace = Trace.getInstance(PlugInLogJNI0.class);
        this.aloggerEnabled = false;
        this.wrapper = null;
        this.buffer = new EventOutputBuffer(this);
        this.trace.log(TraceLevel.INFO, new StringBuffer().append("@@@@ use_native @@@@@ : ").append(PlugInLogJNI0.useNative).toString());
        if (PlugInLogJNI0.useNative) {
            this.wrapper = PreciseLogWrapper.getInstance();
        }
    }

    @Override
    public int getProcessID() {
        if (PlugInLogJNI0.useNative && PlugInLogJNI0.pid == 1) {
            PlugInLogJNI0.pid = this.wrapper.getProcessID0();
        }
        return PlugInLogJNI0.pid;
    }

    @Override
    public int isProcessRunning(final int pid) {
        if (PlugInLogJNI0.useNative) {
            return this.wrapper.isProcessRunning0(pid);
        }
        // Without the native wrapper, every pid is reported as running.
        return 1;
    }

    @Override
    public long getProcessStartTime(final int pid) {
        if (PlugInLogJNI0.useNative) {
            return this.wrapper.getProcessStartTime0(pid);
        }
        // Without the native wrapper, this is the current wall-clock time rather than the
        // process's real start time.
        return Calendar.getInstance().getTime().getTime();
    }
    
    @Override
    public double getLWPCPUTime() {
        if (PlugInLogJNI0.useNative) {
            return this.wrapper.getLWPCPUTime0();
        }
        return 0.0;
    }
    
    /**
     * Native mode uses LWP CPU time. Otherwise, Java 1.5 or later uses the current thread's CPU
     * time from CPUDataManager, and older versions report 0.0.
     */
    @Override
    public double getCurrentCpuTimeForInvocation(){
        if (PlugInLogJNI0.useNative) {
            return getLWPCPUTime();
        }
        else {
            if (Utilities.getCurrentJvmJavaVersion() >= 1.5) {
                return CPUDataManager.getCurrentThreadCurrentCpuTime();
            }
            if (this.trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                this.trace.log(TraceLevel.DEBUG, new StringBuffer().append("Unsupported JVM Java version for JR mode` (").append(Utilities.getCurrentJvmJavaVersion()).append("), will report cpu time = 0").toString());
            }
            return 0.0;
        }
    }

    /**
     * Returns 0 on success or -1 on failure; the exception is logged at DEBUG only.
     */
    public int socketClose() {
        try {
            this.buffer.close();
            return 0;
        }
        catch (Exception e) {
            this.trace.log(TraceLevel.DEBUG, this, "logger.socket.close.failure", e);
            return -1;
        }
    }

   
    @Override
	public void socketConnect(String host, int port, String jvmid) throws IOException {
    	this.buffer.open(host, port, jvmid);
	}

	@Override
    public int socketSend(LoggerPassedData lpd) {
    	long timestamp = lpd.getEventTimestamp();
    	String type = lpd.getInvocationType();
        if (this.aggregator != null) {
            // A timestamp of 0 or -1 counts as unset. It is replaced with the current time and
            // written back into lpd so the aggregator sees a real value.
            if (0L == timestamp || -1L == timestamp) {
                timestamp = System.currentTimeMillis();
                lpd.setEventTimestamp(timestamp);
            }
            
            // Exception records carry CPU time 0 and process id 0; all other types get live
            // values.
            if (type.equals("EXCEPTION")){	// we don't want to populate Process ID and CPU time for exception lpds
				lpd.setCpuTime(0);
				lpd.setProcessId(0);
			}
			else {
				lpd.setCpuTime(getCurrentCpuTimeForInvocation());
				lpd.setProcessId(getProcessID());
			}
            
            this.aggregator.aggregate(lpd);
        }
        // Returns 0 even when no aggregator exists yet and the record was dropped.
        return 0;
    }

    /**
     * Flush failures are swallowed.
     */
    public void socketFlush() {
        try {
            this.buffer.flush();
        }
        catch (Exception ex) {}
    }

    public long currentTimeMillis() {
        if (PlugInLogJNI0.useNative) {
            return this.wrapper.currentTimeMillis0();
        }
        return System.currentTimeMillis();
    }

    public void setLoggerEventLogging(final boolean state) {
        // Stored so that an aggregator created later by sourceConnected starts with the same
        // setting.
        this.aloggerEnabled = state;
        if (this.aggregator != null) {
            this.aggregator.setAloggerEnabled(this.aloggerEnabled);
        }
    }

    /**
     * Accepted but has no effect in this implementation.
     */
    public void setLoggerVerbose(final boolean verbose) {
    }

    public void setLoggerAutoReconnect(final boolean reconnect) {
    }

    @Override
    public void sendAggregatedData(final GlobalData data) {
        try {
            // Plain mode wraps the data in an AggregatorEvent on the buffer, while JR or SSL mode
            // uses jrDataSender. Failures are logged at ERROR and not rethrown.
            if (!ConfigManager.isJRMode() && !ConfigManager.isSslMode()) {
                this.buffer.sendEvent(new AggregatorEvent(data));
            }
            else {
                this.jrDataSender.sendGlobalData(data);
            }
            if (this.trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                this.trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Sent to Collector global data: ").append(data).toString());
            }
        }
        catch (Exception ioe) {
            this.trace.log(TraceLevel.ERROR, this, "logger.aggregation.failure", ioe);
        }
    }

    @Override
    public void sourceConnected(final HelloEvent event) {
        // Idempotent: the aggregator is created on the first connect and reused on later ones.
        if (this.aggregator == null) {
            this.aggregator = new Aggregator(I3CommonTime.getTime(), getStartupTime(), this, this.aloggerEnabled);
        }
        // The JR sender is created only in JR or SSL mode, matching the branch in
        // sendAggregatedData.
        if ((ConfigManager.isJRMode() || ConfigManager.isSslMode()) && this.jrDataSender == null) {
            this.jrDataSender = new JRDataSender();
        }
    }

    @Override
    public void receiveEvent(final Event event) {
    }

    @Override
    public void sourceDisconnect() {
        // If close throws, setSessionAlive is skipped and the error is discarded.
        try {
            this.buffer.close();
            CommandServer.setSessionAlive(false);
        }
        catch (Exception ex) {}
    }

    static {
        PlugInLogJNI0.startupTime = -1L;
        PlugInLogJNI0.pid = 1;
        // Fixed for the life of the class, so all instances take the same native or fallback
        // branches.
        PlugInLogJNI0.useNative = ConfigManager.shouldUseNative();
        PlugInLogJNI0.startupTime = I3CommonTime.getTime();
    }

    public static long getStartupTime() {
        return PlugInLogJNI0.startupTime;
    }

    /**
     * This and the following getters delegate to the aggregator and return null or false before
     * sourceConnected has run.
     */
    @Override
    public String getOutgoingColor() {
        if (this.aggregator == null) {
            return null;
        }
        return this.aggregator.getOutgoingColor();
    }

    @Override
    public String getTransactionColor() {
        if (this.aggregator == null) {
            return null;
        }
        return this.aggregator.getTransactionColor();
    }

    @Override
    public boolean isInsideExitPoint() {
        if (this.aggregator == null) {
            return false;
        }
        return this.aggregator.isInsideExitPoint();
    }

    @Override
    public String getEntryPointType() {
        if (this.aggregator == null) {
            return null;
        }
        return this.aggregator.getEntryPointType();
    }

    @Override
    public String getEntryPointName() {
        if (this.aggregator == null) {
            return null;
        }
        return this.aggregator.getEntryPointName();
    }
}
