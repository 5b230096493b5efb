package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;

/**
 * A child command of a probe command that adds what it needs to the probe's parameters before
 * the probe runs, and reads its part of the probe's result afterwards.
 */
public interface ProbeCommandChild {

	/**
	 * Adds to the given params in place. Nothing is returned.
	 */
	public void updateProbeParams(ProbeParams probeParams) throws GenericDetectorException;
}
