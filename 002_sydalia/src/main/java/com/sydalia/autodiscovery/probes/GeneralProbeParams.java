/*
 * Gathers generic probe requests in a set, dropping equal duplicates, and renders each as a
 * START_SECTION/END_SECTION block in the set's iteration order, which is not fixed.
 */
package com.sydalia.autodiscovery.probes;

import java.util.HashSet;
import java.util.Set;

public class GeneralProbeParams implements ProbeParams {

	private Set<GeneralProbeParam> m_params = new HashSet<GeneralProbeParam>();
	
	public void addParam(GeneralProbeParam probeParam) {
		m_params.add(probeParam);
	}
	
	public String toString() {
		StringBuffer resultSB = new StringBuffer();
		Object[] params = m_params.toArray();
		for (int i = 0; i < params.length; i++) {
			resultSB.append("START_SECTION\n");
			GeneralProbeParam param = (GeneralProbeParam) params[i];
			resultSB.append(param.toString());
			resultSB.append("END_SECTION\n");
		}
		return resultSB.toString();
	}

	public boolean isEmpty() {
		return m_params.isEmpty();
	}
	
}
