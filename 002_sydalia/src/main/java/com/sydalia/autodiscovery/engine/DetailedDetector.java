package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

/**
 * A second pass over the instances that a detector found on a server, adding the details that
 * the first pass could not see.
 */
public abstract class DetailedDetector
{
    /**
     * Results are added to serverResponse. instancesList holds what the first pass found on
     * serverName.
     */
    public abstract void detect(String serverName, List<Instance> instancesList, DetectorResponse serverResponse) throws PssInternalException;
}
