/*
 * Policy that hands its class models straight to the multi-threaded top-level SR analysis in
 * AnalysisUtilities, which does all of the evaluation work.
 */
package com.sydalia.javaperf.heatseeker.policy;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;

import java.util.Collection;

public class TopLevelSRMultiThreadedServices extends AbstractPolicy {
    public void evaluate( Collection classModels ) throws Exception {
        // call the multiThreaded version of the policy
        AnalysisUtilities.policy_top_level_sr_analysis_MultiThreadedServices( classModels );
    }

    /**
     * Empty body, so calling it computes no minimum overhead.
     */
    public void calc_min_overhead( Collection classModels ) throws Exception{
    }
}
