package com.sydalia.autodiscovery.probes;

/**
 * What a probe parser makes of a probe's output.
 */
public interface ProbeResult {
}
