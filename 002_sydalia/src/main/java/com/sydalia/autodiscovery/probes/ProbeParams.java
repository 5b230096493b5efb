package com.sydalia.autodiscovery.probes;

/**
 * The input of a probe; its toString is the text sent to the probe on the target host.
 */
public interface ProbeParams {

    /**
     * @return true when there is nothing to ask, so the probe need not run.
     */
    public boolean isEmpty();
}
