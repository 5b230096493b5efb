/*
 * Keeps the I3 Sentry indication and a harvester running for the life of the process.
 * initializeI3Manager builds one instance, and initialize registers it with ShutdownManager. It
 * then creates the sentry and, only if that works, starts a Harvester over a
 * HarvesterServersProducer. performShutdown removes the sentry and then stops the harvester and
 * the producer.
 */
package com.sydalia.javaperf.admin;

import com.sydalia.javaperf.harvester.HarvesterServersProducer;
import com.sydalia.javaperf.lib.shutdown.ShutdownListener;
import com.sydalia.javaperf.lib.shutdown.ShutdownManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.harvester.Harvester;
import com.sydalia.shared.util.sentry.SentryIndication;

public class I3Manager implements ShutdownListener {
    private SentryIndication sentryIndicator = null;
    private HarvesterServersProducer hsp = null;
    private Harvester harvester;
    private static I3Manager i3Manager = null;
    private static Trace trace;

    private I3Manager() {
    }

    /**
     * A sentry failure skips the harvester entirely, while a harvester failure is only logged and
     * leaves the sentry in place. Fields assigned before a failure stay set, so performShutdown
     * still stops them.
     */
    private void initialize() {
        // Assigned first because every catch block here and in performShutdown logs through it.
        trace = Trace.getInstance(I3Manager.class);
        //register with ShutdownManager
        ShutdownManager.getInstance().addFirstShutdownListener(this);

        try {
            sentryIndicator = new SentryIndication("j2ee", "JE", "FP");
            sentryIndicator.create();
            trace.log(TraceLevel.INFO, "The I4J2EE focal point is being monitored by I3 Sentry");
            try {
                hsp = new HarvesterServersProducer();
                hsp.init();
                harvester = new Harvester(hsp);
                harvester.startHarvest();
                trace.log(TraceLevel.INFO, "Started Harvester successfully!");
            } catch (Exception e) {
                trace.log(TraceLevel.ERROR, "Exception while initializing harvester: " + e);

            }
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Exception in creating the Sentry file: " + e.getMessage(), e);
            trace.log(TraceLevel.INFO, "The I4J2EE focal point will not be monitored by I3 Sentry");
        }
    }

    /**
     * Later calls return the same instance without initializing it again.
     */
    public static I3Manager initializeI3Manager() {
        if (i3Manager == null) {
            i3Manager = new I3Manager();
            i3Manager.initialize();
        }
        return i3Manager;
    }

    /**
     * Separate try blocks let a failed sentry removal still be followed by the harvester shutdown.
     * Each reference is cleared after it is stopped, so a repeated call skips work already done.
     */
    public void performShutdown() {
        try {
            if (sentryIndicator != null) {
                sentryIndicator.remove();
                sentryIndicator = null;
            }
        } catch (Exception e) {

            trace.log(TraceLevel.ERROR, "Exception in deleting the Sentry file " + e.getMessage(), e);
        }
        try {
            if (harvester != null) {
                harvester.stopHarvester();
                harvester = null;
            }
            if (hsp != null) {
                hsp.stopHarvestingFromServers();
                hsp = null;
            }
        } catch(Exception e) {
             trace.log(TraceLevel.ERROR, "Exception stopping harvester "+e.getMessage(),e);
        }
    }
}
