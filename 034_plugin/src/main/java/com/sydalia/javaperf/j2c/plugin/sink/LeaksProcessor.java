package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.LeakDBHandle;
import com.sydalia.javaperf.leakseeker.LeakInfoObject;
import com.sydalia.javaperf.leakseeker.LeakSeekerData;
import com.sydalia.javaperf.lib.aggregator.AggregatorData;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This processor persists leak info for objects captured using memory leaks probes during the
 * data aggregation period, together with the growth rate of each leak since the previous period.
 */
public class LeaksProcessor implements GlobalDataProcessingUnit {
    
    /**
     * trace is shared by all instances of this processor.
     */
    private static final Trace trace = Trace.getInstance(LeaksProcessor.class);
    private static final String HASH_SEPARATOR = "|";
    /**
     * Keyed by JVM name and kept across cycles, so growth rates compare with the previous cycle's
     * counts; synchronized because it is static and shared.
     */
    private static Map jvmLeaksData = Collections.synchronizedMap(new HashMap());
    
    
    
    //-----------------------------------------------------------------------------
    // Implement GlobalDataProcessingUnit
    //-----------------------------------------------------------------------------

    /**
     * Function postProcess
     * 
     * @see com.sydalia.javaperf.j2c.plugin.sink.GlobalDataProcessingUnit#postProcess(
     *         com.sydalia.javaperf.lib.aggregator.GlobalData, com.sydalia.javaperf.j2c.plugin.loader.DataLoader)
     */
    public void postProcess(GlobalData globalData, DataLoader dataLoader) {
        boolean processed = false;
        
        // Check if the JVM has been restarted since the last data aggregation cycle
        // or it is the first execution cycle.
        LeaksData jvmLeaks = (LeaksData)jvmLeaksData.get(globalData.getJVMName());
        // A newer JVM start time means a restart, so the old counts are discarded and every growth
        // rate restarts at zero.
        if ((jvmLeaks == null) || (jvmLeaks.jvmStartTime < globalData.getJvmStartupTime())) {
            jvmLeaks = new LeaksData();
            jvmLeaks.jvmStartTime = globalData.getJvmStartupTime();
            jvmLeaksData.put(globalData.getJVMName(), jvmLeaks);
        }
        List aggregatorDataList = globalData.getAggregatorDataList();
        if (aggregatorDataList != null) {
            // Any failure in one list stops processing of the rest, is logged and does not escape
            // postProcess.
            try {
                for (Iterator aggIterator = aggregatorDataList.iterator(); aggIterator.hasNext();) {
                    AggregatorData data = (AggregatorData)aggIterator.next();
                    if (data instanceof LeakSeekerData) {
                        LeakSeekerData leakData = (LeakSeekerData)data;
                        processLeaks(leakData.getLeakInfoList(), dataLoader, jvmLeaks);
                        processed = true;
                    } else {
                        trace.log(TraceLevel.WARNING, new StringBuffer().
                                  append("AggregatorDataList contains unhandled type ").
                                  append(data.getClass().getName()).
                                 toString());
                    }
                }
            } catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "Failed to process leaks info. ", t);
            }
        }
        // processed stays false when the list is null or holds no LeakSeekerData.
        if (!processed) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "No leaks information found on global data.");
            }
        }
    }

    /**
     * Function processLeaks
     * 
     * Process the list of LeakInfoObject by extracting data from each LeakInfoObject
     * and saving the data into a LeakDBHandle created by the dataLoader.
     * In addition the jvmLeaks object will be updated 
     * 
     * @param leakInfoList list of LeakInfoObject to be saved on DB
     */
    private void processLeaks(List leakInfoList, DataLoader dataLoader, LeaksData jvmLeaks) {
        for (Iterator leaksIterator = leakInfoList.iterator(); leaksIterator.hasNext();) {
            LeakInfoObject currentLeak = (LeakInfoObject)leaksIterator.next();
            String stackTrace = currentLeak.getStackTraceString();
            // A leak is identified by stack trace, method and type joined with "|", so the same
            // allocation site and type keep one hash across cycles.
            String hash = Long.toString(ConsistentHashValue.getHashValue(new StringBuffer().
                     append(stackTrace).
                     append(HASH_SEPARATOR).
                     append(currentLeak.getMethod()).
                     append(HASH_SEPARATOR).
                     append(currentLeak.getType()).
                     toString()));

            LeakDBHandle handle = dataLoader.createLeakDBHandle(hash);
            handle.setHash(hash);
            // Add allocation site data and object type data.
            handle.setAllocationSite(currentLeak.getMethod());
            handle.setAllocationSiteShortName(currentLeak.getMethodShortName());
            // The reported size is rounded to a whole object count.
            long curObjectCount = Math.round(currentLeak.getSize());
            handle.setObjectCount(curObjectCount);
            handle.setStackTrace(stackTrace);
            handle.setObjectType(currentLeak.getType());
            handle.setObjectTypeShortName(currentLeak.getTypeShortName());
            // Compute growth rate for current hash.            
            Long prevObjectCount = (Long)jvmLeaks.leakedObjectsCount.get(hash);
            // Without a previous count, or when it was zero, the growth rate is 0 to avoid
            // dividing by zero.
            if ((prevObjectCount != null) && (prevObjectCount.longValue() != 0)) {
            	// Growth is a percentage of the previous count: 150 now against 100 before gives
            	// 50.000.
            	BigDecimal numerator = new BigDecimal((double) ((curObjectCount - prevObjectCount.longValue()) * 100));
            	BigDecimal denominator = new BigDecimal((double) prevObjectCount.longValue());
                // Kept to 3 decimals, ties rounded down: 1 against 3 before gives -66.667.
                BigDecimal growthRate = numerator.divide(denominator, 3, BigDecimal.ROUND_HALF_DOWN);
                handle.setGrowthRateAvg(growthRate);
            } else {
                handle.setGrowthRateAvg(new BigDecimal(0));
            }
            // Update new object count.
            jvmLeaks.leakedObjectsCount.put(hash, new Long(curObjectCount));
        }
    }

    /**
     * Function preProcess
     * 
     * Nothing is done on pre process phase.
     */
    public void preProcess(GlobalData globalData, DataLoader dataLoader) {
    }
    
    
    /**
     * This class maintains leak data associated with a JVMInstance. When the JVM start time
     * changes, a new instance replaces it, so the previous object counts are dropped.
     */
    private static class LeaksData {
        /**
         * -1 is below any real start time, so a fresh instance is replaced when the start time is
         * newer.
         */
        public long jvmStartTime = -1;
        public Map leakedObjectsCount = new HashMap();
    }
}
