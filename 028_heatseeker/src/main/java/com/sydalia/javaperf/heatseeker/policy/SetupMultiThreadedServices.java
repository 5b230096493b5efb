/*
 * Policy that does its work in a separate setup call, which forwards the class models and an
 * output writer to AnalysisUtilities; evaluate and the minimal-overhead step both do nothing.
 */
package com.sydalia.javaperf.heatseeker.policy;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;

import java.io.Writer;
import java.util.Collection;

public class SetupMultiThreadedServices extends AbstractPolicy {

	public SetupMultiThreadedServices() {
		super();
	}

	public void setup(Collection classModels, Writer out) throws Exception {
		AnalysisUtilities.setupMultiThreadedServices(classModels, out);
	}

	public void evaluate(Collection classModels) throws Exception {
	}

	@Override
	public void calc_min_overhead(Collection classModels) throws Exception {
		
	}

}
