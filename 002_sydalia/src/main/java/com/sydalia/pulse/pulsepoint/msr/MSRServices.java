/*
 * Hands each bulk of the point's samples to the focal point; sending can be switched on and off.
 */
package com.sydalia.pulse.pulsepoint.msr;

import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulsepoint.CommunicationErrorException;
import com.sydalia.pulse.pulsepoint.CommunicationTimeoutException;
import com.sydalia.pulse.pulsepoint.InformFocalAvailabilityException;
import com.sydalia.pulse.pulsepoint.MalformedXmlException;

/**
 * Sends the point's samples to the focal point.
 */
public interface MSRServices extends IVPSupportable
{
    /**
     * Each cause of failure has its own exception: the send failed, no answer came in time, the
     * reply was unexpected XML, or the focal point refused or was unreachable.
     */
    public void sendSample(Bulk msrData) throws CommunicationErrorException, CommunicationTimeoutException, MalformedXmlException, InformFocalAvailabilityException;

    public void setEnable(boolean isEnabled);
}
