package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Over-instrumentation protection. Instrumented call sites (the generated metrics classes and the
 * loggers such as SQLLogger) call check(...) on every sampleRate-th invocation. When the time spent
 * collecting data for a method grows past maxOverhead percent of the measured execution time, the
 * logging conditional is switched off under the OIP client tag, and the new raw conditional (not
 * negative) is returned, so the call site stops logging at once. Otherwise a negative value is
 * returned and logging goes on.
 */
public class OverInstrumentationProtectionHandler {
    /**
     * number of invocations between two checks of a call site
     */
    public static int sampleRate = Integer.getInteger("indepth.j2ee.runtime.oip.sampleRate", 100).intValue();

    /**
     * largest data collection time allowed, in percent of the execution time
     */
    public static int maxOverhead = Integer.getInteger("indepth.j2ee.runtime.oip.maxOverhead", 10).intValue();

    private static final Trace trace = Trace.getInstance(OverInstrumentationProtectionHandler.class);

    /**
     * Callee form: it tests and switches the logging of the whole method. -1 means logging goes
     * on.
     */
    public static byte check(MetricsClassHandle metricsClassHandle, int method) {
        long executionTime = metricsClassHandle.getAccumulator(method, CalleeAccumulatorType.EXECUTION_TIME);

        if (!isOverInstrumented(metricsClassHandle, method, executionTime)) {
            return -1;
        }
        // Logging is switched off before the raw conditional is read, so the returned value
        // already shows the change.
        metricsClassHandle.setConditionalEnabled(method, CalleeConditionalType.LOGGING, false, ClientType.OIP);
        // -1 stands for no call site in the report.
        report(metricsClassHandle, method, -1);
        return metricsClassHandle.getRawConditional(method, CalleeConditionalType.LOGGING);
    }

    /**
     * Caller form: the test uses the method's times, but only the logging of this one call is
     * switched off.
     */
    public static byte check(MetricsClassHandle metricsClassHandle, int method, int call) {
        long executionTime = metricsClassHandle.getAccumulator(method, CalleeAccumulatorType.EXECUTION_TIME);

        if (!isOverInstrumented(metricsClassHandle, method, executionTime)) {
            return -1;
        }
        metricsClassHandle.setConditionalEnabled(method, call, CallerConditionalType.LOGGING, false, ClientType.OIP);
        report(metricsClassHandle, method, call);
        return metricsClassHandle.getRawConditional(method, call, CallerConditionalType.LOGGING);
    }

    private static boolean isOverInstrumented(MetricsClassHandle metricsClassHandle, int method, long executionTime) {
        long dataCollectionTime = metricsClassHandle.getAccumulator(method, CalleeAccumulatorType.DATA_COLLECTION_TIME);
        // The test compares without dividing. With maxOverhead 10, 11 units of collection over 100
        // of execution give 1100 > 1000, which is over; exactly 10 units is not. With no execution
        // time yet, any collection time counts as over.
        return dataCollectionTime * 100 > executionTime * maxOverhead;
    }

    private static void report(MetricsClassHandle metricsClassHandle, int method, int call) {
        if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
            trace.log(TraceLevel.INFO, "logging disabled by over-instrumentation protection",
                    new Object[]{metricsClassHandle.getClassName(), new Integer(method), new Integer(call)});
        }
    }
}
