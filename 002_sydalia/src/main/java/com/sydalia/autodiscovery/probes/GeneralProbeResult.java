package com.sydalia.autodiscovery.probes;

import java.util.HashMap;
import java.util.Map;

/**
 * The result text of each section of a general probe, by the section's parameters.
 */
public class GeneralProbeResult implements ProbeResult {

    /**
     * Sections are found by the equals and hashCode of GeneralProbeParam. Adding a result for
     * equal params replaces the earlier one.
     */
    private Map<GeneralProbeParam, String> m_results = new HashMap<GeneralProbeParam, String>();

    public void addGeneralProbeResult(GeneralProbeParam probeParam, String result) {
        m_results.put(probeParam, result);
    }

    /**
     * @return the result of the section with equal parameters, or null when there is none
     */
    public String getResult(GeneralProbeParam probeParam) {
        return m_results.get(probeParam);
    }

    public String toString() {
        return m_results.toString();
    }
}
