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
 * Stores leak reports for each JVM and works out each leak's growth against the count seen in the
 * previous global data for that JVM.
 */
public class LeaksProcessor implements GlobalDataProcessingUnit {

    private static final Trace trace = Trace.getInstance(LeaksProcessor.class);
    private static final String HASH_SEPARATOR = "|";

    //save mapping of JVM name to LeaksData containing last JVM start time and the previous leaks count for that JVM
    private static Map jvmLeaksData = Collections.synchronizedMap(new HashMap());

    private static class LeaksData {
        public long jvmStartTime = -1;
        public Map /* <hash of leaked objects, Long count> */ leakedObjectsCount = new HashMap();
    }

    /**
     * Processes leaks information for the given global data object and stores the resulting
     * reports using the given DataLoader.
     *
     * @param globalData the data from which to extract the leaks information
     * @param loader     the DataLoader used to store the leaks reports
     */
    public void postProcess( GlobalData globalData, DataLoader loader ) {

        boolean dataFound = false;

        LeaksData jvmLeaks = (LeaksData) jvmLeaksData.get( globalData.getJVMName() );

        // A later startup time means the JVM restarted, so the old counts are dropped and every
        // leak's growth starts again at zero.
        if( jvmLeaks == null || jvmLeaks.jvmStartTime < globalData.getJvmStartupTime() ) {
            // new JVM, or old JVM which restarted since last global data was processed,
            // start over
            jvmLeaks = new LeaksData();
            jvmLeaks.jvmStartTime = globalData.getJvmStartupTime();
            jvmLeaksData.put( globalData.getJVMName(), jvmLeaks );
        }

        List aggregatorDataList = globalData.getAggregatorDataList();

        if( aggregatorDataList != null ) {
            // Any failure stops processing of the remaining aggregator data, but counts already
            // stored for earlier leaks are kept.
            try {
                for( Iterator aggIterator = aggregatorDataList.iterator(); aggIterator.hasNext(); ) {
                    AggregatorData data = (AggregatorData) aggIterator.next();
                    if( data instanceof LeakSeekerData ) {
                        LeakSeekerData leakData = (LeakSeekerData) data;
                        processLeaks( leakData.getLeakInfoList(), loader, jvmLeaks );
                        dataFound = true;
                    } else {
                        trace.log( TraceLevel.WARNING, "AggregatorDataList contains unhandled type " + data.getClass().getName() );
                    }
                }
            } catch( Throwable t ) {
                trace.log( TraceLevel.ERROR, "Failed to process leaks info. ", t );
            }
        }

        // Also reached when the list is null or holds only unhandled types.
        if( ! dataFound && trace.isTraceLevelEnabled( TraceLevel.DEBUG ) ) {
            trace.log( TraceLevel.DEBUG, "No leaks information found on global data." );
        }
    }

    /**
     * Currently does nothing.
     *
     * @param globalData the global data from which the leaks information was retrieved
     * @param loader     the DataLoader used to load objects to the repository.
     */
    public void preProcess( GlobalData globalData, DataLoader loader ) {
    }

    /**
     * Processes the given list of LeaksInfoObject objects and stores them using the given DataLoader
     *
     * @param leakInfoList the list of LeakInfoObjects
     * @param loader       the DataLoader to use for storing the data
     * @param jvmLeaks     the LeaksData object for the current JVM, used for calculating leak growth rate.
     */
    private void processLeaks( List leakInfoList, DataLoader loader, LeaksData jvmLeaks ) {
        // Expects a non-null list; a null list throws and is caught in postProcess.
        for( Iterator leaksIterator = leakInfoList.iterator(); leaksIterator.hasNext(); ) {
            LeakInfoObject currentLeak = (LeakInfoObject) leaksIterator.next();

            // Warning! Modifying the way the hash is calculated on leaks information means
            // the previous leaks information can no longer be matched - growth rate is invalid!
            String stackTrace = currentLeak.getStackTraceString();
            // The key combines the stack trace, method and type, so the same site with a different
            // type counts as a separate leak.
            String hash = Long.toString( ConsistentHashValue.getHashValue( stackTrace + HASH_SEPARATOR + currentLeak.getMethod() + HASH_SEPARATOR + currentLeak.getType() ) );

            LeakDBHandle handle = loader.createLeakDBHandle( hash );
            handle.setHash( hash );
            handle.setAllocationSite( currentLeak.getMethod() );
            handle.setAllocationSiteShortName( currentLeak.getMethodShortName() );
            // The size is rounded to a whole count, for example 12.6 becomes 13.
            long curObjectCount = Math.round(currentLeak.getSize());
            handle.setObjectCount( curObjectCount );
            handle.setStackTrace( stackTrace );
            handle.setObjectType( currentLeak.getType() );
            handle.setObjectTypeShortName( currentLeak.getTypeShortName() );

            Long prevObjectCount = (Long) jvmLeaks.leakedObjectsCount.get( hash );
            // With no earlier count, or an earlier count of zero, growth is stored as 0 so there
            // is never a division by zero.
            if( prevObjectCount == null || prevObjectCount.longValue() == 0 ) {
                handle.setGrowthRateAvg( new BigDecimal( 0.00 ) );
            } else {
               // Percent change rounded to 3 places, for example previous 200 and current 250
               // gives 100*50/200 = 25.000; a shrinking count gives a negative value.
               BigDecimal growthRate = new BigDecimal((double) (100l*(curObjectCount-prevObjectCount.longValue()))).divide(new BigDecimal((double) prevObjectCount.longValue()), 3, BigDecimal.ROUND_HALF_DOWN);
               handle.setGrowthRateAvg( growthRate );
            }
            // The current count becomes the baseline for the next global data from the same JVM.
            jvmLeaks.leakedObjectsCount.put( hash, new Long( curObjectCount ) );
        }

    }

}
