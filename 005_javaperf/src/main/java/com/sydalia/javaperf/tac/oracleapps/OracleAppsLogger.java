/*
 * Records timing, size, process and client details of Oracle Apps Forms HTTP requests as one
 * OAEvent per thread, and hands finished events to the OA admin manager. loggerBeginHttp creates
 * or reuses an OAThreadContext in a ThreadLocal, pushes its HTTP stack and fills the event from
 * the request. The runform hooks (connect, dataToRunform, get, sendDataFromRunform, sendError,
 * resendDataFromRunform, stop) then update that same event and may clear its pending flag, so they
 * need a prior loggerBeginHttp on the same thread. loggerEndHttp pops the stack and, at the
 * outermost end, writes the event if it is no longer pending and then clears the thread's context.
 * Every hook catches all Throwables and only traces them.
 */
package com.sydalia.javaperf.tac.oracleapps;

import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.log.HTTPLoggerWrapper;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.tac.HttpServletRequestUtilities;
import com.sydalia.javaperf.tac.config.OAConfigurationManager;
import com.sydalia.javaperf.tac.oracleapps.interfaces.OAAdminInterface;
import com.sydalia.javaperf.tac.oracleapps.interfaces.OAManagerFactory;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.net.InetAddress;
import java.util.Iterator;

/**
 * Static hooks that record Oracle Apps Forms HTTP events per thread.
 */
public final class OracleAppsLogger extends BaseOALogger 
{
    /**
     * Holds the current thread's OAThreadContext; it is set by loggerBeginHttp and reset to null
     * by loggerEndHttp when the outermost request ends.
     */
    private static ThreadLocal threadLocal        = new ThreadLocal();
    private static OAAdminInterface tacAdmin         = null;
    /**
     * Set once in the static initializer; while false, every hook skips its Oracle Apps work and
     * only traces or delegates to Logger.
     */
    private static boolean      recordingOAData     = false;
    
    private static final Trace trace = Trace.getInstance(OracleAppsLogger.class);

    /**
     * The Oracle Apps Forms Transaction timeout error.
     */
    private static final int TIME_OUT = 8;
    
    /**
     * Static Initializer
     */
    static
    {
        // Any Throwable is logged as FATAL instead of failing class loading; if it is thrown
        // before the assignment, recordingOAData stays false and recording is off.
        try
        {
            recordingOAData = configMgr.tacOracleAppsEnabled();
            
            trace.log(TraceLevel.INFO, "name_value", new Object[] {"recordingOAData", Boolean.valueOf(recordingOAData)});
            
            if (recordingOAData)
            {
                tacAdmin = OAManagerFactory.getOAManager();
                // The failure is only traced; recordingOAData stays true even though tacAdmin is
                // null.
                if (tacAdmin == null) trace.log(TraceLevel.FATAL, "OAManagerFactory.getTACManager() returned null.");
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.FATAL, "OracleAppsLogger static initializer ", t);
        }
    }

    /**
     * Default Constructor
     */
    private OracleAppsLogger()
    {
        // The constructor is private, so the class is used only through its static hooks.
        super();
    }
    
    /**
     * @return Returns the long value containing the current time.
     */
    private static long getTime()
    {
        // Every begin and end timestamp comes from this one clock, so their difference is a
        // duration in the same units.
        return I3CommonTime.getTime();
    }
    
    /**
     * @param invocationType
     * @param servlet
     * @param request
     * @param className
     * @param methodName
     */
    public static void loggerBeginHttp(
        String invocationType, Object servlet, 
        Object request, 
        String className, String methodName)
    {
        try
        {
            trace.log(TraceLevel.VERBOSE, "***beginHttp: enter queryString=" + HttpServletRequestUtilities.getQueryString(request) + " events.size=" + events.size());

            // The generic HTTP logging runs first on every call, even when Oracle Apps recording
            // is off.
            Logger.loggerBeginHttpRequest(
                "HTTP", servlet, 
                request, className, methodName);

            String method = HTTPLoggerWrapper.getHttpMethod(request);
            
            // Anything other than GET, for example HEAD, is traced as a POST here, but only an
            // exact "POST" gets a begin timestamp below.
            if("GET".equals(method)) 
            {
                trace.log(TraceLevel.VERBOSE, "***beginHttp: Method=GET");
            }
            else 
            {
                trace.log(TraceLevel.VERBOSE, "***beginHttp: Method=POST starttime=" + getTime());
            }
            
            if (recordingOAData)
            {
                OAThreadContext context = null;
                
                // The first begin on a thread builds a context around the event from getLSOAEvent;
                // nested begins on the same thread reuse it.
                if (threadLocal.get() == null)
                {
                    context = new OAThreadContext(getLSOAEvent(request));
                    threadLocal.set(context);
                }
                else
                {
                    context = (OAThreadContext)threadLocal.get();
                }
                
                // Each begin pushes and each end pops, so for begin, begin, end, end only the
                // second end sees an empty stack and finalizes the event.
                context.pushHttpStack();
                
                OAEvent event = context.getEvent();
                
                if (event != null)
                {
                    // -1L marks an unset start time, so only the first POST sets it and later
                    // POSTs in the same event keep the earliest start.
                    if ("POST".equals(method) && event.getBeginHttpTimestamp() == -1L)
                    {
                        event.setBeginHttpTimestamp(getTime());
                    }

                    // Bytes Transferred
                    int contentLength = HttpServletRequestUtilities.getContentLength(request);
                    trace.log(TraceLevel.VERBOSE, "***name_value", new Object[]{"request-content-length", new Integer(contentLength)});
                    // This request content length is the initial byte count; sendDataFromRunform,
                    // sendError and resendDataFromRunform overwrite it when they see a positive
                    // size.
                    event.setBytesTransferred(contentLength);

                    // HTTP URI and Method
                    event.setHttpURI(HTTPLoggerWrapper.getHttpURI(request));
                    event.setHttpMethod(method);

                    // Update context in threadLocal
                    threadLocal.set(context);
                }
            }

            trace.log(TraceLevel.DEBUG, "***beginHttp: exit events.size=" + events.size());
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.loggerBeginHttp()", t);
        }
    }

    /**
     * @param invocationType
     * @param servlet
     * @param request
     * @param className
     * @param methodName
     */
    public static void loggerEndHttp(
        String invocationType, Object servlet, 
        Object request,
        String className, String methodName)
    {
        try
        {
            // The generic end logging runs before any Oracle Apps bookkeeping, so it still happens
            // if the code below throws.
            Logger.loggerEndHttpRequest("HTTP", servlet, request, className, methodName);
            
            trace.log(TraceLevel.VERBOSE, "***endHttp: enter events.size=" + events.size());

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext) threadLocal.get();
                
                if (context == null)
                {
                    trace.log(TraceLevel.VERBOSE, "***endHttp: context == null checking for existing event...");
                    
                    // A context built here is never stored in threadLocal; it only lets this call
                    // finalize an event found through getLSOAEvent.
                    context = new OAThreadContext(getLSOAEvent(request));
                }

                OAEvent event = context.getEvent();
                
                context.popHttpStack();
                
                // Nothing is finalized while an outer request on this thread is still open; if the
                // event is null, the context also stays in threadLocal.
                if ((event != null) && (context.httpStackIsEmpty()))
                {
                    // A pending event is not written and stays in events under its HTTP session
                    // ID; only the thread's context is cleared.
                    if (event.isTransactionPending())
                    {
                        trace.log(TraceLevel.VERBOSE, "***endHttp: transactionPending == true");
                    }
                    else
                    {
                        trace.log(TraceLevel.VERBOSE, "***endHttp: transactionPending == false");

                        // Write data to events
                        event.setEndHttpTimestamp(getTime());

                        // Pass event to TACManager
                        tacAdmin.writeData(event);

                        // Remove from events
                        events.remove(event.getHttpSessionID());
                    }
                    
                    // Null out context in threadLocal
                    threadLocal.set(null);
                    
                    // The event is traced whether it was written or left pending.
                    trace.log(TraceLevel.DEBUG, "***event", new Object[] {event.toString()}); 
                }
            }

            // The DEBUG check skips the walk over the remaining session IDs when that level is
            // off.
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
            {
                if (events.size() > 0)
                {
                    trace.log(TraceLevel.DEBUG, "***endHttp: exit events.size=" + events.size());
                    
                    Iterator iter = events.keySet().iterator();
                    // Each session ID still in events is traced, which are the events left
                    // pending.
                    while ((iter != null) && (iter.hasNext()))
                    {
                        trace.log(TraceLevel.DEBUG, "***event", new Object[] {"sessionid", iter.next()});
                    }
                }
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.loggerEndHttp()", t);
        }
    }   
    
    /**
     * @param obj
     * @param mPid
     */
    public static void connect(Object obj, int mPid)
    {
        try 
        {
            // mPid is the process ID to store on the event; obj is not used.
            trace.log(TraceLevel.VERBOSE, "***connect(" + mPid + ")");

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext )threadLocal.get();
                
                // Without a prior loggerBeginHttp on this thread there is no event, so the call
                // ends in the catch block with only an ERROR trace.
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();

                // Set PID that I wrote to...
                event.setPid(mPid);
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.connect()", t);
        }
    }
    
    /**
     * @param obj
     * @param mPid
     */
    public static void dataToRunform(Object obj, int mPid) 
    {
        try
        {
            // Same effect as connect: the event's PID is overwritten with mPid, with no check on
            // its value.
            trace.log(TraceLevel.VERBOSE, "***dataToRunform(" + mPid +")");

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext )threadLocal.get();
                
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();

                // Set PID that I wrote to...
                event.setPid(mPid);
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.dataToRunform()", t);
        }
    }
        
    /**
     * @param obj
     * @param mClientIP
     * @param mClientHost
     */
    public static void get(Object obj, String mClientIP, String mClientHost) 
    {
        try
        {
            // This hook stores the client address as given, null included.
            trace.log(TraceLevel.VERBOSE, "***get(" + mClientIP + "," + mClientHost + ")");

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext )threadLocal.get();
                
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();
                
                // Set client host and ip
                event.setClientIP(mClientIP);
                event.setClientHost(mClientHost);
            }
        }
        catch (Throwable t)
        {
            // Unlike the other hooks, a failure here is traced at DEBUG, so a missing context is
            // hidden at ERROR level.
            trace.log(TraceLevel.DEBUG, "***OracleAppsLogger.get()", t);
        }
    }
    
    /**
     * @param obj
     * @param mPID
     * @param contentLength
     */
    public static void sendDataFromRunform(Object obj, int mPID, int contentLength) 
    {
        try
        {
            // Marks the end of a runform transaction: the event is updated and no longer pending,
            // so the next outermost loggerEndHttp writes it.
            trace.log(TraceLevel.VERBOSE, "***sendDataFromRunform(" + contentLength + "," + mPID + ")");

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext )threadLocal.get();
                
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();
    
                // Set bytesTransferred
                if (contentLength > 0)
                    event.setBytesTransferred(contentLength);
                
                // Set PID
                if (mPID > 0)
                    event.setPid(mPID);
    
                // Turn off transaction pending flag
                event.setTransactionPending(false);
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.sendDataFromRunform()", t);
        }
    }
    
    /**
     * @param obj
     * @param content
     * @param errorType
     */
    public static void sendError(Object obj, byte[] content, int errorType) 
    {
        try
        {
            // errorType is an integer code supplied by the caller; content only supplies a byte
            // count.
            trace.log(TraceLevel.VERBOSE, "***sendError(" + (content == null ? 0 : content.length) + ", " + errorType + ")");

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext)threadLocal.get();
                
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();
    
                // Set bytesTransferred
                if (content != null && content.length > 0)
                    event.setBytesTransferred(content.length);
    
                // A TIME_OUT error (8) leaves the transaction pending, so loggerEndHttp keeps the
                // event in events instead of writing it; any other code ends the transaction.
                if (errorType != TIME_OUT)
                {
                    // Turn off transaction pending flag
                    event.setTransactionPending(false);
                    
                    trace.log(TraceLevel.VERBOSE, "***name_value", new Object[]{"errorType", new Integer(errorType)});
                }
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.sendError()", t);
        }
    }
    
    /**
     * @param obj
     * @param content
     */
    public static void sendError(Object obj, byte[] content)
    {
        // Same handling as sendError(obj, content, errorType), except that the error code is
        // parsed from the content bytes.
        try
        {    

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext)threadLocal.get();
                
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();
    
                // Set bytesTransferred
                if (content != null && content.length > 0)
                    event.setBytesTransferred(content.length);
    
                int errorType = -1;
                
                // The bytes are decoded with the platform default charset; a null content throws
                // here and only an ERROR trace results.
                String f = new String(content);
                
                
                // The message text contains the full decoded content.
                trace.log(TraceLevel.VERBOSE, "errorType *** value" + f + "**", new Object[]{f});
                
                // The error code sits between offset 8 and the first '/'
                f = f.substring(8, f.indexOf("/"));
                
                errorType = Integer.parseInt(f);
                
                trace.log(TraceLevel.VERBOSE, "errorType *** value" + f + "**", new Object[]{String.valueOf(errorType), f});
    
                if (errorType != TIME_OUT)
                {
                    // Turn off transaction pending flag
                    event.setTransactionPending(false);
                    
                    trace.log(TraceLevel.VERBOSE, "***name_value", new Object[]{"errorType", new Integer(errorType)});
                }
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.sendError()", t);
        }
    }

    /**
     * @param obj
     * @param content
     */
    public static void resendDataFromRunform(Object obj, byte[] content)
    {
        try
        {
            // Like sendDataFromRunform without a PID: the byte count is updated if content is
            // non-empty and the transaction always ends.
            trace.log(TraceLevel.VERBOSE, "***resendDataFromRunform(" + (content == null ? 0 : content.length) + ")");

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext)threadLocal.get();
                
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();
    
                // Set bytesTransferred
                if (content != null && content.length > 0)
                    event.setBytesTransferred(content.length);
    
                // Turn off transaction pending flag
                event.setTransactionPending(false);
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.resendDataFromRunform()", t);
        }
    }
    
    /**
     * @param obj
     */
    public static void stop(Object obj)
    {
        try
        {
            // Only the pending flag changes; size and PID are kept.
            trace.log(TraceLevel.VERBOSE, "***stop()");

            if (recordingOAData)
            {
                OAThreadContext context = (OAThreadContext)threadLocal.get();
                
                if (context == null)
                    throw new NullPointerException("ThreadLocal does not contain a vaild context");
    
                OAEvent event = context.getEvent();
    
                // After this, the next outermost loggerEndHttp writes the event instead of keeping
                // it.
                event.setTransactionPending(false);
            }
        }
        catch (Throwable t)
        {
            trace.log(TraceLevel.ERROR, "***OracleAppsLogger.resendDataFromRunform()", t);
        }
    }
   
    /**
     * Returns the currents processes pid.
     * @return int - the current processes PID
     */
    protected static int getPID()
    {
        // The PID comes from CommandServer, not from any event.
        return CommandServer.getPID();
    }
    
    /**
     * This method returns the hosts hostname
     * @return String - the hosts name
     */
    
    protected static String getHostName()
    {
        // "Unknown" is returned whenever the local host cannot be resolved, so callers never get
        // null from this method.
        String hostname = "Unknown";

        try
        {
            InetAddress addr = InetAddress.getLocalHost();

            // Get hostname
            hostname = addr.getHostName();
        }
        catch (Exception ex)
        {
            hostname = "Unknown";
        }
        return hostname;
    }	
	
	/**
	 * Checks only that OAConfigurationManager.getInstance() returns an instance, printing a
	 * message when it is null and a stack trace when it throws.
	 */
	public static void main(String[] args)
	{
		try 
		{
			OAConfigurationManager config = OAConfigurationManager.getInstance();
			if(config == null)
					System.out.println("ConfigurationManager is null!");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

}
