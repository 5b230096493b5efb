/*
 * Connects to a producer object that is reached only through reflection, because its classes come
 * from the integration class loader. The static initializer registers a listener, and when the
 * loaders become available it resolves the producer and caches its method handles in static
 * fields. Each public method invokes a cached handle and catches any Throwable, returning a
 * fallback value. Before loading finishes the handles are null, so calls fail with a caught
 * exception and also return the fallback.
 */
package com.sydalia.javaperf.util;

import com.sydalia.javaperf.integration.runtime.IntegrationClassLoaderListener;
import com.sydalia.javaperf.integration.runtime.J2EEClassLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

public class SslUtil {
    /**
     * Caches the first non-null real name so later calls skip the reflective lookup.
     */
    private static String instanceName = null;
    private static Class producerClass;
    private static Object producerObj;
    private static Method getUseSmartlinkMethod;
    private static Method addRowForNextSendMethod;
    private static Method getInstanceIdMethod;
    private static Method getInstanceRealNameMethod;
    public static final Trace trace = Trace.getInstance(SslUtil.class);

    /**
     * Loads the Smartlink SSL API-s once the integration class loaders are available.
     */
    static {
        J2EEClassLoader.addIntegrationClassLoaderListener(new IntegrationClassLoaderListener() {
            public void classLoadersAvailable() {
                loadI3smartlinkSslUtil();
            }
        });
    }

    private static void loadI3smartlinkSslUtil() {
        try {
            J2EEClassLoader j2eeClassLoader = J2EEClassLoader.getInstance();
            Class factoryThinClass;

            factoryThinClass = j2eeClassLoader.loadClass("com.sydalia.shared.util.thin.FactoryThin");
            Method getProducerMethod = factoryThinClass.getDeclaredMethod("getProducer", null);
            // The factory method is static, so the receiver argument is ignored and the call
            // returns the shared producer instance.
            producerObj = getProducerMethod.invoke(factoryThinClass, null);

            producerClass = j2eeClassLoader.loadClass("com.sydalia.shared.util.thin.InterfaceThinProducer");
            getUseSmartlinkMethod = producerClass.getDeclaredMethod("getUseSmartlink", null);
            // getMethod also finds inherited public methods, whereas the other lookups use
            // getDeclaredMethod and find only methods declared on the interface itself.
            addRowForNextSendMethod = producerClass.getMethod("addRowForNextSend", new Class[] {String.class, String.class, String.class});
            getInstanceIdMethod = producerClass.getDeclaredMethod("getInstanceId", null);
            getInstanceRealNameMethod = producerClass.getDeclaredMethod("getInstanceRealName", null);
        } catch (Throwable t) {
            // Smartlink API unavailable
            trace.log(TraceLevel.WARNING, "Failed to load Smartlink SSL API-s.", t);
        }
    }

    public static Boolean isSmartlingUsedSslMode() {
        try {
            // A null handle, meaning loading has not happened or failed, throws here and is caught
            // below.
            Boolean ret = (Boolean) getUseSmartlinkMethod.invoke(producerObj, null);
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Is smarklink enabled in ssl mode = " + ret);
            }
            return ret;
        } catch (Throwable t) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Failed to retrieve SSL Smartlink usage indication, returning true by default", t);
            }
        }
        // Any failure reports the mode as off.
        return new Boolean(false);
    }

    public static void addRowForNextSend(String typeName, String typeVersion, String row) {
        try {
            // The row is sent with a trailing newline; a null row throws on concat and is caught.
            String str[] = {typeName, typeVersion, row.concat("\n")};
            addRowForNextSendMethod.invoke(producerObj, str);
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "send SSL Smartlink row: " + typeName + " " + typeVersion + " " + row);
            }
        } catch (Throwable t) {
            t.printStackTrace();

            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Failed to send SSL Smartlink row", t);
            }
        }
    }

    public static String getInstanceId() {
        try {
            // A null result throws on toString, so the caller receives null.
            Integer rows = (Integer) getInstanceIdMethod.invoke(producerObj, null);
            return rows.toString();
        } catch (Throwable t) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Failed to retrieve SSL Smartlink instanceId, returning null by default", t);
            }
        }

        return null;
    }

    public static String getInstanceRealName(String instanceId) {
        try {
            if (instanceName != null) return instanceName;
            // A null result is stored but not returned, so the next call asks the producer again
            // instead of caching the fallback.
            instanceName = (String) getInstanceRealNameMethod.invoke(producerObj, null);
            if (instanceName == null) return instanceId;
            return instanceName;
        } catch (Throwable t) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Failed to retrieve SSL Smartlink instanceId, returning null by default", t);
            }
        }

        // On failure the caller's own id stands in for the real name.
        return instanceId;
    }
}
