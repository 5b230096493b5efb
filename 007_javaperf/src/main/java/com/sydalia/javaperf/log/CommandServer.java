/*
 * Connects this JVM to a collector through a native log bridge, then samples heap memory on a
 * daemon thread while a session is alive (or, in JR/SSL mode, while the sampling loop condition
 * holds). Each sample feeds shared static sums, minima, maxima and GC estimates. getMemValues
 * turns these accumulators into a tab-separated "m ... mm" record and then resets them, so each
 * report covers only the samples taken since the previous call. GC figures come either from drops
 * in used memory checked against a major-GC threshold, or, when enabled and available, from
 * garbage-collector MXBean counts and times read by reflection. Most other static methods pass
 * straight through to the LogJNI0 instance loaded once in the static initializer.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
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
import java.util.Iterator;
import java.util.List;

/**
 * The constructor starts the thread itself, so callers only construct it; init guards against a
 * second instance with _initialized, while startService does not.
 */
public class CommandServer extends Thread
{
	//System properties
	private static final String DEBUG_SYSTEM_PROPERTY="indepth.j2ee.log.maxverbose";
	/**
	 * Milliseconds slept between memory samples; also the fallback when the sampling-interval
	 * property cannot be parsed.
	 */
	private static final int DEFAULT_LOOP_INTERVAL=250;
	private static final String LOGGER_BUFFER_SIZE_SYSTEM_PROPERTY="indepth.j2ee.log.buffer.size";
	private static final String LOGGER_RECONNECT_SYSTEM_PROPERTY="indepth.j2ee.log.autoreconnect";
	private static final String LOG_EVENTS_SYSTEM_PROPERTY="indepth.j2ee.log.logevents";
	private static final String MAJORGC_THRESH_SYSTEM_PROPERTY="indepth.j2ee.gc.majorthreshold";
    /**
     * Number of seconds to wait before the first connection attempt in regular mode; read with a
     * default of "0", which means no delay.
     */
    private static final String DELAY_COLL_CONNCETION_PROPERTY="indepth.j2ee.delayConnectionToCollector";
    /**
     * Read with a default of "true", so the MXBean-based GC calculation is chosen unless the
     * property is set to something else.
     */
    private static final String NEW_GC_CALC_PROPERTY="indepth.j2ee.gc.newCalculation";
	private static final String MEM_SAMPLING_INTERVAL_PROPERTY="indepth.j2ee.memorySample.interval";
    //defaults
	private static final double DEFAULT_MAJORGC_THRESH=0.40;
	/**
	 * Sentinel that tells getMajorGCThreshold the threshold has not been read yet; valid
	 * thresholds lie between 0 and 1, so they never equal it.
	 */
	private static final int UNDEFINED=-1;
    //aux definitions
    private static final String TAB="   ";
	private static final String TRUE="true";
    private static final String FALSE="false";
	
	//java 5 GC API-s related fields
	//classes
	private static Class managementFactoryClass;
	/**
	 * Reflective handles filled by initGcRelatedJava5ApiClassesAndMethods; sampleGcValues uses
	 * them only after useNewGcCalc has been set.
	 */
	private static Method getGCMXBeansMethod;
	private static Class gcMxBeanClass;
	private static Method getGcBeanGetCollectionCountMethod;
	private static Method getGcBeanGetCollectionTimeMethod;
	
	private static boolean _initialized= false;
	
	private static int _loop_interval = DEFAULT_LOOP_INTERVAL;
	/**
	 * Time of the previous sample; the old GC method adds the time elapsed since then as GC time.
	 */
	private static long _lasttime;
	private static boolean useNewGcCalc = false;
	
	/**
	 * One-element array that serves both as the monitor and as the flag: setSessionAlive writes it
	 * and notifies, runRegularMode waits on it, and memLoop reads it as its loop condition.
	 */
	private static boolean[] _session_alive = new boolean[1];
	/**
	 * Stays true until a connect succeeds; setSessionAlive(false) sets it back to true so the
	 * regular-mode loop reconnects.
	 */
	private static boolean notConnectedToCollector;

	private static long numConnectionsAttempted=0;
	
	private static double _gcmajthresh=UNDEFINED;
	/**
	 * Accumulators covering the interval since the last initMemValues; _memUsed holds the previous
	 * sample's used bytes, so setMemValues can detect a drop.
	 */
	private static int _memSamplesCount;
	private static long _memTotalSum;
	private static long _memMinTotal;
	private static long _memMaxTotal;
	private static long _memFreeSum;
	private static long _memMaxFree;
	private static long _memMinFree;
	private static long _memMaxTotalAllowed;
	private static long _memUsed;
	private static long _memUsedSum;
	private static long _memMaxUsed;
	private static long _memMinUsed;
	/**
	 * Every drop in used memory is counted here, whether or not it passes the major-GC threshold.
	 */
	private static int _gcCount;
	private static long _gcBytes;
	
	/**
	 * Values for the current report: setMemValues fills them under the old method, and
	 * sampleGcValues under the new one.
	 */
	private static int gcCountToReport;
	private static long gcBytesToReport;
	private static long gcTimeToReport;
	/**
	 * Cumulative collector totals from the previous MXBean sample; subtracting them gives the
	 * values for each interval.
	 */
	private static int lastSampleGcCount=0;
	private static long lastSampleGcTime=0;
	private static boolean isFirstGcSample=true;
	
	// TAC administration hook, set from outside
	private static TACAdminInterface tacManager=null;

	static String _jvmid, _host;
	static int _port;
	public static long intervalCPUTime = 0;
	public static boolean loggerEnabled = false;
	/**
	 * Monitor and done-flag that make the body of loadNativeLibrary run at most once.
	 */
	private static boolean[] nativeLibraryLock = new boolean[1];
	private static int pid = 0;
	private static String serialNumber = "";
	private static LogJNI0 logJNI0;

    private static final Trace trace = Trace.getInstance(CommandServer.class);

	/**
	 * The native bridge is loaded before any static delegate can be called; the
	 * PlatformMetricsAgent instance is created here only as a side effect.
	 */
	static
	{
		loadNativeLibrary();
		
		PlatformMetricsAgent.getInstance();
	}

    /**
     * Connection parameters go into static fields, so a later instance overwrites them. The GC
     * method is chosen before the interval because the interval depends on useNewGcCalc, and
     * start() comes last, after all fields are set.
     */
    private CommandServer(String jvmid, String host, int port)
	{
		super("Memory Sampler");
		_host = host;
		_port = port;
		_jvmid = jvmid;		
		notConnectedToCollector=true;
		initGcCalculationMethod();
		initMemorySamplingInterval();
		setDaemon(true);
		start();
	}
	
	private void initMemorySamplingInterval()
	{
		//default loop interval is 250, user can redefine the value for the new gc calculation method
		if (useNewGcCalc)
		{
			try
			{
				// For example, a property of "1000" gives 1000 ms and an absent property gives
				// "250"; a non-numeric value throws and falls back to the default below.
				_loop_interval=Integer.parseInt(
											BootstrapProperties.getInstance().getProperty
														(MEM_SAMPLING_INTERVAL_PROPERTY,DEFAULT_LOOP_INTERVAL+""));
			}
			catch (Throwable t)
			{
                trace.log(TraceLevel.WARNING,"Encountered an error during memory sampling " +
                		"interval value initialization, will use the default value",t);
				_loop_interval = DEFAULT_LOOP_INTERVAL;
			}
		}
		else
		{
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG, "Memory sampling loop interval is set to be default as " +
                		"the old GC algorithm was chosen");

            _loop_interval = DEFAULT_LOOP_INTERVAL;
		}
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            trace.log(TraceLevel.DEBUG,"Memory sampling loop interval is set to be "+_loop_interval+
        		" milliseconds");
	}
	
	private void initGcCalculationMethod()
	{
		// The comparison is case-sensitive, so only an absent property or exactly "true" selects
		// the new method.
		if (TRUE.equals(BootstrapProperties.getInstance().getProperty(NEW_GC_CALC_PROPERTY,TRUE)))
		{
			double jvmJavaVersion=Utilities.getJavaVersion();
			if (jvmJavaVersion >= 1.5)
			{
				try
				{
					// useNewGcCalc is set only after all five reflective lookups succeed, so any
					// failure leaves the old method in place.
					initGcRelatedJava5ApiClassesAndMethods();
					useNewGcCalc = true;
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                        trace.log(TraceLevel.DEBUG,"GC calculation method is set to be the new one");
				}
				catch (Throwable t)
				{
                    trace.log(TraceLevel.WARNING,"Failed to initialize management factory " +
                    		"class, will use the old GC method.",t);
				}
			}				
			else
			{
                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                    trace.log(TraceLevel.DEBUG,"GC calculation method is set to be the old one, JVM Java version is " + jvmJavaVersion);
			}
		}
		else
		{
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG,"Found GC calculation method parameter set to false, GC calculation method is set to be the old one");
		}	
	}
	
	private void initGcRelatedJava5ApiClassesAndMethods() throws Exception
	{
		managementFactoryClass=Class.forName("java.lang.management.ManagementFactory");
		// Passing null as the parameter types looks up the no-argument overload.
		getGCMXBeansMethod=managementFactoryClass.getMethod("getGarbageCollectorMXBeans",null);
		gcMxBeanClass=Class.forName("java.lang.management.GarbageCollectorMXBean");
		getGcBeanGetCollectionCountMethod=gcMxBeanClass.getMethod("getCollectionCount",null);
		getGcBeanGetCollectionTimeMethod=gcMxBeanClass.getMethod("getCollectionTime",null);	
	}

	public static boolean isConnectedToCollector()
	{
		return !notConnectedToCollector;
	}

	public static void main(String argv[])
	{
		// Test entry point that connects to port 20703 on localhost. Because the thread is a
		// daemon, main sleeps 5,000,000 ms (about 83 minutes) to keep the JVM alive.
		startService("localhost", 20703);
		
		try
		{
			sleep(5000000);
		}
		catch (InterruptedException ignore)
		{
		}
	}

	public static long getNumConnectionsAttempted()
	{
		return numConnectionsAttempted;
	}

	/**
	 * If loadNativeLibrary failed, logJNI0 is still null, and this and the other delegates throw
	 * NullPointerException.
	 */
	public static int GetProcessID()
	{
		return logJNI0.getProcessID();
	}

	public static int IsProcessRunning(int pid)
	{
		return logJNI0.isProcessRunning(pid);
	}

	public static long GetProcessStartTime(int pid)
	{
		return logJNI0.getProcessStartTime(pid);
	}

	public static int PreciseSocketClose()
	{
		return logJNI0.socketClose();
	}

	public static void PreciseSocketConnect(String host, int port, String jvmid) throws IOException
	{
		logJNI0.socketConnect(host, port, jvmid);
	}

	public static int PreciseSocketWriteBinary(LoggerPassedData lpd)
	{
		return logJNI0.socketSend(lpd);
	}

	public static String getTransactionColor()
	{
		return logJNI0.getTransactionColor();
	}

	public static String getOutgoingColor()
	{
		return logJNI0.getOutgoingColor();
	}

	public static void closeLoggerConnection()
	{
		diagnostic("Close Logger Connection");
		// The native close result is discarded.
		PreciseSocketClose();
	}

	public static void diagnostic(String msg)
	{
		trace.log(TraceLevel.DIAGNOSTIC,msg);
	}
	
	public static void flushBuffers()
	{
		logJNI0.socketFlush();
	}

	public static long getIntervalCPUTime()
	{
		return intervalCPUTime;
	}

	public static String getJvmId()
	{
		return _jvmid;
	}

	private int getLoggerBufferSize()
	{
		// Falls back to 64 when the property is absent; a non-numeric value prints a message and
		// also keeps 64.
		int bufferSize = 64; // default buffer size

		String userSpecifiedValue = BootstrapProperties.getInstance().getProperty(LOGGER_BUFFER_SIZE_SYSTEM_PROPERTY);
		if (userSpecifiedValue != null)
		{
			try
			{
				bufferSize = Integer.parseInt(userSpecifiedValue);
			}
			catch (NumberFormatException notNumeric)
			{
				System.err.println("Specified "+LOGGER_BUFFER_SIZE_SYSTEM_PROPERTY+" is not numeric (value="
				                   +userSpecifiedValue+"); using default value!");
			}
		}
		return bufferSize;
	}

	private static double getMajorGCThreshold()
	{
		// Computed on the first call and cached after that. The property is a percentage: "55"
		// gives 0.55, while "150" gives 1.5, which is rejected and leaves the default 0.40
		// assigned just above.
		if (_gcmajthresh==UNDEFINED)
		{
			_gcmajthresh=DEFAULT_MAJORGC_THRESH;
			String userSpecifiedValue = BootstrapProperties.getInstance().getProperty
			                               (MAJORGC_THRESH_SYSTEM_PROPERTY);
			if (userSpecifiedValue !=null)
			{
				try
				{
					double thresh = Double.parseDouble(userSpecifiedValue)/100;
					if (thresh<0 || thresh>1)
					{
						System.err.println("Specified "+MAJORGC_THRESH_SYSTEM_PROPERTY+
						                   " is not a valid percentage (value=" +
						                   userSpecifiedValue+"); using default value!");
					}
					else
					{
						_gcmajthresh= thresh;
					}
				}
				catch (NumberFormatException notNumeric)
				{
					System.err.println("Specified "+MAJORGC_THRESH_SYSTEM_PROPERTY+
					                   " is not numeric (value="+userSpecifiedValue+
					                   "); using default value!");
				}
			}
		}
		return _gcmajthresh;
	}

	public static boolean getLoggerEnabled()
	{
		return loggerEnabled;
	}

  /**
   * Synchronized on the class together with setMemValues, so a report never interleaves with a
   * sample from the memory thread.
   */
  public static synchronized String getMemValues()
  {
			// Under the new method the MXBean deltas are pulled in first, just before formatting.
			if (useNewGcCalc) //new GC calculation method was chosen, need to calculate GC data.
				sampleGcValues();
	    long avgFree=0, avgUsed=0, avgTotal=0;
	    // With no samples the divisor becomes 1, so the averages print as 0 and the sample count
	    // printed is 1 rather than 0.
	    if (_memSamplesCount <= 0)
	    	_memSamplesCount = 1;
	    avgFree = _memFreeSum/_memSamplesCount;
	    avgUsed = _memUsedSum/_memSamplesCount;
	    avgTotal = _memTotalSum/_memSamplesCount;
	    // initMemValues zeroes this field, so each report reads the maximum heap again.
	    if (_memMaxTotalAllowed == 0)
	    	_memMaxTotalAllowed = Runtime.getRuntime().maxMemory();

	    // Field order: sample count, max heap, average free, used and total, then min/max used,
	    // min/max free, min/max total, raw drop count and bytes, and finally the reported GC
	    // count, time and bytes.
	    String ms = new StringBuffer()
	       .append("m ").append(_memSamplesCount).append(TAB)
	       .append(_memMaxTotalAllowed).append(TAB)
	       .append(avgFree).append(TAB)
	       .append(avgUsed).append(TAB)
	       .append(avgTotal).append(TAB)
	       .append(_memMinUsed).append(TAB)
	       .append(_memMaxUsed).append(TAB)
	       .append(_memMinFree).append(TAB)
	       .append(_memMaxFree).append(TAB)
	       .append(_memMinTotal).append(TAB)
	       .append(_memMaxTotal).append(TAB)
	       .append(_gcCount).append(TAB)
	       .append(_gcBytes).append(TAB)
	       .append(gcCountToReport).append(TAB)
	       .append(gcTimeToReport).append(TAB)
	       .append(gcBytesToReport).append(TAB)
	       .append(" mm")
	       .toString();
	    // Reset after formatting so the next report covers only new samples; this also clears the
	    // GC values being reported.
	    initMemValues();
	    return ms;
  }
	 
 	/**
 	 * Sums cumulative collection counts and times across all collector MXBeans, then subtracts the
 	 * totals kept from the previous call.
 	 */
 	private static void sampleGcValues()
 	{	
 		int currentSampleGcCount=0;
 		long currentSampleGcTime=0;
 		long count,time;
 		Object countObj,timeObj;
 		try
 		{
  		//get the counts
 			List gcBeansList=(List)getGCMXBeansMethod.invoke(managementFactoryClass,null); 
 			Iterator gcBeansIterator=gcBeansList.iterator();
 			while (gcBeansIterator.hasNext())
 			{
 				Object gcBean=gcBeansIterator.next();
 				countObj=getGcBeanGetCollectionCountMethod.invoke(gcBean,null);
 				// A collector whose count is -1 is skipped entirely; its time is read only when
 				// the count is defined.
 				count=((Long)countObj).longValue();
 				//If count == -1, the collection count is undefined for this collector.
 				if (count>=0)
 				{
 					currentSampleGcCount+=count;
 					timeObj=getGcBeanGetCollectionTimeMethod.invoke(gcBean,null);
 					time=((Long)timeObj).longValue();
 					//If time == -1, the collection time is undefined for this collector.
 					if (time>=0) currentSampleGcTime+=time;
 				}	
 			}			
 			if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
 				trace.log(TraceLevel.VERBOSE,"Current accumulated GC counter = "+currentSampleGcCount+" accumulated GC time = "+currentSampleGcTime);
 			if (!isFirstGcSample)
 			{
 				// For example, previous totals of 10 collections and 300 ms, and current totals of
 				// 13 and 420, report 3 collections and 120 ms.
 				gcCountToReport=currentSampleGcCount-lastSampleGcCount;
 				gcTimeToReport=currentSampleGcTime-lastSampleGcTime;
 				if (gcCountToReport>0) //there was at least one gc run
 				{
    				// Calculate GC bytes
 					gcBytesToReport=_gcBytes;
 					if (gcBytesToReport==0) //GC run was registered although no memory release was found.
 					{
	    				// this log should be debug level, cause it DOESN'T mean that method failed!
 						if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
 						{
 							String warningMsg="GC statistics: no memory release was found despite " +
 								"GC run was registered. Consider decreasing the memory sampling interval";
 							trace.log(TraceLevel.DEBUG,warningMsg);
 						}	
 					}
 					// shouldn't actually happen, but just in case....
 					else if (gcBytesToReport < 0)
 					{
 						gcBytesToReport = 0;
 						if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
 						{
 							trace.log(TraceLevel.DEBUG,"BUG in GC statistics: negative value was " +
            		"calculated for the released memory. gcBytes: "+_gcBytes);
 						}
 					}
 				} 
 				else //no gc activity according to the GC count
 				{
 					gcBytesToReport=0;
 					if (trace.isTraceLevelEnabled(TraceLevel.DEBUG) && _gcBytes > 0)
 						trace.log(TraceLevel.DEBUG,"GC data collection: Found memory decrease in spite of there was no GC run based on the GC count. gcBytes: "+_gcBytes);
 				}
 			} 
 			else //first sample of GC values; no baseline to compare to
 			{
 				// The first call only sets the baseline, so the first report always shows zero GC
 				// activity.
 				gcCountToReport=0;
 				gcTimeToReport=0;
 				gcBytesToReport=0;
 				isFirstGcSample=false;
 				if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
 					trace.log(TraceLevel.VERBOSE,"GC data collection: setting zero values for the first slice");
 			}
 			if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) 
 			{
 				if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
 				{
 					trace.log(TraceLevel.VERBOSE,"GC data collection: GC count = "+gcCountToReport+" GC time: "+gcTimeToReport+" "+" GC bytes = "+gcBytesToReport);
 				}
 			}
 			// The baseline moves forward only on a successful sample.
 			lastSampleGcCount=currentSampleGcCount;
 			lastSampleGcTime=currentSampleGcTime;
 		}
 		catch (Throwable t)
 		{
 			// Baselines drop to 0 on failure, so once isFirstGcSample is false the next successful
 			// call reports the full cumulative totals as that interval's delta.
 			trace.log(TraceLevel.ERROR,"GC data collection: Failed to sample GC statistics, setting all to 0");
 			gcCountToReport=0;
 			gcTimeToReport=0;
 			gcBytesToReport=0;
 			lastSampleGcCount=0;
 			lastSampleGcTime=0;
 		}
 	}

	public static int getPID()
	{
		return pid;
	}

	public static String getSerialNumber()
	{
		return serialNumber;
	}

	public static void init(String jvm_id, String pa_host, int pa_port)
	{
		// Only the first call creates the server; later calls are ignored even when their
		// arguments differ.
		if (!_initialized)
		{
			_initialized = true;
			new CommandServer(jvm_id, pa_host, pa_port);
		}
	}

	private static void initMemValues()
	{
		_memFreeSum = 0;
		// Minima are seeded with Integer.MAX_VALUE, and the first sample overwrites them; a report
		// taken with no samples prints 2147483647.
		_memMinFree = Integer.MAX_VALUE;
		_memMaxFree = 0;
		_memUsedSum = 0;
		_memMinUsed = Integer.MAX_VALUE;
		_memMaxUsed = 0;
		// Zeroing this means the first sample after a reset can never count as a drop.
		_memUsed = 0;
		_memTotalSum = 0;
		_memMinTotal = Integer.MAX_VALUE;
		_memMaxTotal = 0;
		_memMaxTotalAllowed = 0;
		_memSamplesCount = 0;
		_gcCount = 0;
		_gcBytes = 0;
		gcCountToReport=0;
		gcBytesToReport=0;
		gcTimeToReport=0;
	}

    private boolean isDebugEnabled()
    {
        // Enabled only when the property equals "true", ignoring case; an absent property means
        // disabled.
        return TRUE.equalsIgnoreCase(BootstrapProperties.getInstance().getProperty
                (DEBUG_SYSTEM_PROPERTY));
    }
	
	private boolean isReconnectEnabled()
	{
		String reconnectProp = BootstrapProperties.getInstance().getProperty(LOGGER_RECONNECT_SYSTEM_PROPERTY);
		// Reconnect is on unless the property is "false", ignoring case, so an absent property
		// enables it.
		boolean returnVal = !FALSE.equalsIgnoreCase(reconnectProp);
		return returnVal;
	}

	private boolean isLogEvents()
	{
		return TRUE.equalsIgnoreCase(BootstrapProperties.getInstance().getProperty
		                               (LOG_EVENTS_SYSTEM_PROPERTY));
	}

	public static void loadNativeLibrary()
	{
		synchronized (nativeLibraryLock)
		{
			if (nativeLibraryLock[0])
				return;

			try
			{
				logJNI0 = LogPlugIn.getInstance().getLogJNI0();
				// The process id is cached here for getPID.
				pid = GetProcessID();
			} catch (Throwable ex) 
			{
			    System.err.println("PSJE[ERROR] "+ CommandServer.class.getName()+ " exception: "+ex);
			    ex.printStackTrace();
			}
			// The flag is set even after a failure, so a failed load is never retried.
			nativeLibraryLock[0] = true;
		}
	}

	private void memLoop()
	{
		diagnostic("In memLoop, loop_interval="+_loop_interval);
		initMemValues();
		// In regular mode the loop ends when setSessionAlive(false) clears the flag; in JR or SSL
		// mode the session flag alone does not end it.
		while ( _session_alive[0] || ConfigManager.isJRMode() || ConfigManager.isSslMode() ) 
		{
			// While the logger is disabled no sample is taken, but the loop keeps sleeping and
			// checking.
			if (loggerEnabled)
			{
				long tmpfreemem = Runtime.getRuntime().freeMemory();
				long tmptotalmem = Runtime.getRuntime().totalMemory();
				// For example, 512 MB total and 200 MB free give 312 MB used.
				long tmpusedmem = tmptotalmem - tmpfreemem;
				setMemValues(tmpfreemem, tmptotalmem, tmpusedmem);
				_lasttime = System.currentTimeMillis();
			}

			try
			{
				Thread.sleep(_loop_interval);
			}
			catch (InterruptedException ie)
			{
			} // not an issue, will try again on next iteration
		}
		diagnostic("Exit memLoop");
	}
	
	public static void reportException(Throwable any)
	{
        trace.log(TraceLevel.ERROR,"Error in command server",any);
	}

	public void run()
	{
			// The mode is checked once, when the thread starts.
			if ( !ConfigManager.isJRMode() && ! ConfigManager.isSslMode() )
			{
				runRegularMode();
			}
			
			else
			{
				runJRMode();
			}
	}
	
	/**
	 * JR/SSL path: connects only through the native socket, with no Java socket or CommandSession,
	 * retries every 20 s after the first attempt, and then enables the logger itself.
	 */
	public void runJRMode()
	{
		setLoggerVerbose(isDebugEnabled());
		setLoggerEventLogging(isLogEvents());
		diagnostic("run");

		while (notConnectedToCollector)
		{
			try
			{
				if (numConnectionsAttempted > 0)
				{
                    trace.log(TraceLevel.DEBUG, "Waiting to reconnect");
					
					try
					{
						Thread.sleep(20000);
          	} 
					catch(InterruptedException err) 
					{
          	}					
				}
        
      	// The counter is incremented before the attempt and reset to zero only on success, so
      	// every retry after the first waits 20 s.
      	numConnectionsAttempted++;				
				PreciseSocketConnect(_host, _port, _jvmid);
				notConnectedToCollector = false;
        numConnectionsAttempted = 0;
        
			} 
			catch (Throwable t)
			{
        if (numConnectionsAttempted == 0)
        	trace.log(TraceLevel.SYSTEM, this, "Connection failed, will retry", t);
        else
        	trace.log(TraceLevel.DEBUG, this, "Connection failed, will retry", t);
       
			}
       
		}
       
        //The connection to collector have been established.   
		try
		{
			setLoggerEnabled(true);
			trace.log(TraceLevel.SYSTEM, this, "JVM \""+_jvmid+
        "\" startup success, now sending events.");

			diagnostic("Enter memLoop");
			// memLoop is entered once; when it returns, this method ends with no outer reconnect
			// loop.
			memLoop();
		}
		catch (Throwable any)
		{
			reportException(any);

			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException ie)
			{
			}

		}     
	}
	

	/**
	 * Regular path: optional delay, then repeat: connect native and Java sockets, hand them to a
	 * CommandSession, wait until the session is alive, sample until it dies, close, and reconnect.
	 */
	public void runRegularMode()
	{
		DataOutputStream toAgent = null;
		DataInputStream fromAgent = null;
		Socket s = null;
		boolean error = false;

		// The delay is in seconds; a non-numeric value throws NumberFormatException here, outside
		// any try, which ends the thread.
		int delayConn=Integer.parseInt(BootstrapProperties.getInstance().getProperty(DELAY_COLL_CONNCETION_PROPERTY,"0"));
		if (delayConn>0)
		{
			trace.log(TraceLevel.INFO, this,"Delaying connection to collector (thread sleep) for "+delayConn+" seconds");
			try
			{
				Thread.sleep(delayConn*1000);
			}
			catch (InterruptedException ie)
			{
			}
			trace.log(TraceLevel.INFO, this,"Resume thread execution");
		}
		else trace.log(TraceLevel.INFO, this,"Connection to collector is not delayed");

		setLoggerVerbose(isDebugEnabled());
		setLoggerEventLogging(isLogEvents());
		diagnostic("run");

		try
		{
			while (!error)
			{
				while (notConnectedToCollector && !error)
				{
					try
					{

						if (numConnectionsAttempted > 0)
						{

                            trace.log(TraceLevel.DEBUG, "Waiting to reconnect");

							try
							{
								Thread.sleep(20000);
							}
							catch (InterruptedException ie)
							{
							}
						}

						// The native connection is opened first, then a separate Java socket to
						// the same host and port; a failure in either goes to the catches below.
						PreciseSocketConnect(_host, _port, _jvmid);
						numConnectionsAttempted++;

						s = new Socket(_host, _port);
						// Linger off lets close return at once; TCP_NODELAY turns off Nagle
						// batching so small command replies go out immediately.
						s.setSoLinger(false, 0);
						s.setTcpNoDelay(true);
						toAgent = new DataOutputStream(s.getOutputStream());
						fromAgent = new DataInputStream(s.getInputStream());
						notConnectedToCollector = false;
                        numConnectionsAttempted = 0;
					}
					catch (ConnectException e)
					{
						if (numConnectionsAttempted == 0)
						    trace.log(TraceLevel.ERROR, this, e.getMessage());
						else
                            trace.log(TraceLevel.DEBUG, this, e.getMessage());

						if (s != null)
						{
							try
							{
								s.close();
							}
                            catch (Exception e2)
                            {
							}
						}
						// Retrying stops only when reconnect is disabled and the exception is a
						// FatalConnectException; every other ConnectException loops back and
						// retries after 20 s.
						if (!isReconnectEnabled() && e instanceof FatalConnectException)
						{
							error = true;
						}
						else
						{
                            if (numConnectionsAttempted == 0)
                                trace.log(TraceLevel.SYSTEM, this, "Connection failed, will retry");
                            else
                                trace.log(TraceLevel.DEBUG, this, "Connection failed, will retry");
						}
							// Incrementing here as well ensures the next iteration sleeps before
							// retrying.
							numConnectionsAttempted++;
					}
					catch (Exception e)
					{
						if (delayConn==0)
							trace.log(TraceLevel.ERROR,
									  "Exception while connecting to Collector",
									  e);
						else
							trace.log(TraceLevel.DEBUG,
									  "Exception while connecting to Collector",
									  e);

						if (s != null)
						{
							try
							{
								s.close();
							}
							catch (Exception e2)
							{
							}
						}
						// The flag stays true, so the inner loop retries.
						notConnectedToCollector = true;
						numConnectionsAttempted++;
					}
				}

				if (!error)
				{
                    diagnostic("Calling CommandSession");

					// The wait below returns only once setSessionAlive(true) is called, the only
					// code here that sets the flag.
					CommandSession commandSession = new CommandSession(s,
          toAgent, fromAgent, _jvmid);
					commandSession.start();

					trace.log(TraceLevel.INFO, this, "Waiting for CommandSession to start.");
					
					synchronized (_session_alive)
					{
						// The loop re-checks the flag, so a wakeup caused by
						// setSessionAlive(false) or a spurious one keeps the thread waiting.
						while (!_session_alive[0])
						{
							_session_alive.wait();
						}
					}
					
					trace.log(TraceLevel.INFO, this, "CommandSession started.");

					trace.log(TraceLevel.SYSTEM, this, "JVM \""+_jvmid+
                    "\" startup success, now sending events to Collector.");

					diagnostic("Enter memLoop");
					// memLoop returns once the session ends; setSessionAlive(false) has also set
					// notConnectedToCollector, so the outer loop reconnects.
					memLoop();
					try
					{
						s.close();
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}
		catch (Exception any)
		{
			// Any exception escaping the loop ends the thread after a 5 s pause; nothing restarts
			// it.
			reportException(any);
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException ie)
			{
			}
		}
	}

	/*** detach/attach ***/
	public static void setLoggerEnabled(boolean enabledNew)
	{
		// Logs only on an actual change of state.
		if (loggerEnabled != enabledNew)
		{
			loggerEnabled = enabledNew;
			diagnostic("enabled = " + loggerEnabled);
		}
	}

	public static void setLoggerEventLogging(boolean state)
	{
		logJNI0.setLoggerEventLogging(state);
	}

	public static void setLoggerVerbose(boolean verbose)
	{
		logJNI0.setLoggerVerbose(verbose);
	}

	public static void setLoopInterval(int val)
	{
		// Takes effect at the next sleep in memLoop; the value is not range-checked.
		_loop_interval = val;
	}

	/**
	 * A decrease in used memory between consecutive samples is treated as a GC run.
	 */
	private static synchronized void setMemValues(long free, long tot, long used)
	{
		if (used < _memUsed)
		{
			_gcCount++;
			_gcBytes += _memUsed - used;
			// Example: previous used 300 MB, now 100 MB, with 300 MB free: 200/300 ≈ 0.67 exceeds
			// 0.40, so it counts as a major GC, and about one loop interval of elapsed time is
			// added as GC time.
			diagnostic("GC % = " + (double) (_memUsed - used) / free);
			if (!useNewGcCalc)
			{
				if ((_memUsed - used) / (double) free > getMajorGCThreshold())
				{
					gcCountToReport++;
					gcTimeToReport+=(System.currentTimeMillis() - _lasttime);
					gcBytesToReport+=(_memUsed - used);
				} 
			}
		}
		// The first sample after a reset takes the value directly instead of comparing it with the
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
		_memUsed = used;
	}

	public static void setSerialNumber(String serialNum)
	{
		serialNumber = serialNum;
	}

	/**
	 * notifyAll wakes runRegularMode's wait; setting the flag to false also marks the collector as
	 * disconnected so the server reconnects.
	 */
	public static void setSessionAlive(boolean val)
	{
		synchronized(_session_alive)
		{
			_session_alive[0] = val;
			_session_alive.notifyAll();
			if (!val) notConnectedToCollector=true;  // used for re-connect
		}
	}

	public static void startService(String host,int port)
	{
		// Bypasses the _initialized guard and uses an empty JVM id.
		new CommandServer("", host, port);
	}

	public static void setTacManager(TACAdminInterface manager)
	{
		tacManager = manager;
	}

	public static TACAdminInterface getTACManager()
	{
		return tacManager;
	}
	
	public static void refreshTACConfig()
	{
		// Does nothing until setTacManager has supplied a manager.
		if (tacManager != null)
			tacManager.refreshTACConfig();
	}

	public static boolean isInsideExitPoint()
	{
		// Native delegates like the ones above; they need logJNI0 to have loaded.
		return logJNI0.isInsideExitPoint();
	}

	public static String getEntryPointType()
	{
		return logJNI0.getEntryPointType();
	}

	public static String getEntryPointName()
	{
		return logJNI0.getEntryPointName();
	}

}
