/*
 * Loads the PreciseLog native library once, when the singleton is built, and exposes its native
 * methods for file permissions, process IDs, start and CPU times, clock readings and platform
 * metrics. The library name comes from the JVM data model in the bootstrap properties or a
 * force-64 flag. It is loaded either by name from the library path, or by full path under the home
 * directory's lib folder with a by-name fallback. A load failure is logged rather than thrown.
 */
package com.sydalia.javaperf.lib.util;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;

public class PreciseLogWrapper {
    /**
     * Returns the instance created eagerly at class initialization, so every caller shares one
     * loaded library.
     */
    public static synchronized PreciseLogWrapper getInstance() {
        return instance;
    }

    private Trace trace = Trace.getInstance(PreciseLogWrapper.class);

    // --- <native method's> --- //
    public native void setFilePermissions0(String fileName, int permission);

    public native int getProcessID0();

    public native int isProcessRunning0(int Pid);

    public native long getProcessStartTime0(int Pid);

    public native long getProcessCPUTime0();

    public native double getLWPCPUTime0();

    public native long currentTimeMillis0();

    public native void initialize0();

    public native void getPlatformMetrics0(double[] vals);
    // --- <native method's> --- //

    // --- <instance> --- //
    private boolean loaded = false;
    /**
     * Instance field initializers such as trace, loaded and props run before the constructor body,
     * so props is already set when loadLogLibrary reads it even though it is declared last.
     */
    private static final PreciseLogWrapper instance = new PreciseLogWrapper();

    protected PreciseLogWrapper() {
        loadLogLibrary();
    }

    protected synchronized void loadLogLibrary() {
        // A repeated call only logs and returns, so the library is never loaded twice through this
        // object.
        if (loaded) {
            trace.log(TraceLevel.ERROR, "alrady loaded");

            return;
        }

        // log the runtime environment before attempting to load the native library
        if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
            try {
                trace.log(TraceLevel.INFO,
                        "Java version : " + props.getProperty("java.vm.version"));
                trace.log(TraceLevel.INFO, "OS version   : " + props.getProperty("os.version"));
                trace.log(TraceLevel.INFO,
                        "CPU arch     : " + props.getProperty("sun.arch.data.model"));
                trace.log(TraceLevel.INFO, "JVM info     : " + props.getProperty("java.vm.info"));
                trace.log(TraceLevel.INFO, "JVM home     : " + props.getProperty("java.home"));
            } catch (Throwable th) {
            }
        }

        // Boolean.valueOf is true only for "true" in any letter case; a missing property or any
        // other text gives false.
        String loadByLibNameStr = props.getProperty("indepth.j2ee.loadByLibName", "false");
        boolean loadByLibName = Boolean.valueOf(loadByLibNameStr);
        String libName = getLogLibraryName();
        String libFileName = getLogLibraryFileName();

        try {
            if (loadByLibName) {
                if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
                    trace.log(TraceLevel.INFO,
                            "indepth.j2ee.loadByLibName=true, loading " + libName + " by name");
                }
                System.loadLibrary(libName);
                loaded = true;
            } else {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "trying to load " + libName
                            + " by file name (" + libFileName + ")");
                }
                try {
                    // If loading by full path fails, the inner catch retries by library name; if
                    // that also fails, the outer catch takes the error.
                    System.load(libFileName);
                    loaded = true;
                } catch (UnsatisfiedLinkError e) {
                    // fall back to loading by library name
                    trace.log(TraceLevel.WARNING, "Error loading" + libName + " by file name "
                            + libFileName + ". trying to load by library name", e);

                    System.loadLibrary(libName);
                    loaded = true;
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // loaded stays false and no error reaches the constructor, so creating the singleton
            // never fails on a missing library.
            trace.log(TraceLevel.ERROR, "Error loading PreciseLog", e);
        }

        if (loaded && trace.isTraceLevelEnabled(TraceLevel.INFO)) {
            trace.log(TraceLevel.INFO, libName + " loaded successfuly");
        }
    }

    protected String getLogLibraryFileName() {
        // For example, on Linux with a 64-bit JVM this gives the home directory plus
        // /lib/libPreciseLog64.so, because System.mapLibraryName adds the platform prefix and
        // suffix.
        return ConfigManager.getHomeDirectoryName() + File.separator + "lib" + File.separator
                + System.mapLibraryName(getLogLibraryName());
    }

    protected String getLogLibraryName() {
        String libName = null;
        String arch = props.getProperty("sun.arch.data.model");
        String forced64Bit = props.getProperty("indepth.j2ee.force.64", "false");
        boolean force64 = Boolean.valueOf(forced64Bit);

        // The force flag wins over the detected data model, so a 32-bit JVM can still be told to
        // load the 64-bit library.
        if (force64) {
            libName = "PreciseLog64";
            trace.log(TraceLevel.DEBUG, "force loading the 64bit library");
        } else {
            // A missing data-model property is treated as 32-bit; any value other than "32", such
            // as "64", selects the 64-bit name.
            if (arch == null || arch.equals("32")) {
                libName = "PreciseLog";
                trace.log(TraceLevel.DEBUG, "jvm identified as a 32 bit version");
            } else {
                libName = "PreciseLog64";
                trace.log(TraceLevel.DEBUG, "jvm identified as a 64 bit version");
            }
        }

        return libName;
    }
    // --- </instance> --- //

    /**
     * Bootstrap properties used for the configuration lookups.
     */
    BootstrapProperties props = BootstrapProperties.getInstance();
}
