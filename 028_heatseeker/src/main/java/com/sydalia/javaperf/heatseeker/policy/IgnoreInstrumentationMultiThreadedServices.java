/*
 * Policy whose evaluate step hands the whole class-model collection to AnalysisUtilities'
 * ignore-instrumentation analysis for multithreaded services; its minimal-overhead step performs
 * no work.
 */
package com.sydalia.javaperf.heatseeker.policy;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;

import java.util.Collection;

public class IgnoreInstrumentationMultiThreadedServices extends AbstractPolicy {
	

	public IgnoreInstrumentationMultiThreadedServices() {
		super();
	}

	public void evaluate(Collection classModels) throws Exception {
		AnalysisUtilities.policy_ignore_instrumentation_analysis_MultiThreadedServices(classModels);
	}

	@Override
	public void calc_min_overhead(Collection classModels) throws Exception {
		
	}
}
