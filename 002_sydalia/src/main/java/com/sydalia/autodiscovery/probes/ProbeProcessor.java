package com.sydalia.autodiscovery.probes;

/**
 * Rewrites a probe's output before it is parsed, for probes whose raw output needs more work.
 */
public interface ProbeProcessor {

    /**
     * The returned text is parsed in place of probeResult.
     */
    public String processProbeResult(String probeResult, ProbeParams probeParams);
}
