package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.client.ADException;

/**
 * Turns the text that a probe printed into its result.
 */
public interface ProbeParser {

    /**
     * probeParams is an Object. ProbesManager passes null for the server-names probe.
     */
    public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) throws ADException;
}
