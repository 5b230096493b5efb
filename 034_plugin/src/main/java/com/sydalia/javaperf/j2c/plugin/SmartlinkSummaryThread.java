/*
 * Starts the smartlink collector dispatcher for one data directory. The dispatcher is tagged "DN"
 * when a directory is passed in, and "JE" when the directory is built from the indepth.j2ee.home
 * bootstrap property followed by /smartlink/. Failures while starting the dispatcher are logged at
 * ERROR level and swallowed, not thrown to the caller. A static flag records whether the
 * dotNetCollectorMode bootstrap property is set.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.insight.shared.stc.SmartlinkCollectors;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class SmartlinkSummaryThread extends Thread {
    private static final Trace TRACE = Trace.getInstance(SmartlinkSummaryThread.class);
    private static final int AGG_INTERVAL = 30000;
    private static final String SMARTLINK_DIR = "/smartlink/";
    private String dataDir = "";
    private static final String dotNetCollectorModeProperty = BootstrapProperties.getInstance().getProperty("indepth.j2ee.dotNetCollectorMode");
    /**
     * True only when the property is present and equals TRUE in any letter case, so an absent
     * property or a value such as "yes" gives false.
     */
    public static final boolean isDotNetCollectorMode = dotNetCollectorModeProperty != null && "TRUE".equalsIgnoreCase(dotNetCollectorModeProperty);

    public SmartlinkSummaryThread(String dataDir, int aggInterval) {
        try {
            this.dataDir = dataDir;
            TRACE.log(TraceLevel.VERBOSE, "smartlink agg interval: " + aggInterval);
        }
        catch (Throwable e) {
            aggInterval = AGG_INTERVAL;
        }
        try {
            // Passes the constructor argument rather than the field, though both hold the same
            // value at this point.
            SmartlinkCollectors.startDispatcher("DN", dataDir);
        } catch (Throwable t) {
            TRACE.log(TraceLevel.ERROR, "Smartlink summary instance not initialized", t);
        }
    }

    public SmartlinkSummaryThread() {
        try {
            dataDir = BootstrapProperties.getInstance().getProperty(
                        "indepth.j2ee.home") + SMARTLINK_DIR;
            SmartlinkCollectors.startDispatcher("JE", dataDir);
        } catch (Throwable t) {
            TRACE.log(TraceLevel.ERROR, "Smartlink summary instance not initialized, " + t.getMessage(), t);
        }
    }
}
