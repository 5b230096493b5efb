/*
 * Policy whose evaluation hands all class models to the AnalysisUtilities all-roots execution-time
 * analysis for multithreaded services; its minimum-overhead step does nothing.
 */
package com.sydalia.javaperf.heatseeker.policy;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;

import java.util.Collection;

public class AllLongestPathsMultiThreadedServices extends AbstractPolicy {
    public void evaluate(Collection classModels ) throws Exception {
        AnalysisUtilities.policy_all_roots_exec_time_analysis_MultiThreadedServices(classModels);
    }

    public void calc_min_overhead(Collection classModels) throws Exception {
    }
}
