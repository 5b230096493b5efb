/*
 * Sets up smartlink over SSL when coloring is enabled. It creates the data for the slice before
 * aggTime, starts the slice thread, and starts a writer thread that feeds SslEventWriter. At each
 * slice end it takes up any updated aggregation interval, and it creates no folder.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class SslSmartlinkManager extends SmartlinkManager {
    private static final Trace trace = Trace.getInstance(SslSmartlinkManager.class);

   public void setUp() {
        try {
            if(isColoringEnabled()) {
                if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    trace.log(TraceLevel.DEBUG, "SslSmartlinkManager setUp: smartlink is enabled: instanceId = " + instanceID);
                }
                // Reads aggInterval before it is replaced by updateAggInterval below, so the data
                // starts one old interval before aggTime.
                perfSmartlink = new SmartlinkData(aggTime - aggInterval, instanceID);

                // SmartlinkThread starts itself in its constructor, so no reference is kept.
                new SmartlinkThread(perfSmartlink);
                queue = new BlockingQueue();
                aggInterval = this.updateAggInterval;
                this.ew = new SslEventWriter();
                this.writerT = new WriterThread();
                this.writerT.start();
                // Reached only if every step above succeeded; an exception is logged and this call
                // does not set the flag.
                setUp = true;
            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "failed to initialize ssl smartlink manager", e);
        }
    }

    public void endTimeslice() {
        aggInterval = this.updateAggInterval;
    }

    protected void createSmartlinkFolder() {
        // Do nothing, as we don't need a folder with sslSmartlinkManager.
    }
}
