package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;

/**
 * Counts the indicators of each instance, so that an instance leaves downtime tracking with its last indicator.
 */
public interface ICServices extends IVPSupportable
{
    public void addInstance(String instanceId, String instanceName);

    /**
     * Only removing declares a failure, IllegalInstanceOperationException; adding declares none.
     */
    public void removeInstance(String instanceId) throws IllegalInstanceOperationException;

    public String dumpData();
}
