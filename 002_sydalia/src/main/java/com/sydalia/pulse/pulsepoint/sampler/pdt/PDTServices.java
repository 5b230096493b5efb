/*
 * Interface for the planned downtime of instances by id: instances are added and removed, sampling
 * asks whether a sample window falls in planned downtime, and notifyPDTUpdate reports a plan
 * change.
 */
package com.sydalia.pulse.pulsepoint.sampler.pdt;

import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsepoint.sampler.IllegalInstanceOperationException;

/**
 * The planned downtime of the instances, during which sampling is avoided.
 */
public interface PDTServices extends IVPSupportable
{
    public void addInstance(String instanceId, String instanceName);

    public void removeInstance(String instanceId);

    /**
     * The sample window is passed as separate start and end times, not as a PDPeriod.
     */
    public boolean isPlannedDowntime(String instanceId, long samplePeriodStart, long samplePeriodEnd) throws IllegalInstanceOperationException;

    public void notifyPDTUpdate();
}
