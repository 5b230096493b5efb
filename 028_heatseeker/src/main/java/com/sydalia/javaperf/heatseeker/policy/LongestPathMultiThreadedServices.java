/*
 * Policy whose evaluate step passes the class-model collection unchanged to AnalysisUtilities'
 * execution-time analysis for multithreaded services; its minimal-overhead step does nothing.
 */
package com.sydalia.javaperf.heatseeker.policy;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;

import java.util.Collection;

public class LongestPathMultiThreadedServices extends AbstractPolicy {

	public LongestPathMultiThreadedServices() {
		super();
	}

	public void evaluate(Collection classModels) throws Exception {
		AnalysisUtilities.policy_exec_time_analysis_MultiThreadedServices(classModels);
	}

	@Override
	public void calc_min_overhead(Collection classModels) throws Exception {
	}

}
