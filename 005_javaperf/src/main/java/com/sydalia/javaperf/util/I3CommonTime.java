/*
 * Serves time values through one static, swappable implementation: each static getter forwards to
 * the current instance, which starts as a SystemTime. The static initializer registers a listener,
 * and when class loaders become available it loads an extension class by reflection, calls its
 * getInstance method and installs the result with setInstance. If any step of that load fails, the
 * stack trace is printed and the instance already in place stays in use.
 */
package com.sydalia.javaperf.util;

import com.sydalia.javaperf.integration.runtime.IntegrationClassLoaderListener;
import com.sydalia.javaperf.integration.runtime.J2EEClassLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

public abstract class I3CommonTime {

    private static final Trace trace = Trace.getInstance(I3CommonTime.class);

    /**
     * Holds the current implementation; setInstance replaces it, so calls made before the
     * extension loads get the SystemTime values.
     */
    private static I3CommonTime time = new SystemTime();

    protected abstract long getTime0(long gmtTime);

    protected abstract long getTime0();

    protected abstract int getOffsetSeconds0();

    protected abstract long getOffsetMilliseconds0();

    static
    {
        J2EEClassLoader.addIntegrationClassLoaderListener(new IntegrationClassLoaderListener() {
            @Override
            public void classLoadersAvailable() {
                loadI3CommonTimeImpl();
            }
        });
    }

    private static void loadI3CommonTimeImpl() {
        try {
            J2EEClassLoader classLoader = J2EEClassLoader.getInstance();
            Class i3CommonTimeImplClass = classLoader.loadClass("com.sydalia.javaperf.util.ext.I3CommonTimeImpl");
            Method getInstance = i3CommonTimeImplClass.getDeclaredMethod("getInstance");
            // A failed lookup, invocation or cast throws into the catch below, so setInstance is
            // skipped and time is left unchanged.
            I3CommonTime i3CommonTimeImpl = (I3CommonTime) getInstance.invoke(i3CommonTimeImplClass);
            setInstance(i3CommonTimeImpl);
        } catch (Throwable unexpected) {
            unexpected.printStackTrace();
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                // time.getTime0() still reads the instance that was kept, so the message shows the
                // fallback time.
                trace.log(TraceLevel.DEBUG, "Loading I3Time failed. Still using system time: " + time.getTime0(),
                        unexpected);
            }
        }
    }

    public static void setInstance(I3CommonTime instance) {
        time = instance;
    }

    public static long getTime(long gmtTime) {
        return time.getTime0(gmtTime);
    }

    public static long getTime() {
        return time.getTime0();
    }

    public static int getOffsetSeconds() {
        return time.getOffsetSeconds0();
    }

    public static long getOffsetMilliseconds() {
        return time.getOffsetMilliseconds0();
    }
}
