/*
 * Reports deleted instances that still send data, taken from the local StsDeletedInstances store,
 * using AnalyzerDeletedInstancesSts's TTL and message builder.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.sts.core.StsDeletedInstances;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Set;

public class AnalyzerDeletedInstancesSsl extends AbstractRemoteIvpAnalyzer {


public void analyzeOnLocalMachine() throws PssInternalException {

	// get set of deleted instances
	Set<String> instances = StsDeletedInstances.getInstance().getDeletedInstances(AnalyzerDeletedInstancesSts.getTtlMilliseconds());
	// An empty set adds no message.
	if (instances.size() == 0) return;

	// send results
	this.addMessage(AnalyzerDeletedInstancesSts.getMessage(instances));
}


}
