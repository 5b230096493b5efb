/*
 * Keeps one process-wide ordered list of shutdown listeners and runs them in list order when
 * notifyShutdown is called, either directly or from a ShutdownHook thread's run. Listeners can be
 * put at the front or the back, so callers decide which one shuts down first. The single instance
 * is created eagerly, and its list is reached only through getInstance, the two add methods and
 * notifyShutdown.
 */
package com.sydalia.javaperf.lib.shutdown;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;

public class ShutdownManager
{
    private static final ShutdownManager instance = new ShutdownManager();
    private ArrayList                    listeners = null;
    /**
     * The Class object is looked up by name on first use and cached in shutdownManagerClass; that
     * field has no initializer, so the value set here survives the rest of static initialization.
     */
    private static Trace                 trace = Trace.getInstance(ShutdownManager.shutdownManagerClass == null ? (ShutdownManager.shutdownManagerClass = classForName("com.sydalia.javaperf.lib.shutdown.ShutdownManager")) : ShutdownManager.shutdownManagerClass);

    private ShutdownManager()
    {
        listeners = new ArrayList();
    }

    public static ShutdownManager getInstance()
    {
        return instance;
    }

    public void addFirstShutdownListener(ShutdownListener listener)
    {
        trace.log(TraceLevel.INFO, new StringBuffer().append("adding listerner ").append(listener.getClass().getName()).append(" at first to the ShutdownManager").toString());
        // Inserting at index 0 means the most recently added first-listener runs before all
        // others.
        listeners.add(0, listener);
    }

    public void addLastShutdownListener(ShutdownListener listener)
    {
        trace.log(TraceLevel.INFO, new StringBuffer().append("adding listerner ").append(listener.getClass().getName()).append(" at last to the ShutdownManager").toString());
        listeners.add(listener);
    }

    public static void notifyShutdown()
    {
        ShutdownListener listener = null;
        trace.log(TraceLevel.SYSTEM, "About to shutdown ...");

        for(Iterator iter = instance.listeners.iterator(); iter.hasNext(); )
        {
            listener = (ShutdownListener)iter.next();
            trace.log(TraceLevel.SYSTEM, new StringBuffer().append("about to invoke shutdown of ").append(listener.getClass().getName()).toString());
            // A listener that throws ends the loop, so listeners after it in the list are not run.
            listener.performShutdown();
        }

        trace.log(TraceLevel.SYSTEM, "Shutdown completed");
    }
    static Class shutdownManagerClass;

    public static class ShutdownHook extends Thread
    {
        public void run()
        {
            ShutdownManager.notifyShutdown();
        }
    }
    static Class classForName(String className) {
        try {
            try { 
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) { 
                // A missing class becomes a NoClassDefFoundError carrying the original cause, and
                // rethrow passes it on unchecked.
                throw new NoClassDefFoundError().initCause(cnfe); 
            } 
        } catch (Throwable t) {
            throw rethrow(t);
        }
    } 
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    } 
}
