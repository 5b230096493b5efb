/*
 * An instrumentation engine that only forwards its context to NGInstrumentationEngine, plus a
 * class-wide Trace handle looked up through loadClass with the Class cached in engineClass, and
 * debug and diagnostic flags a listener keeps in step with that trace.
 */
package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;

public class NGFixedInstrumentationEngine
    extends NGInstrumentationEngine
{

    public NGFixedInstrumentationEngine(InstrumenterContext instrumenterContext) {
        super(instrumenterContext);
    }

    /**
     * engineClass has no initializer, so it is still null here; the lookup runs and stores its
     * result for later reuse.
     */
    private static final Trace trace =
        Trace.getInstance
        ((NGFixedInstrumentationEngine.engineClass != null) ? NGFixedInstrumentationEngine.engineClass :
            (NGFixedInstrumentationEngine.engineClass = loadClass
                    ("com.sydalia.javaperf.instrument.NGFixedInstrumentationEngine")));

    /**
     * A missing class surfaces as NoClassDefFoundError chained to the original cause.
     */
    static Class loadClass(java.lang.String className) {
try {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
}catch (Throwable undeclared$0){
throw sneakyThrow(undeclared$0);
}
    }
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Read once at class init; the listener below refreshes both whenever the trace levels change.
     */
    private static boolean debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
    private static boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

    static {
        trace.addTraceListener(new TraceListener()
        {
            public void traceChanged(Trace trace) {
                debug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
                diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
            }
        });
    }
    static Class engineClass;
}
