/*
 * Static hooks run before and after instrumented JDBC execute, executeQuery, executeUpdate,
 * prepareCall, prepareStatement and getConnection calls. Each hook sends a begin message (sixth
 * argument 0) or an end message (sixth argument 1) through the inherited sendLogMessage. Prepare
 * post-invoke hooks store each returned statement's SQL and database in a synchronized weak map,
 * and the execute hooks read it back. Every operation has layered overloads that add caller
 * counters, a returned conditional byte the matching post-invoke takes back, timing, and sampled
 * over-instrumentation checks. Database lookup is guarded per thread against re-entry, and
 * listeners refresh the diagnostic and SQL-capture flags.
 */
package com.sydalia.javaperf.sql;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.CalleeAccumulatorType;
import com.sydalia.javaperf.runtime.CallerAccumulatorType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.Clock;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.runtime.OverInstrumentationProtectionHandler;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds only static state and static hooks, so no instance is needed. In every hook the logging
 * work sits inside a catch of Throwable, so a failure while logging does not disturb the JDBC call
 * being measured.
 */
public class SQLLogger extends Logger {

    /**
     * Per-thread flag set while the database information is being fetched, so that a
     * re-entrant call from an instrumented JDBC method does not loop forever.
     */
    public static ThreadLocal infiniteLoopProtection = new ThreadLocal() {
        // Starts each thread at FALSE so that getDatabase can unbox the value on a thread's first
        // get() without checking for null.
        protected synchronized Object initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * Map from Statement/PreparedCall -> SQLInfos
     */
    private static Map sql = new WeakHashMap();

    /**
     * If diagnostic trace level is on
     */
    private static boolean diagnostic = false;

    /**
     * Trace
     */
    private static final Trace trace = Trace.getInstance(SQLLogger.class);

    /**
     * Registers the trace and configuration listeners
     */
    static {
        // Setup failures are caught below so that loading the class never fails because of them.
        // Any flag not yet set keeps its default of false.
        try {
            // Cached in a static field so that each hook tests a plain boolean instead of asking
            // the trace on every JDBC call.
            diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
            // Keeps the cached flag in step when the trace level is changed while the program
            // runs.
            trace.addTraceListener(new TraceListener() {
                public void traceChanged(Trace trace) {
                    diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
                }
            });
            // Routes every configuration change to the private no-argument configurationChanged,
            // which re-reads both SQL-capture flags.
            SystemConfiguration.getInstance().addConfigurationListener(new ConfigurationListener() {
                public void configurationChanged(Configuration configuration) {
                    SQLLogger.configurationChanged();
                }
            });
            // Reads the capture flags once at load. The two flag fields are declared further down
            // without initializers, so class initialization does not overwrite the values set
            // here.
            configurationChanged();
        } catch (Throwable unexpected){
            // Logged at ERROR and not rethrown, so the hooks stay usable even if a listener could
            // not be registered.
            trace.log(TraceLevel.ERROR, "unexpected", unexpected);
        }
    }

    /**
     * Whether to capture SQL for prepareCall
     */
    private static boolean prepareCallCaptureSQL;

    /**
     * Whether to capture SQL for prepareStatement
     */
    private static boolean prepareStatementCaptureSQL;

    /**
     * Protected constructor - instances are not allowed.
     */
    protected SQLLogger() {

    }

    /**
     * Base pre-invoke hook for execute with SQL text. It may trace the call, then sends the begin
     * message, whose payload is the SQLInfos chosen by getSQL(statement, sql). It returns nothing
     * and swallows every failure, and every execute overload with a sql parameter delegates to it
     * to do the actual logging.
     */
    public static void executePreInvoke(String className, Object statement, String sql)
    {
        try {
            // The DIAGNOSTIC trace gets the class name, the operation and the statement but not
            // the SQL. The post-invoke hooks are the ones that trace the SQL.
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "preinvoke", new Object[]{className, "execute", statement});
            }
            // getSQL reuses the info registered at prepare time when its text equals sql. For
            // example, a statement prepared with SELECT a and then executed with SELECT b gets a
            // fresh info carrying SELECT b, built from the statement's own connection.
            sendLogMessage(4,
                       "JDBC", null, className,
                       "execute", 0, getSQL(statement, sql), 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Counting variant: bumps the caller's invocation counter, then always logs. It has no
    * conditional byte, so logging cannot be switched off per caller through this overload.
    */
   public static void executePreInvoke(String className, Object statement, String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        try {     
            // The counter slot is the caller's base index plus the type's offset. With
            // callerAccumulatorsIndex 10, the count lives at 10 + INVOCATION_COUNT.index. A bad
            // index throws, the exception is caught, and the call goes unlogged.
            callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
            executePreInvoke(className, statement, sql);
        } catch  (Throwable unexpected) {

        }        
   }
    
    /**
     * Conditional variant: reads the caller's LOGGING byte and returns it. The instrumented code
     * passes that byte to the matching post-invoke hook as controls.
     */
    public static byte executePreInvoke(String className, Object statement, String sql,
                 byte[] callerConditionals, int callerConditionalsIndex)
    {
        byte controls;
        try {
            controls = callerConditionals[callerConditionalsIndex
                        + CallerConditionalType.LOGGING.index];
            // Zero or more means logging is off for this caller. The same value is returned
            // unchanged so that the post-invoke hook also skips. Only a negative byte reaches the
            // logging call.
            if (controls >= 0) {
                return controls;
            }
            // On this path controls still holds the negative byte read above, and that is the
            // value returned.
            executePreInvoke(className, statement, sql);
        } catch  (Throwable t) {
            // Any failure here comes from reading the array, before any logging. Returning 0 makes
            // every post-invoke hook that takes controls stay silent as well.
            controls = 0;
        }    
        return controls;    
    }
    
    /**
     * Counting and conditional variant. The invocation counter is bumped before the LOGGING byte
     * is checked, so calls are counted even when logging is off for this caller.
     */
    public static byte executePreInvoke(String className, Object statement, String sql,
             byte[] callerConditionals, int callerConditionalsIndex,
             int[] callerAccumulators, int callerAccumulatorsIndex)
    {
        byte controls;
        try {
           callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           // Clock.time is read as a field, not through a method. The elapsed time is the later
           // reading minus this one: a start of 1000 and an end of 1004 add 4 to
           // DATA_COLLECTION_TIME.
           int startOfDataCollection = Clock.time;
           try {
                // The data-collection counters are addressed by the CalleeAccumulatorType index
                // alone, without callerAccumulatorsIndex, unlike the caller counters above.
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                executePreInvoke(className, statement, sql);           
           }
           catch  (Throwable unexpected) {
           }
           finally {
                // Placed in finally so that the time spent collecting is charged even when the
                // logging call fails.
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
           }

        } catch  (Throwable unexpected) {
            // Reached when an array access fails. Returning 0 makes the matching post-invoke hook
            // skip logging.
            controls = 0;
        }

        return controls;
    }
    
    
   /**
    * Sampled variant. It behaves like the counting and conditional one, but on every sampleRate-th
    * invocation it calls OverInstrumentationProtectionHandler.check with the handle, method and
    * call numbers to decide whether this call site keeps logging.
    */
   public static byte executePreInvoke(String className, Object statement, String sql,
                  MetricsClassHandle metricsClassHandle, int method, int call,
                  byte[] callerConditionals, int callerConditionalsIndex,
                  int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        byte controls;
        try {
           // The pre-increment yields the new total, so the first call sees count 1. The sample
           // test below uses this number.
           int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           int startOfDataCollection = Clock.time;
           try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                // With sampleRate 50, calls 50, 100, 150 and so on are checked, and call 49 is
                // not. A sampleRate of zero makes the modulo throw; the inner catch swallows that,
                // logging is skipped, and the negative controls is still returned.
                if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                    // check answers on the same scale as the conditional byte: zero or more stops
                    // logging for this call.
                    controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                    if (controls >= 0) {
                        // Returning from inside the try still runs the finally below, so the cost
                        // of the check is added to DATA_COLLECTION_TIME.
                        return controls;
                    }
                }
                // Reached only when the conditional byte and any sampled check both gave a
                // negative value.
                executePreInvoke(className, statement, sql);
           }
           catch  (Throwable unexpected){
           }
           finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
           }
        }
        catch  (Throwable unexpected) {
            // Set when reading the accumulator or conditional arrays fails, so the caller and its
            // post-invoke hook skip logging.
            controls = 0;
        }
        return controls;
   }
    
    /**
     * Base post-invoke hook for execute with SQL text. It traces the statement and the SQL at
     * DIAGNOSTIC, then sends the end message. Unlike the pre-invoke hook it passes null instead of
     * SQL info, so the text travels only with the begin message.
     */
    public static void executePostInvoke(String className, Object statement, String sql)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                          new Object[]{className, "execute", statement, sql});
            }
            // A sixth argument of 1 marks the end of the call; every pre-invoke hook in this class
            // passes 0 in that position.
            sendLogMessage(4,
                       "JDBC", null, className, "execute",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Timing variant: logs unconditionally, then adds the time since entryTime to the caller's
    * EXECUTION_TIME slot. entryTime is a Clock.time reading taken when the instrumented call
    * began: with entryTime 500 and Clock.time 530, the slot grows by 30.
    */
   public static void executePostInvoke(String className, Object statement, String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
   {
       try
       {
           executePostInvoke(className, statement, sql);
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           // Placed in finally so that the execution time is recorded whether or not logging
           // succeeded.
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

  /**
   * Takes back the byte returned by a conditional pre-invoke hook. Zero or more means the
   * pre-invoke did not log, so this hook does not log either.
   */
  public static void executePostInvoke(String className, Object statement, String sql,
               byte controls)
   {
       try {
           if (controls >= 0) {
               return;
           }
           executePostInvoke(className, statement, sql);                  
       } catch  (Throwable unexpected){
    
       }
   }
       
   /**
    * Conditional timing variant. The outer finally charges execution time even when controls is
    * zero or more, because returning from the try still runs it. Data-collection count and time
    * are charged only when logging actually happens.
    */
   public static void executePostInvoke(String className, Object statement, String sql,
               byte controls, int[] callerAccumulators,
               int callerAccumulatorsIndex, int entryTime)
   {
       try { 
            if (controls >= 0) {
                return;
            }
            
            // A separate reading from entryTime, used to measure only this hook's own logging
            // overhead.
            int startOfDataCollection = Clock.time;
            try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                executePostInvoke(className, statement, sql);
            } catch  (Throwable unexpected) {

            }
            finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
            }
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           // Runs on every path through the method, including the early return above.
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

    /**
     * Post-invoke hook for an execute that threw. The throwable goes only to the DIAGNOSTIC trace,
     * and the end message is identical to the one sent on normal completion.
     */
    public static void executePostInvoke(String className, Object statement, String sql,
                   Throwable throwable)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                          new Object[]{className, "execute", statement, sql});
            }
            sendLogMessage(4,
                       "JDBC", null, className, "execute",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
    /**
     * Timing variant for the throwing path. Like its normal-completion twin, it adds the elapsed
     * time since entryTime in finally.
     */
    public static void executePostInvoke(String className, Object statement, String sql,
                  Throwable throwable,
                  int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
    {
        try
        {
            executePostInvoke(className, statement, sql, throwable);
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
        }
    }
    
    /**
     * Conditional variant for the throwing path. It skips when controls is zero or more, just as
     * the matching pre-invoke hook did.
     */
    public static void executePostInvoke(String className, Object statement, String sql,
                  Throwable throwable,
                  byte controls)
    {
        try {                  
            if (controls >= 0) {
                return;
            }
            executePostInvoke(className, statement, sql, throwable);                           
        } catch  (Throwable unexpected){
        
        }    
    }

    /**
     * Conditional timing variant for the throwing path. Execution time is charged on every path;
     * data-collection count and time only when controls is negative and logging runs.
     */
    public static void executePostInvoke(String className, Object statement, String sql, Throwable throwable,
                                     byte controls, int[] callerAccumulators,
                                     int callerAccumulatorsIndex, int entryTime)
    {
        try { 
             if (controls >= 0) {
                 return;
             }
             int startOfDataCollection = Clock.time;
             try {
                 callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                 executePostInvoke(className, statement, sql, throwable);
             } catch  (Throwable unexpected) {

             }
             finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                        += (Clock.time - startOfDataCollection);
             }            
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
        }
    }

        

    /**
     * Same as the execute hook with SQL text, but it names executeQuery in the trace and the
     * message. The payload again comes from getSQL(statement, sql), so text that differs from the
     * registered one yields fresh info from the statement's connection.
     */
    public static void executeQueryPreInvoke(String className, Object statement, String sql)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "preinvoke", new Object[]{className, "executeQuery", statement});
            }
            sendLogMessage(4,
                       "JDBC", null, className,
                       "executeQuery", 0, getSQL(statement, sql), 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Counts the invocation in the caller's slot, then logs with no conditional gate.
    */
   public static void executeQueryPreInvoke(String className, Object statement, String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        try {     
            callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
            executeQueryPreInvoke(className, statement, sql);
        } catch  (Throwable unexpected) {

        }        
   }
    
    /**
     * Returns the caller's LOGGING byte. A negative value means the query was logged, and the same
     * value should be passed to executeQueryPostInvoke.
     */
    public static byte executeQueryPreInvoke(String className, Object statement, String sql,
                 byte[] callerConditionals, int callerConditionalsIndex)
    {
        byte controls;
        try {
            controls = callerConditionals[callerConditionalsIndex
                        + CallerConditionalType.LOGGING.index];
            if (controls >= 0) {
                return controls;
            }
            executeQueryPreInvoke(className, statement, sql);
        } catch  (Throwable t) {
            // A failed array read returns 0, so the paired post-invoke hook stays silent.
            controls = 0;
        }    
        return controls;    
    }
    
    /**
     * Counts first, then gates on the LOGGING byte. Only the gated branch touches the shared
     * data-collection counters.
     */
    public static byte executeQueryPreInvoke(String className, Object statement, String sql,
             byte[] callerConditionals, int callerConditionalsIndex,
             int[] callerAccumulators, int callerAccumulatorsIndex)
    {
        byte controls;
        try {
           callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           int startOfDataCollection = Clock.time;
           try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                executeQueryPreInvoke(className, statement, sql);           
           }
           catch  (Throwable unexpected) {
           }
           finally {
                // Charged in finally even if the logging attempt throws. The amount is the end
                // reading of Clock.time minus the start reading.
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
           }

        } catch  (Throwable unexpected) {
            controls = 0;
        }

        return controls;
    }
    
    
   /**
    * Sampled executeQuery variant. The over-instrumentation check runs when the new invocation
    * count is an exact multiple of sampleRate.
    */
   public static byte executeQueryPreInvoke(String className, Object statement, String sql,
                  MetricsClassHandle metricsClassHandle, int method, int call,
                  byte[] callerConditionals, int callerConditionalsIndex,
                  int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        byte controls;
        try {
           int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           int startOfDataCollection = Clock.time;
           try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                // For example, with sampleRate 10 the 10th, 20th and 30th queries of this caller
                // consult the handler, and all others go straight to logging.
                if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                    controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                    if (controls >= 0) {
                        // A non-negative answer from the handler is returned as controls, so the
                        // post-invoke hook skips this query too.
                        return controls;
                    }
                }
                executeQueryPreInvoke(className, statement, sql);
           }
           catch  (Throwable unexpected){
           }
           finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
           }
        }
        catch  (Throwable unexpected) {
            controls = 0;
        }
        return controls;
   }
    
    /**
     * End message for executeQuery, sent with no SQL info. The SQL appears only in the DIAGNOSTIC
     * trace.
     */
    public static void executeQueryPostInvoke(String className, Object statement, String sql)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                          new Object[]{className, "executeQuery", statement, sql});
            }
            sendLogMessage(4,
                       "JDBC", null, className, "executeQuery",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Adds Clock.time minus entryTime to EXECUTION_TIME in finally, after the logging attempt.
    */
   public static void executeQueryPostInvoke(String className, Object statement, String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
   {
       try
       {
           executeQueryPostInvoke(className, statement, sql);
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

  /**
   * Skips when the pre-invoke hook returned zero or more.
   */
  public static void executeQueryPostInvoke(String className, Object statement, String sql,
               byte controls)
   {
       try {
           if (controls >= 0) {
               return;
           }
           executeQueryPostInvoke(className, statement, sql);                  
       } catch  (Throwable unexpected){
    
       }
   }
       
   /**
    * Execution time is charged on every path. Logging and its data-collection accounting happen
    * only for a negative controls value.
    */
   public static void executeQueryPostInvoke(String className, Object statement, String sql,
               byte controls, int[] callerAccumulators,
               int callerAccumulatorsIndex, int entryTime)
   {
       try { 
            if (controls >= 0) {
                return;
            }
            
            int startOfDataCollection = Clock.time;
            try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                executeQueryPostInvoke(className, statement, sql);
            } catch  (Throwable unexpected) {

            }
            finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
            }
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

    /**
     * Throwing-path end hook for executeQuery. The throwable reaches only the trace, and the
     * message matches the one for normal completion.
     */
    public static void executeQueryPostInvoke(String className, Object statement, String sql,
                   Throwable throwable)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                          new Object[]{className, "executeQuery", statement, sql});
            }
            sendLogMessage(4,
                       "JDBC", null, className, "executeQuery",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
    /**
     * Throwing-path timing variant. The elapsed time since entryTime is added even if logging
     * throws.
     */
    public static void executeQueryPostInvoke(String className, Object statement, String sql,
                  Throwable throwable,
                  int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
    {
        try
        {
            executeQueryPostInvoke(className, statement, sql, throwable);
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
        }
    }
    
    /**
     * Throwing-path conditional variant, gated on the same controls byte as the normal path.
     */
    public static void executeQueryPostInvoke(String className, Object statement, String sql,
                  Throwable throwable,
                  byte controls)
    {
        try {                  
            if (controls >= 0) {
                return;
            }
            executeQueryPostInvoke(className, statement, sql, throwable);                           
        } catch  (Throwable unexpected){
        
        }    
    }

    /**
     * Throwing-path conditional timing variant. Execution time is charged in finally whichever
     * branch runs.
     */
    public static void executeQueryPostInvoke(String className, Object statement, String sql, Throwable throwable,
                                     byte controls, int[] callerAccumulators,
                                     int callerAccumulatorsIndex, int entryTime)
    {
        try { 
             if (controls >= 0) {
                 return;
             }
             int startOfDataCollection = Clock.time;
             try {
                 callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                 executeQueryPostInvoke(className, statement, sql, throwable);
             } catch  (Throwable unexpected) {

             }
             finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                        += (Clock.time - startOfDataCollection);
             }            
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
        }
    }

        

        
    /**
     * Begin hook for executeUpdate with SQL text. It resolves SQL info through getSQL(statement,
     * sql) exactly as the execute and executeQuery hooks do.
     */
    public static void executeUpdatePreInvoke(String className, Object statement, String sql)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "preinvoke", new Object[]{className, "executeUpdate", statement});
            }
            sendLogMessage(4,
                       "JDBC", null, className,
                       "executeUpdate", 0, getSQL(statement, sql), 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Counting variant. A bad accumulator index skips logging, because the increment throws before
    * the delegation.
    */
   public static void executeUpdatePreInvoke(String className, Object statement, String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        try {     
            callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
            executeUpdatePreInvoke(className, statement, sql);
        } catch  (Throwable unexpected) {

        }        
   }
    
    /**
     * Conditional variant. The returned byte must be handed to executeUpdatePostInvoke so that
     * both halves agree on whether to log.
     */
    public static byte executeUpdatePreInvoke(String className, Object statement, String sql,
                 byte[] callerConditionals, int callerConditionalsIndex)
    {
        byte controls;
        try {
            controls = callerConditionals[callerConditionalsIndex
                        + CallerConditionalType.LOGGING.index];
            if (controls >= 0) {
                return controls;
            }
            executeUpdatePreInvoke(className, statement, sql);
        } catch  (Throwable t) {
            controls = 0;
        }    
        return controls;    
    }
    
    /**
     * Counting and conditional variant. It counts the call even when the byte switches logging
     * off.
     */
    public static byte executeUpdatePreInvoke(String className, Object statement, String sql,
             byte[] callerConditionals, int callerConditionalsIndex,
             int[] callerAccumulators, int callerAccumulatorsIndex)
    {
        byte controls;
        try {
           callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           int startOfDataCollection = Clock.time;
           try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                executeUpdatePreInvoke(className, statement, sql);           
           }
           catch  (Throwable unexpected) {
           }
           finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
           }

        } catch  (Throwable unexpected) {
            controls = 0;
        }

        return controls;
    }
    
    
   /**
    * Sampled executeUpdate variant: every sampleRate-th call asks the protection handler whether
    * logging should continue for this call site.
    */
   public static byte executeUpdatePreInvoke(String className, Object statement, String sql,
                  MetricsClassHandle metricsClassHandle, int method, int call,
                  byte[] callerConditionals, int callerConditionalsIndex,
                  int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        byte controls;
        try {
           int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           int startOfDataCollection = Clock.time;
           try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                // With sampleRate 25 and count 75, 75 % 25 is 0, so the handler is consulted; with
                // count 76 it is not.
                if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                    controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                    if (controls >= 0) {
                        return controls;
                    }
                }
                executeUpdatePreInvoke(className, statement, sql);
           }
           catch  (Throwable unexpected){
           }
           finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
           }
        }
        catch  (Throwable unexpected) {
            controls = 0;
        }
        return controls;
   }

    

    /**
     * End hook for executeUpdate. It sends a null SQL payload and traces the SQL at DIAGNOSTIC.
     */
    public static void executeUpdatePostInvoke(String className, Object statement, String sql)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                          new Object[]{className, "executeUpdate", statement, sql});
            }
            sendLogMessage(4,
                       "JDBC", null, className, "executeUpdate",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Timing variant that adds the elapsed time since entryTime to the caller's EXECUTION_TIME
    * slot.
    */
   public static void executeUpdatePostInvoke(String className, Object statement, String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
   {
       try
       {
           executeUpdatePostInvoke(className, statement, sql);
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

  /**
   * End hook gated by controls: zero or more means skip.
   */
  public static void executeUpdatePostInvoke(String className, Object statement, String sql,
               byte controls)
   {
       try {
           if (controls >= 0) {
               return;
           }
           executeUpdatePostInvoke(className, statement, sql);                  
       } catch  (Throwable unexpected){
    
       }
   }
       
   /**
    * End hook gated by controls, with timing. Execution time is counted on every path, data
    * collection only when logging runs.
    */
   public static void executeUpdatePostInvoke(String className, Object statement, String sql,
               byte controls, int[] callerAccumulators,
               int callerAccumulatorsIndex, int entryTime)
   {
       try { 
            if (controls >= 0) {
                return;
            }
            
            int startOfDataCollection = Clock.time;
            try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                executeUpdatePostInvoke(className, statement, sql);
            } catch  (Throwable unexpected) {

            }
            finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
            }
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

    /**
     * Throwing-path end hook for executeUpdate. The throwable is traced, not sent.
     */
    public static void executeUpdatePostInvoke(String className, Object statement, String sql,
                  Throwable throwable)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                          new Object[]{className, "executeUpdate", statement, sql});
            }
            sendLogMessage(4,
                       "JDBC", null, className, "executeUpdate",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
    /**
     * Throwing-path timing variant. The finally clause records elapsed time even when the nested
     * hook fails.
     */
    public static void executeUpdatePostInvoke(String className, Object statement, String sql,
                  Throwable throwable,
                  int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
    {
        try
        {
            executeUpdatePostInvoke(className, statement, sql, throwable);
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
        }
    }
    
    /**
     * Throwing-path conditional variant. It logs only when the pre-invoke hook handed back a
     * negative byte.
     */
    public static void executeUpdatePostInvoke(String className, Object statement, String sql,
                  Throwable throwable,
                  byte controls)
    {
        try {                  
            if (controls >= 0) {
                return;
            }
            executeUpdatePostInvoke(className, statement, sql, throwable);                           
        } catch  (Throwable unexpected){
        
        }    
    }

    /**
     * Throwing-path conditional timing variant. The inner finally times only this hook's own
     * logging; the outer one times the whole call from entryTime.
     */
    public static void executeUpdatePostInvoke(String className, Object statement, String sql, Throwable throwable,
                                     byte controls, int[] callerAccumulators,
                                     int callerAccumulatorsIndex, int entryTime)
    {
        try { 
             if (controls >= 0) {
                 return;
             }
             int startOfDataCollection = Clock.time;
             try {
                 callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                 executeUpdatePostInvoke(className, statement, sql, throwable);
             } catch  (Throwable unexpected) {

             }
             finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                        += (Clock.time - startOfDataCollection);
             }            
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
        }
    }

    /**
     * Begin hook for prepareCall. The SQL text is attached only when prepareCallCaptureSQL is on.
     * Then getSQL(sql, connection) builds a new info from the given text and the connection's
     * database on every call, with no map lookup, because no statement exists yet.
     */
    public static void prepareCallPreInvoke(String className, Object connection, String sql)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "preinvoke",
                          new Object[]{className, "prepareCall", connection, sql});
            }
            // With capture off the payload is null even though sql is known. The text is still
            // registered after the call by prepareCallPostInvoke.
            sendLogMessage(4,
                       "JDBC", null, className,
                       "prepareCall", 0,
                       prepareCallCaptureSQL ? getSQL(sql, connection): null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Counting variant for prepareCall. It counts the call, then logs regardless of any caller
    * setting.
    */
   public static void prepareCallPreInvoke(String className, Object connection, String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        try {     
            callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
            prepareCallPreInvoke(className, connection, sql);
        } catch  (Throwable unexpected) {

        }        
   }
    
    /**
     * Conditional variant for prepareCall. When the caller passes the returned byte on, it also
     * decides whether the post-invoke hook registers the statement's SQL.
     */
    public static byte prepareCallPreInvoke(String className, Object connection, String sql,
                 byte[] callerConditionals, int callerConditionalsIndex)
    {
        byte controls;
        try {
            controls = callerConditionals[callerConditionalsIndex
                        + CallerConditionalType.LOGGING.index];
            if (controls >= 0) {
                return controls;
            }
            prepareCallPreInvoke(className, connection, sql);
        } catch  (Throwable t) {
            controls = 0;
        }    
        return controls;    
    }
    
    /**
     * Counting and conditional variant for prepareCall. A non-negative byte means no begin message
     * and, through the post-invoke hook, no map entry for this statement.
     */
    public static byte prepareCallPreInvoke(String className, Object connection, String sql,
             byte[] callerConditionals, int callerConditionalsIndex,
             int[] callerAccumulators, int callerAccumulatorsIndex)
    {
        byte controls;
        try {
           callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           int startOfDataCollection = Clock.time;
           try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                prepareCallPreInvoke(className, connection, sql);           
           }
           catch  (Throwable unexpected) {
           }
           finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
           }

        } catch  (Throwable unexpected) {
            controls = 0;
        }

        return controls;
    }
    
    
   /**
    * Sampled variant for prepareCall. When the caller passes the byte on, a non-negative answer
    * from the handler also stops the post-invoke hook from registering the statement.
    */
   public static byte prepareCallPreInvoke(String className, Object connection, String sql,
                  MetricsClassHandle metricsClassHandle, int method, int call,
                  byte[] callerConditionals, int callerConditionalsIndex,
                  int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        byte controls;
        try {
           int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
           controls = callerConditionals[callerConditionalsIndex
                     + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           int startOfDataCollection = Clock.time;
           try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                    controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                    if (controls >= 0) {
                        return controls;
                    }
                }
                prepareCallPreInvoke(className, connection, sql);
           }
           catch  (Throwable unexpected){
           }
           finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
           }
        }
        catch  (Throwable unexpected) {
            controls = 0;
        }
        return controls;
   }

    

    /**
     * End hook for prepareCall. Before sending the end message, it registers the returned
     * statement with its SQL text and database. Later execute hooks can then find the text, above
     * all the overloads that have no sql parameter.
     */
    public static void prepareCallPostInvoke(String className, Object connection, Object statement, String sql)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                          new Object[]{className, "prepareCall", connection, sql, statement});
            }
            
            // Both values must be non-null, so a null key or a null text is never registered.
            // Registration happens whether or not prepareCallCaptureSQL is on.
            if (statement != null && sql != null) {
                // putSQL looks up the database again through getDatabase and replaces any entry
                // already held for the same statement.
                putSQL(connection, statement, sql);
            }
            
            sendLogMessage(4,
                       "JDBC", null, className, "prepareCall",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
   /**
    * Timing variant. Registration and logging run first, then execution time is added in finally.
    */
   public static void prepareCallPostInvoke(String className, Object connection, Object statement,
                  String sql,
                 int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
   {
       try
       {
           prepareCallPostInvoke(className, connection, statement, sql);
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

  /**
   * End hook gated by controls. When controls is zero or more, the statement is neither logged nor
   * registered.
   */
  public static void prepareCallPostInvoke(String className, Object connection, Object statement, String sql,
               byte controls)
   {
       try {
           if (controls >= 0) {
               return;
           }
           prepareCallPostInvoke(className, connection, statement, sql);                  
       } catch  (Throwable unexpected){
    
       }
   }
       
   /**
    * End hook gated by controls, with timing. Execution time is charged on every path;
    * registration and logging happen only for a negative byte.
    */
   public static void prepareCallPostInvoke(String className, Object connection, Object statement,
                 String sql,
               byte controls, int[] callerAccumulators,
               int callerAccumulatorsIndex, int entryTime)
   {
       try { 
            if (controls >= 0) {
                return;
            }
            
            int startOfDataCollection = Clock.time;
            try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                prepareCallPostInvoke(className, connection, statement, sql);
            } catch  (Throwable unexpected) {

            }
            finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
            }
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }

    /**
     * Throwing-path end hook for prepareCall. It has no statement parameter, so a failed prepare
     * registers nothing in the map.
     */
    public static void prepareCallPostInvoke(String className, Object connection, String sql, Throwable throwable)
    {
        try {
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                          new Object[]{className, "prepareCall", connection, sql});
            }
            sendLogMessage(4,
                       "JDBC", null, className, "prepareCall",
                       1, null, 0L);
        } catch  (Throwable unexpected) {

        }
    }
    
    /**
     * Throwing-path timing variant. It charges the elapsed time since entryTime after the nested
     * hook returns or fails.
     */
    public static void prepareCallPostInvoke(String className, Object connection,String sql,
                  Throwable throwable,
                  int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
    {
        try
        {
            prepareCallPostInvoke(className, connection, sql, throwable);
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
        }
    }
    
    /**
     * Throwing-path conditional variant. It takes the byte returned by the prepareCall pre-invoke
     * hook.
     */
    public static void prepareCallPostInvoke(String className, Object connection, String sql,
                  Throwable throwable,
                  byte controls)
    {
        try {                  
            if (controls >= 0) {
                return;
            }
            prepareCallPostInvoke(className, connection, sql, throwable);                           
        } catch  (Throwable unexpected){
        
        }    
    }

    /**
     * Throwing-path conditional timing variant. The data-collection counters move only when
     * controls is negative.
     */
    public static void prepareCallPostInvoke(String className, Object connection, String sql, Throwable throwable,
                                     byte controls, int[] callerAccumulators,
                                     int callerAccumulatorsIndex, int entryTime)
    {
        try { 
             if (controls >= 0) {
                 return;
             }
             int startOfDataCollection = Clock.time;
             try {
                 callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                 prepareCallPostInvoke(className, connection, sql, throwable);
             } catch  (Throwable unexpected) {

             }
             finally {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                        += (Clock.time - startOfDataCollection);
             }            
        }
        catch  (Throwable unexpected)
        {
            
        }
        finally
        {
            callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
        }
    }

        /**
         * Begin hook for prepareStatement. It mirrors prepareCallPreInvoke but is governed by its
         * own flag, prepareStatementCaptureSQL, which is read from a separate configuration key.
         */
        public static void prepareStatementPreInvoke(String className, Object connection, String sql)
        {
            try {
                if (diagnostic) {
                    trace.log(TraceLevel.DIAGNOSTIC, "preinvoke",
                              new Object[]{className, "prepareStatement", connection, sql});
                }
                // The database lookup inside getSQL(sql, connection) runs only when capture is on.
                // If it hits the re-entry guard, the info carries a null database.
                sendLogMessage(4,
                           "JDBC", null, className,
                           "prepareStatement", 0,
                           prepareStatementCaptureSQL ? getSQL(sql, connection): null, 0L);
            } catch  (Throwable unexpected) {
    
            }
        }
        
       /**
        * Counting variant for prepareStatement.
        */
       public static void prepareStatementPreInvoke(String className, Object connection, String sql,
                     int[] callerAccumulators, int callerAccumulatorsIndex)
       {
            try {     
                callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
                prepareStatementPreInvoke(className, connection, sql);
            } catch  (Throwable unexpected) {
    
            }        
       }
        
        /**
         * Conditional variant for prepareStatement. A non-negative result, passed on to the
         * post-invoke hook, also prevents the statement's SQL from being registered.
         */
        public static byte prepareStatementPreInvoke(String className, Object connection, String sql,
                     byte[] callerConditionals, int callerConditionalsIndex)
        {
            byte controls;
            try {
                controls = callerConditionals[callerConditionalsIndex
                            + CallerConditionalType.LOGGING.index];
                if (controls >= 0) {
                    return controls;
                }
                prepareStatementPreInvoke(className, connection, sql);
            } catch  (Throwable t) {
                controls = 0;
            }    
            return controls;    
        }
        
        /**
         * Counting and conditional variant for prepareStatement. The invocation count grows
         * whatever the byte says.
         */
        public static byte prepareStatementPreInvoke(String className, Object connection, String sql,
                 byte[] callerConditionals, int callerConditionalsIndex,
                 int[] callerAccumulators, int callerAccumulatorsIndex)
        {
            byte controls;
            try {
               callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
               controls = callerConditionals[callerConditionalsIndex
                         + CallerConditionalType.LOGGING.index];
               if (controls >= 0) {
                   return controls;
               }
               int startOfDataCollection = Clock.time;
               try {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                    prepareStatementPreInvoke(className, connection, sql);           
               }
               catch  (Throwable unexpected) {
               }
               finally {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                           += (Clock.time - startOfDataCollection);
               }
    
            } catch  (Throwable unexpected) {
                controls = 0;
            }
    
            return controls;
        }
        
        
       /**
        * Sampled variant for prepareStatement. The handler is asked only when the new count
        * divides evenly by sampleRate.
        */
       public static byte prepareStatementPreInvoke(String className, Object connection, String sql,
                      MetricsClassHandle metricsClassHandle, int method, int call,
                      byte[] callerConditionals, int callerConditionalsIndex,
                      int[] callerAccumulators, int callerAccumulatorsIndex)
       {
            byte controls;
            try {
               int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
               controls = callerConditionals[callerConditionalsIndex
                         + CallerConditionalType.LOGGING.index];
               if (controls >= 0) {
                   return controls;
               }
               int startOfDataCollection = Clock.time;
               try {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                    if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                        controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                        if (controls >= 0) {
                            return controls;
                        }
                    }
                    prepareStatementPreInvoke(className, connection, sql);
               }
               catch  (Throwable unexpected){
               }
               finally {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
               }
            }
            catch  (Throwable unexpected) {
                controls = 0;
            }
            return controls;
       }
    
        
    
        /**
         * End hook for prepareStatement. It registers the returned statement and its SQL in the
         * weak map before sending the end message, mirroring prepareCallPostInvoke.
         */
        public static void prepareStatementPostInvoke(String className, Object connection, Object statement, String sql)
        {
            try {
                if (diagnostic) {
                    trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                              new Object[]{className, "prepareStatement", connection, sql, statement});
                }
                
                // A null statement or null SQL leaves the map untouched, and any earlier entry for
                // the same statement stays.
                if (statement != null && sql != null) {
                    putSQL(connection, statement, sql);
                }
                
                sendLogMessage(4,
                           "JDBC", null, className, "prepareStatement",
                           1, null, 0L);
            } catch  (Throwable unexpected) {
    
            }
        }
        
       /**
        * Timing variant. The map entry is written before the execution time is added.
        */
       public static void prepareStatementPostInvoke(String className, Object connection, Object statement,
                      String sql,
                     int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
       {
           try
           {
               prepareStatementPostInvoke(className, connection, statement, sql);
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                   CallerAccumulatorType.EXECUTION_TIME.index]
                              += (Clock.time - entryTime);
           }
       }
    
      /**
       * End hook gated by controls. A skipped call leaves the statement unregistered, so execute
       * hooks without a sql parameter later send null info for it.
       */
      public static void prepareStatementPostInvoke(String className, Object connection, Object statement, String sql,
                   byte controls)
       {
           try {
               if (controls >= 0) {
                   return;
               }
               prepareStatementPostInvoke(className, connection, statement, sql);                  
           } catch  (Throwable unexpected){
        
           }
       }
           
       /**
        * End hook gated by controls, with timing. Execution time is charged on every path;
        * registration, logging and data-collection accounting only for a negative byte.
        */
       public static void prepareStatementPostInvoke(String className, Object connection, Object statement,
                     String sql,
                   byte controls, int[] callerAccumulators,
                   int callerAccumulatorsIndex, int entryTime)
       {
           try { 
                if (controls >= 0) {
                    return;
                }
                
                int startOfDataCollection = Clock.time;
                try {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                    prepareStatementPostInvoke(className, connection, statement, sql);
                } catch  (Throwable unexpected) {
    
                }
                finally {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                           += (Clock.time - startOfDataCollection);
                }
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                   CallerAccumulatorType.EXECUTION_TIME.index]
                              += (Clock.time - entryTime);
           }
       }
    
        /**
         * Throwing-path end hook for prepareStatement. With no statement parameter, nothing is
         * registered.
         */
        public static void prepareStatementPostInvoke(String className, Object connection, String sql, Throwable throwable)
        {
            try {
                if (diagnostic) {
                    trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                              new Object[]{className, "prepareStatement", connection, sql});
                }
                sendLogMessage(4,
                           "JDBC", null, className, "prepareStatement",
                           1, null, 0L);
            } catch  (Throwable unexpected) {
    
            }
        }
        
        /**
         * Throwing-path timing variant for prepareStatement.
         */
        public static void prepareStatementPostInvoke(String className, Object connection,String sql,
                      Throwable throwable,
                      int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
        {
            try
            {
                prepareStatementPostInvoke(className, connection, sql, throwable);
            }
            catch  (Throwable unexpected)
            {
                
            }
            finally
            {
                callerAccumulators[callerAccumulatorsIndex +
                                   CallerAccumulatorType.EXECUTION_TIME.index]
                              += (Clock.time - entryTime);
            }
        }
        
        /**
         * Throwing-path conditional variant for prepareStatement.
         */
        public static void prepareStatementPostInvoke(String className, Object connection, String sql,
                      Throwable throwable,
                      byte controls)
        {
            try {                  
                if (controls >= 0) {
                    return;
                }
                prepareStatementPostInvoke(className, connection, sql, throwable);                           
            } catch  (Throwable unexpected){
            
            }    
        }
    
        /**
         * Throwing-path conditional timing variant for prepareStatement. The outer finally adds
         * the elapsed time since entryTime on every path.
         */
        public static void prepareStatementPostInvoke(String className, Object connection, String sql, Throwable throwable,
                                         byte controls, int[] callerAccumulators,
                                         int callerAccumulatorsIndex, int entryTime)
        {
            try { 
                 if (controls >= 0) {
                     return;
                 }
                 int startOfDataCollection = Clock.time;
                 try {
                     callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                     prepareStatementPostInvoke(className, connection, sql, throwable);
                 } catch  (Throwable unexpected) {
    
                 }
                 finally {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                            += (Clock.time - startOfDataCollection);
                 }            
            }
            catch  (Throwable unexpected)
            {
                
            }
            finally
            {
                callerAccumulators[callerAccumulatorsIndex +
                                   CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
            }
        }

    
    
   /**
    * Begin hook for execute calls that carry no SQL, such as executing a prepared statement. The
    * payload is whatever putSQL registered for this statement at prepare time. It is null when the
    * statement was never prepared through these hooks or its registration was skipped.
    */
   public static void executePreInvoke(String className, Object statement)
   {
       try {
            // Looked up before the trace check. This needs only a synchronized map read, with no
            // connection or database access.
            SQLInfos bean = getSQL(statement);
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "preinvoke", new Object[]{className, "execute", statement});
            }
            sendLogMessage(4,
                       "JDBC", null, className,
                       "execute", 0, bean, 0L);
        } catch  (Throwable unexpected) {

        }
   }
   
   /**
    * Counting variant of the execute hook without SQL.
    */
   public static void executePreInvoke(String className, Object statement,
                int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        try {     
            callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
            executePreInvoke(className, statement);
        } catch  (Throwable unexpected) {

        }        
   }

   /**
    * Conditional variant. The returned byte pairs with the controls-taking executePostInvoke
    * overloads that have no sql parameter.
    */
   public static byte executePreInvoke(String className, Object statement,
                byte[] callerConditionals, int callerConditionalsIndex)
   {
       byte controls;
       try {
           controls = callerConditionals[callerConditionalsIndex
                       + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           executePreInvoke(className, statement);
       } catch  (Throwable t) {
           controls = 0;
       }    
       return controls;    
   }
   
   /**
    * Counting and conditional variant. The count is recorded before the gate.
    */
   public static byte executePreInvoke(String className, Object statement,
            byte[] callerConditionals, int callerConditionalsIndex,
            int[] callerAccumulators, int callerAccumulatorsIndex)
   {
       byte controls;
       try {
          callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
          controls = callerConditionals[callerConditionalsIndex
                + CallerConditionalType.LOGGING.index];
          if (controls >= 0) {
              return controls;
          }
          int startOfDataCollection = Clock.time;
          try {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
               executePreInvoke(className, statement);           
          }
          catch  (Throwable unexpected) {
          }
          finally {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                      += (Clock.time - startOfDataCollection);
          }

       } catch  (Throwable unexpected) {
           controls = 0;
       }

       return controls;
   }
   
   
  /**
   * Sampled variant. A non-negative answer from the protection handler is returned, so the
   * post-invoke hook skips as well.
   */
  public static byte executePreInvoke(String className, Object statement,
                 MetricsClassHandle metricsClassHandle, int method, int call,
                 byte[] callerConditionals, int callerConditionalsIndex,
                 int[] callerAccumulators, int callerAccumulatorsIndex)
  {
       byte controls;
       try {
          int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
          controls = callerConditionals[callerConditionalsIndex
                + CallerConditionalType.LOGGING.index];
          if (controls >= 0) {
              return controls;
          }
          int startOfDataCollection = Clock.time;
          try {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
               if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                   controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                   if (controls >= 0) {
                       return controls;
                   }
               }
               executePreInvoke(className, statement);
          }
          catch  (Throwable unexpected){
          }
          finally {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
          }
       }
       catch  (Throwable unexpected) {
           controls = 0;
       }
       return controls;
  }
   
   /**
    * End hook for execute without SQL. The trace carries only the class name, the operation and
    * the statement.
    */
   public static void executePostInvoke(String className, Object statement)
   {
       try {
           if (diagnostic) {
               trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                         new Object[]{className, "execute", statement});
           }
           sendLogMessage(4,
                      "JDBC", null, className, "execute",
                      1, null, 0L);
       } catch  (Throwable unexpected) {

       }
   }
   
  /**
   * Timing variant. It adds Clock.time minus entryTime to EXECUTION_TIME after the logging
   * attempt.
   */
  public static void executePostInvoke(String className, Object statement,
                int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
  {
      try
      {
          executePostInvoke(className, statement);
      }
      catch  (Throwable unexpected)
      {
          
      }
      finally
      {
          callerAccumulators[callerAccumulatorsIndex +
                              CallerAccumulatorType.EXECUTION_TIME.index]
                         += (Clock.time - entryTime);
      }
  }
  
 /**
  * End hook gated by controls. It skips when the pre-invoke hook returned zero or more.
  */
 public static void executePostInvoke(String className, Object statement,
              byte controls)
  {
      try {
          if (controls >= 0) {
              return;
          }
          executePostInvoke(className, statement);                  
      } catch  (Throwable unexpected){
   
      }
  }
      
  /**
   * End hook gated by controls, with timing. Execution time on every path, data collection only
   * when logging.
   */
  public static void executePostInvoke(String className, Object statement,
              byte controls, int[] callerAccumulators,
              int callerAccumulatorsIndex, int entryTime)
  {
      try { 
           if (controls >= 0) {
               return;
           }
           
           int startOfDataCollection = Clock.time;
           try {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
               executePostInvoke(className, statement);
           } catch  (Throwable unexpected) {

           }
           finally {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                      += (Clock.time - startOfDataCollection);
           }
      }
      catch  (Throwable unexpected)
      {
          
      }
      finally
      {
          callerAccumulators[callerAccumulatorsIndex +
                              CallerAccumulatorType.EXECUTION_TIME.index]
                         += (Clock.time - entryTime);
      }
  }

   /**
    * Throwing-path end hook. The throwable goes only to the DIAGNOSTIC trace.
    */
   public static void executePostInvoke(String className, Object statement,
                 Throwable throwable)
   {
       try {
           if (diagnostic) {
               trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                         new Object[]{className, "execute", statement});
           }
           sendLogMessage(4,
                      "JDBC", null, className, "execute",
                      1, null, 0L);
       } catch  (Throwable unexpected) {

       }
   }
   
   /**
    * Throwing-path timing variant.
    */
   public static void executePostInvoke(String className, Object statement,
                 Throwable throwable,
                 int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
   {
       try
       {
           executePostInvoke(className, statement, throwable);
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                               CallerAccumulatorType.EXECUTION_TIME.index]
                          += (Clock.time - entryTime);
       }
   }
   
   /**
    * Throwing-path conditional variant.
    */
   public static void executePostInvoke(String className, Object statement,
                 Throwable throwable,
                 byte controls)
   {
       try {                  
           if (controls >= 0) {
               return;
           }
           executePostInvoke(className, statement, throwable);                           
       } catch  (Throwable unexpected){
       
       }    
   }

   /**
    * Throwing-path conditional timing variant. Its structure matches the normal-completion twin at
    * the overload taking controls and accumulators.
    */
   public static void executePostInvoke(String className, Object statement, Throwable throwable,
                            byte controls, int[] callerAccumulators,
                            int callerAccumulatorsIndex, int entryTime)
   {
       try { 
            if (controls >= 0) {
                return;
            }
            int startOfDataCollection = Clock.time;
            try {
                callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                executePostInvoke(className, statement, throwable);
            } catch  (Throwable unexpected) {

            }
            finally {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                       += (Clock.time - startOfDataCollection);
            }            
       }
       catch  (Throwable unexpected)
       {
           
       }
       finally
       {
           callerAccumulators[callerAccumulatorsIndex +
                              CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
       }
   }

       

   /**
    * Begin hook for executeQuery without SQL. The payload is the SQLInfos registered at prepare
    * time, or null if there is none.
    */
   public static void executeQueryPreInvoke(String className, Object statement)
   {
       try {
            // A plain map read, so this hook never touches the connection. A garbage-collected or
            // never-registered statement yields null.
            SQLInfos bean = getSQL(statement);
            if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "preinvoke", new Object[]{className, "executeQuery", statement});
            }
            sendLogMessage(4,
                       "JDBC", null, className,
                       "executeQuery", 0, bean, 0L);
        } catch  (Throwable unexpected) {

        }
   }
   
   /**
    * Counting variant. It always logs after counting.
    */
   public static void executeQueryPreInvoke(String className, Object statement,
                int[] callerAccumulators, int callerAccumulatorsIndex)
   {
        try {     
            callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
            executeQueryPreInvoke(className, statement);
        } catch  (Throwable unexpected) {

        }        
   }

   /**
    * Conditional variant. The caller hands the result to executeQueryPostInvoke as controls.
    */
   public static byte executeQueryPreInvoke(String className, Object statement,
                byte[] callerConditionals, int callerConditionalsIndex)
   {
       byte controls;
       try {
           controls = callerConditionals[callerConditionalsIndex
                       + CallerConditionalType.LOGGING.index];
           if (controls >= 0) {
               return controls;
           }
           executeQueryPreInvoke(className, statement);
       } catch  (Throwable t) {
           controls = 0;
       }    
       return controls;    
   }
   
   /**
    * Counting and conditional variant. Only the gated path is timed as data collection.
    */
   public static byte executeQueryPreInvoke(String className, Object statement,
            byte[] callerConditionals, int callerConditionalsIndex,
            int[] callerAccumulators, int callerAccumulatorsIndex)
   {
       byte controls;
       try {
          callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
          controls = callerConditionals[callerConditionalsIndex
                + CallerConditionalType.LOGGING.index];
          if (controls >= 0) {
              return controls;
          }
          int startOfDataCollection = Clock.time;
          try {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
               executeQueryPreInvoke(className, statement);           
          }
          catch  (Throwable unexpected) {
          }
          finally {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                      += (Clock.time - startOfDataCollection);
          }

       } catch  (Throwable unexpected) {
           controls = 0;
       }

       return controls;
   }
   
   
  /**
   * Sampled variant. The handler is asked on counts that are multiples of sampleRate; with
   * sampleRate 4 that means counts 4, 8 and 12.
   */
  public static byte executeQueryPreInvoke(String className, Object statement,
                 MetricsClassHandle metricsClassHandle, int method, int call,
                 byte[] callerConditionals, int callerConditionalsIndex,
                 int[] callerAccumulators, int callerAccumulatorsIndex)
  {
       byte controls;
       try {
          int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
          controls = callerConditionals[callerConditionalsIndex
                + CallerConditionalType.LOGGING.index];
          if (controls >= 0) {
              return controls;
          }
          int startOfDataCollection = Clock.time;
          try {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
               if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                   controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                   if (controls >= 0) {
                       return controls;
                   }
               }
               executeQueryPreInvoke(className, statement);
          }
          catch  (Throwable unexpected){
          }
          finally {
               callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
          }
       }
       catch  (Throwable unexpected) {
           controls = 0;
       }
       return controls;
  }
   
   /**
    * End hook for executeQuery without SQL. It sends null SQL info.
    */
   public static void executeQueryPostInvoke(String className, Object statement)
   {
       try {
           if (diagnostic) {
               trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                         new Object[]{className, "executeQuery", statement});
           }
           sendLogMessage(4,
                      "JDBC", null, className, "executeQuery",
                      1, null, 0L);
       } catch  (Throwable unexpected) {

       }
   }
   
      /**
       * Timing variant. It charges the elapsed time since entryTime in finally.
       */
      public static void executeQueryPostInvoke(String className, Object statement,
                    int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
      {
          try
          {
              executeQueryPostInvoke(className, statement);
          }
          catch  (Throwable unexpected)
          {
              
          }
          finally
          {
              callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index]
                             += (Clock.time - entryTime);
          }
      }
     /**
      * End hook gated by controls.
      */
     public static void executeQueryPostInvoke(String className, Object statement,
                  byte controls)
      {
          try {
              if (controls >= 0) {
                  return;
              }
              executeQueryPostInvoke(className, statement);                  
          } catch  (Throwable unexpected){
       
          }
      }
          
      /**
       * End hook gated by controls, with timing. An early return still charges execution time
       * through the outer finally.
       */
      public static void executeQueryPostInvoke(String className, Object statement,
                  byte controls, int[] callerAccumulators,
                  int callerAccumulatorsIndex, int entryTime)
      {
          try { 
               if (controls >= 0) {
                   return;
               }
               
               int startOfDataCollection = Clock.time;
               try {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                   executeQueryPostInvoke(className, statement);
               } catch  (Throwable unexpected) {

               }
               finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
               }
          }
          catch  (Throwable unexpected)
          {
              
          }
          finally
          {
              callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index]
                             += (Clock.time - entryTime);
          }
      }

       /**
        * Throwing-path end hook. The message is the same as on normal completion.
        */
       public static void executeQueryPostInvoke(String className, Object statement,
                     Throwable throwable)
       {
           try {
               if (diagnostic) {
                   trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                             new Object[]{className, "executeQuery", statement});
               }
               sendLogMessage(4,
                          "JDBC", null, className, "executeQuery",
                          1, null, 0L);
           } catch  (Throwable unexpected) {
    
           }
       }
       
       /**
        * Throwing-path timing variant.
        */
       public static void executeQueryPostInvoke(String className, Object statement,
                     Throwable throwable,
                     int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
       {
           try
           {
               executeQueryPostInvoke(className, statement, throwable);
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                   CallerAccumulatorType.EXECUTION_TIME.index]
                              += (Clock.time - entryTime);
           }
       }
       
       /**
        * Throwing-path conditional variant.
        */
       public static void executeQueryPostInvoke(String className, Object statement,
                     Throwable throwable,
                     byte controls)
       {
           try {                  
               if (controls >= 0) {
                   return;
               }
               executeQueryPostInvoke(className, statement, throwable);                           
           } catch  (Throwable unexpected){
           
           }    
       }
   
       /**
        * Throwing-path conditional timing variant.
        */
       public static void executeQueryPostInvoke(String className, Object statement, Throwable throwable,
                                byte controls, int[] callerAccumulators,
                                int callerAccumulatorsIndex, int entryTime)
       {
           try { 
                if (controls >= 0) {
                    return;
                }
                int startOfDataCollection = Clock.time;
                try {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                    executeQueryPostInvoke(className, statement, throwable);
                } catch  (Throwable unexpected) {
    
                }
                finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
                }            
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
           }
       }

       

       /**
        * Begin hook for executeUpdate without SQL. It reads the prepare-time SQLInfos from the map
        * and sends it, or null, as the payload.
        */
       public static void executeUpdatePreInvoke(String className, Object statement)
       {
           try {
                // Read before tracing. The lookup locks the map briefly and does no database
                // access.
                SQLInfos bean = getSQL(statement);
                if (diagnostic) {
                    trace.log(TraceLevel.DIAGNOSTIC, "preinvoke", new Object[]{className, "executeUpdate", statement});
                }
                sendLogMessage(4,
                           "JDBC", null, className,
                           "executeUpdate", 0, bean, 0L);
            } catch  (Throwable unexpected) {
    
            }
       }
       
       /**
        * Counting variant.
        */
       public static void executeUpdatePreInvoke(String className, Object statement,
                    int[] callerAccumulators, int callerAccumulatorsIndex)
       {
            try {     
                callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
                executeUpdatePreInvoke(className, statement);
            } catch  (Throwable unexpected) {
    
            }        
       }
    
       /**
        * Conditional variant. The result must be passed to executeUpdatePostInvoke.
        */
       public static byte executeUpdatePreInvoke(String className, Object statement,
                    byte[] callerConditionals, int callerConditionalsIndex)
       {
           byte controls;
           try {
               controls = callerConditionals[callerConditionalsIndex
                           + CallerConditionalType.LOGGING.index];
               if (controls >= 0) {
                   return controls;
               }
               executeUpdatePreInvoke(className, statement);
           } catch  (Throwable t) {
               controls = 0;
           }    
           return controls;    
       }
       
       /**
        * Counting and conditional variant.
        */
       public static byte executeUpdatePreInvoke(String className, Object statement,
                byte[] callerConditionals, int callerConditionalsIndex,
                int[] callerAccumulators, int callerAccumulatorsIndex)
       {
           byte controls;
           try {
              callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
              controls = callerConditionals[callerConditionalsIndex
                    + CallerConditionalType.LOGGING.index];
              if (controls >= 0) {
                  return controls;
              }
              int startOfDataCollection = Clock.time;
              try {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                   executeUpdatePreInvoke(className, statement);           
              }
              catch  (Throwable unexpected) {
              }
              finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
              }
    
           } catch  (Throwable unexpected) {
               controls = 0;
           }
    
           return controls;
       }
       
       
      /**
       * Sampled variant, consulting the protection handler every sampleRate-th call.
       */
      public static byte executeUpdatePreInvoke(String className, Object statement,
                     MetricsClassHandle metricsClassHandle, int method, int call,
                     byte[] callerConditionals, int callerConditionalsIndex,
                     int[] callerAccumulators, int callerAccumulatorsIndex)
      {
           byte controls;
           try {
              int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
              controls = callerConditionals[callerConditionalsIndex
                    + CallerConditionalType.LOGGING.index];
              if (controls >= 0) {
                  return controls;
              }
              int startOfDataCollection = Clock.time;
              try {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                   // Example: with sampleRate 3, counts 3, 6 and 9 trigger the check, while 4 and
                   // 5 do not.
                   if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                       controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                       if (controls >= 0) {
                           return controls;
                       }
                   }
                   executeUpdatePreInvoke(className, statement);
              }
              catch  (Throwable unexpected){
              }
              finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
              }
           }
           catch  (Throwable unexpected) {
               controls = 0;
           }
           return controls;
      }
    
       
    
       /**
        * End hook for executeUpdate without SQL.
        */
       public static void executeUpdatePostInvoke(String className, Object statement)
       {
           try {
               if (diagnostic) {
                   trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                             new Object[]{className, "executeUpdate", statement});
               }
               sendLogMessage(4,
                          "JDBC", null, className, "executeUpdate",
                          1, null, 0L);
           } catch  (Throwable unexpected) {
    
           }
       }
       
      /**
       * Timing variant. Execution time is charged in finally.
       */
      public static void executeUpdatePostInvoke(String className, Object statement,
                    int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
      {
          try
          {
              executeUpdatePostInvoke(className, statement);
          }
          catch  (Throwable unexpected)
          {
              
          }
          finally
          {
              callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index]
                             += (Clock.time - entryTime);
          }
      }
   
     /**
      * End hook gated by controls.
      */
     public static void executeUpdatePostInvoke(String className, Object statement,
                  byte controls)
      {
          try {
              if (controls >= 0) {
                  return;
              }
              executeUpdatePostInvoke(className, statement);                  
          } catch  (Throwable unexpected){
       
          }
      }
          
      /**
       * End hook gated by controls, with timing. Data-collection counters move only when logging
       * runs.
       */
      public static void executeUpdatePostInvoke(String className, Object statement,
                  byte controls, int[] callerAccumulators,
                  int callerAccumulatorsIndex, int entryTime)
      {
          try { 
               if (controls >= 0) {
                   return;
               }
               
               int startOfDataCollection = Clock.time;
               try {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                   executeUpdatePostInvoke(className, statement);
               } catch  (Throwable unexpected) {

               }
               finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
               }
          }
          catch  (Throwable unexpected)
          {
              
          }
          finally
          {
              callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index]
                             += (Clock.time - entryTime);
          }
      }

       /**
        * Throwing-path end hook. The throwable is traced only.
        */
       public static void executeUpdatePostInvoke(String className, Object statement,
                     Throwable throwable)
       {
           try {
               if (diagnostic) {
                   trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                             new Object[]{className, "executeUpdate", statement});
               }
               sendLogMessage(4,
                          "JDBC", null, className, "executeUpdate",
                          1, null, 0L);
           } catch  (Throwable unexpected) {
    
           }
       }
       
       /**
        * Throwing-path timing variant.
        */
       public static void executeUpdatePostInvoke(String className, Object statement,
                     Throwable throwable,
                     int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
       {
           try
           {
               executeUpdatePostInvoke(className, statement, throwable);
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                   CallerAccumulatorType.EXECUTION_TIME.index]
                              += (Clock.time - entryTime);
           }
       }
       
       /**
        * Throwing-path conditional variant.
        */
       public static void executeUpdatePostInvoke(String className, Object statement,
                     Throwable throwable,
                     byte controls)
       {
           try {                  
               if (controls >= 0) {
                   return;
               }
               executeUpdatePostInvoke(className, statement, throwable);                           
           } catch  (Throwable unexpected){
           
           }    
       }
   
       /**
        * Throwing-path conditional timing variant.
        */
       public static void executeUpdatePostInvoke(String className, Object statement, Throwable throwable,
                                byte controls, int[] callerAccumulators,
                                int callerAccumulatorsIndex, int entryTime)
       {
           try { 
                if (controls >= 0) {
                    return;
                }
                int startOfDataCollection = Clock.time;
                try {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                    executeUpdatePostInvoke(className, statement, throwable);
                } catch  (Throwable unexpected) {
    
                }
                finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
                }            
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
           }
       }
        
       /**
        * Begin hook for getConnection. No statement or SQL is involved, so the message carries a
        * null payload and the trace only the class name.
        */
       public static void getConnectionPreInvoke(String className)
       {
           try {
                if (diagnostic) {
                    trace.log(TraceLevel.DIAGNOSTIC, "preinvoke", new Object[]{className, "getConnection"});
                }
                sendLogMessage(4,
                           "JDBC", null, className,
                           "getConnection", 0, null, 0L);
            } catch  (Throwable unexpected) {
    
            }
       }
       
       /**
        * Counting variant for getConnection.
        */
       public static void getConnectionPreInvoke(String className,
                    int[] callerAccumulators, int callerAccumulatorsIndex)
       {
            try {     
                callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
                getConnectionPreInvoke(className);
            } catch  (Throwable unexpected) {
    
            }        
       }
    
       /**
        * Conditional variant for getConnection. It returns the LOGGING byte for the post-invoke
        * hook.
        */
       public static byte getConnectionPreInvoke(String className,
                    byte[] callerConditionals, int callerConditionalsIndex)
       {
           byte controls;
           try {
               controls = callerConditionals[callerConditionalsIndex
                           + CallerConditionalType.LOGGING.index];
               if (controls >= 0) {
                   return controls;
               }
               getConnectionPreInvoke(className);
           } catch  (Throwable t) {
               controls = 0;
           }    
           return controls;    
       }
       
       /**
        * Counting and conditional variant for getConnection. Counting happens before the gate.
        */
       public static byte getConnectionPreInvoke(String className,
                byte[] callerConditionals, int callerConditionalsIndex,
                int[] callerAccumulators, int callerAccumulatorsIndex)
       {
           byte controls;
           try {
              callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index]++;
              controls = callerConditionals[callerConditionalsIndex
                    + CallerConditionalType.LOGGING.index];
              if (controls >= 0) {
                  return controls;
              }
              int startOfDataCollection = Clock.time;
              try {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                   getConnectionPreInvoke(className);           
              }
              catch  (Throwable unexpected) {
              }
              finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
              }
    
           } catch  (Throwable unexpected) {
               controls = 0;
           }
    
           return controls;
       }
       
       
      /**
       * Sampled variant for getConnection. The handler is consulted when the count is a multiple
       * of sampleRate.
       */
      public static byte getConnectionPreInvoke(String className,
                     MetricsClassHandle metricsClassHandle, int method, int call,
                     byte[] callerConditionals, int callerConditionalsIndex,
                     int[] callerAccumulators, int callerAccumulatorsIndex)
      {
           byte controls;
           try {
              int count = ++callerAccumulators[callerAccumulatorsIndex + CallerAccumulatorType.INVOCATION_COUNT.index];
              controls = callerConditionals[callerConditionalsIndex
                    + CallerConditionalType.LOGGING.index];
              if (controls >= 0) {
                  return controls;
              }
              int startOfDataCollection = Clock.time;
              try {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                   if ((count % OverInstrumentationProtectionHandler.sampleRate) == 0) {
                       controls = OverInstrumentationProtectionHandler.check(metricsClassHandle, method, call);
                       if (controls >= 0) {
                           return controls;
                       }
                   }
                   getConnectionPreInvoke(className);
              }
              catch  (Throwable unexpected){
              }
              finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index] += (Clock.time - startOfDataCollection);
              }
           }
           catch  (Throwable unexpected) {
               controls = 0;
           }
           return controls;
      }
       
       /**
        * End hook for getConnection. The returned connection is not passed in, so nothing is
        * recorded about it.
        */
       public static void getConnectionPostInvoke(String className)
       {
           try {
               if (diagnostic) {
                   trace.log(TraceLevel.DIAGNOSTIC, "postinvoke",
                             new Object[]{className, "getConnection"});
               }
               sendLogMessage(4,
                          "JDBC", null, className, "getConnection",
                          1, null, 0L);
           } catch  (Throwable unexpected) {
    
           }
       }
       
      /**
       * Timing variant. It adds Clock.time minus entryTime to the caller's EXECUTION_TIME slot.
       */
      public static void getConnectionPostInvoke(String className,
                    int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
      {
          try
          {
              getConnectionPostInvoke(className);
          }
          catch  (Throwable unexpected)
          {
              
          }
          finally
          {
              callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index]
                             += (Clock.time - entryTime);
          }
      }
   
     /**
      * End hook gated by controls for getConnection.
      */
     public static void getConnectionPostInvoke(String className,
                  byte controls)
      {
          try {
              if (controls >= 0) {
                  return;
              }
              getConnectionPostInvoke(className);                  
          } catch  (Throwable unexpected){
       
          }
      }
          
      /**
       * End hook gated by controls, with timing. Execution time is charged on every path.
       */
      public static void getConnectionPostInvoke(String className,
                  byte controls, int[] callerAccumulators,
                  int callerAccumulatorsIndex, int entryTime)
      {
          try { 
               if (controls >= 0) {
                   return;
               }
               
               int startOfDataCollection = Clock.time;
               try {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                   getConnectionPostInvoke(className);
               } catch  (Throwable unexpected) {

               }
               finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
               }
          }
          catch  (Throwable unexpected)
          {
              
          }
          finally
          {
              callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index]
                             += (Clock.time - entryTime);
          }
      }

       /**
        * Throwing-path end hook for getConnection. The throwable goes to the trace only.
        */
       public static void getConnectionPostInvoke(String className,
                     Throwable throwable)
       {
           try {
               if (diagnostic) {
                   trace.log(TraceLevel.DIAGNOSTIC, "postinvoke", throwable,
                             new Object[]{className, "getConnection"});
               }
               sendLogMessage(4,
                          "JDBC", null, className, "getConnection",
                          1, null, 0L);
           } catch  (Throwable unexpected) {
    
           }
       }
       
       /**
        * Throwing-path timing variant.
        */
       public static void getConnectionPostInvoke(String className,
                     Throwable throwable,
                     int[] callerAccumulators, int callerAccumulatorsIndex, int entryTime)
       {
           try
           {
               getConnectionPostInvoke(className, throwable);
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                   CallerAccumulatorType.EXECUTION_TIME.index]
                              += (Clock.time - entryTime);
           }
       }
       
       /**
        * Throwing-path conditional variant.
        */
       public static void getConnectionPostInvoke(String className,
                     Throwable throwable,
                     byte controls)
       {
           try {                  
               if (controls >= 0) {
                   return;
               }
               getConnectionPostInvoke(className, throwable);                           
           } catch  (Throwable unexpected){
           
           }    
       }
   
       /**
        * Throwing-path conditional timing variant. The inner finally times this hook's own
        * logging; the outer one times the call from entryTime.
        */
       public static void getConnectionPostInvoke(String className, Throwable throwable,
                                byte controls, int[] callerAccumulators,
                                int callerAccumulatorsIndex, int entryTime)
       {
           try { 
                if (controls >= 0) {
                    return;
                }
                int startOfDataCollection = Clock.time;
                try {
                    callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_COUNT.index]++;
                    getConnectionPostInvoke(className, throwable);
                } catch  (Throwable unexpected) {
    
                }
                finally {
                   callerAccumulators[CalleeAccumulatorType.DATA_COLLECTION_TIME.index]
                          += (Clock.time - startOfDataCollection);
                }            
           }
           catch  (Throwable unexpected)
           {
               
           }
           finally
           {
               callerAccumulators[callerAccumulatorsIndex +
                                  CallerAccumulatorType.EXECUTION_TIME.index] += (Clock.time - entryTime);
           }
       }



   
   
    
    /**
     * Gets the SQL info registered for the given statement, or null if none.
     */
    private static SQLInfos getSQL(Object statement) {
        // Synchronized on the map itself because WeakHashMap is not thread-safe and the hooks run
        // on many threads; putSQL locks the same object. The result is null for a statement that
        // was never registered or whose key has been garbage collected.
        synchronized (SQLLogger.sql) {
            return (SQLInfos) SQLLogger.sql.get(statement);
        }
    }
    
    /**
     * Creates the SQL info for the given SQL text and the database of the given connection.
     */
    private static SQLInfos getSQL(String sql, Object connection) {
        // Called only when a prepare hook captures SQL. getDatabase may return null if the thread
        // is already inside a lookup.
        SQLDatabase database = getDatabase(connection);
        // A null text is replaced by a single space, so SQLInfos is always built with a non-null
        // string. The new info is not put into the map.
        SQLInfos bean = new SQLInfos(sql == null ? " " : sql, database);
        return bean;
    }
    
    /**
     * Gets the SQL info for the given statement. If none is registered, or the registered SQL differs
     * from the given one, a new info is built from the given SQL and the statement's connection.
     */
    private static SQLInfos getSQL(Object statement, String sql) {
        // look for already assigned sql
        SQLInfos bean = getSQL(statement);
        // Rebuilds when nothing is registered or the registered text differs. A null sql never
        // equals the registered text, so it also forces a rebuild, with a single space as the
        // text. The rebuilt info is returned but not stored, so the map keeps the text from
        // prepare time.
        if (bean == null || (!bean.getSql().equals(sql))) {       
            // Only a java.sql.Statement can supply its connection. Any other object keeps whatever
            // was found, which may be null or the info with different text.
            if (statement instanceof Statement) {
                Connection connection;
                try {
                    // Statement.getConnection may throw SQLException. The catch below then leaves
                    // bean at its earlier value, null or the mismatched info.
                    connection = ((Statement) statement).getConnection();
                    SQLDatabase database = getDatabase(connection);
                    bean = new SQLInfos(sql == null ? " " : sql, database);                    
                } catch (SQLException unexpected) {
                }
            }
        }
        // Returned as is, so callers send null SQL info when nothing could be found or built.
        return bean;
    }

    /**
     * Creates a SQLInfos for the given statement and puts it into the SQL map
     */
    private static SQLInfos putSQL(Object connection, Object statement, String sql) {
        // The database is resolved once at prepare time and kept with the text, so the execute
        // hooks without sql need no connection access.
        SQLDatabase database = getDatabase(connection);
        SQLInfos bean = new SQLInfos(sql == null ? " " : sql, database);
        // Same lock as the reader. Because the key is weak, the map does not keep a statement
        // alive, and the entry can vanish once nothing else refers to the statement.
        synchronized (SQLLogger.sql) {
            SQLLogger.sql.put(statement, bean);
        }
        // Both prepare post-invoke hooks ignore this return value.
        return bean;

    }
    
    /**
     * Gets the database info for the given connection. A re-entrant call on the same thread
     * returns null instead of looping.
     */
    public static SQLDatabase getDatabase(Object connection) {
        // prevent infinite loop
        Boolean b = (Boolean) infiniteLoopProtection.get();
        // TRUE means this thread is already inside DatabaseInfos.getDatabase, for example when
        // that lookup calls an instrumented JDBC method whose hook asks for the database again.
        // The nested call gives up with null instead of recursing.
        if (b.booleanValue()) {
            // The DEBUG entry carries a fresh Throwable only to record the current stack.
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
                trace.log(TraceLevel.DEBUG, "Database information: we are in an infinite loop...ignoring", new Throwable("Verify the current stack trace"));
            }
            // free hook
            infiniteLoopProtection.set(Boolean.FALSE);
            // Callers then build SQLInfos with a null database. The flag was cleared just above,
            // and the outer call's finally clears it again when that call returns.
            return null;
        }
        try {
            // set loop hook
            infiniteLoopProtection.set(Boolean.TRUE);
            // The flag is set before this call, so any nested call on the same thread sees TRUE.
            return DatabaseInfos.getDatabase(connection, true);
        } finally {
            // Cleared in finally so that an exception from the lookup cannot leave the thread
            // permanently blocked from database lookups.
            infiniteLoopProtection.set(Boolean.FALSE);
        }
    }
    
    /**
     * System configuration has changed
     */
    private static void configurationChanged() {
        try {
            // Called from the static block and from the configuration listener; each call
            // overwrites both flags.
            SystemConfiguration configuration = SystemConfiguration.getInstance();
            // Both keys default to false, so SQL text is attached to prepare begin messages only
            // when a key is set to true.
            prepareCallCaptureSQL = configuration.getBoolean("indepth.j2ee.sql.prepareCall.captureSQL", false);
            prepareStatementCaptureSQL = configuration.getBoolean(
                "indepth.j2ee.sql.prepareStatement.captureSQL", false);
        } catch (Throwable unexpected){
            // Errors are logged, and any flag not yet reassigned keeps its previous value.
            trace.log(TraceLevel.ERROR, "unexpected", unexpected);
        }        
    }

    /**
     * Configuration has changed
     */
    public static void configurationChanged(Configuration configuration) throws Exception {
    }

}
