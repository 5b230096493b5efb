/*
 * Policy whose evaluation passes every class model to the AnalysisUtilities depth-of-view survey
 * calibration; its minimum-overhead step is empty.
 */
package com.sydalia.javaperf.heatseeker.policy;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;

import java.util.Collection;

public class DepthOfViewSurveyCalibration extends AbstractPolicy {
    public void evaluate(Collection classModels ) throws Exception {
        AnalysisUtilities.policy_DepthOfViewSurveyCalibration(classModels);
    }

    public void calc_min_overhead(Collection classModels) throws Exception {
    }
}
