package com.sydalia.pulse.pulsepoint.sampler.adt;

import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsepoint.sampler.IllegalInstanceOperationException;

/**
 * The actual downtime of the instances, as the sampling finds them up or down.
 */
public interface ADTServices extends IVPSupportable
{
    public void addInstance(String instanceId, String instanceName);

    public void removeInstance(String instanceId);

    /**
     * The status is a plain int. Setting or reading it can fail with
     * IllegalInstanceOperationException, which adding and removing an instance do not declare.
     */
    public void setInstanceStatus(String instanceId, int instanceStatus) throws IllegalInstanceOperationException;

    public int getInstanceStatus(String instanceId) throws IllegalInstanceOperationException;
}
