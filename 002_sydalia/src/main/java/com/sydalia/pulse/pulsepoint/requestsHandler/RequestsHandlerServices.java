package com.sydalia.pulse.pulsepoint.requestsHandler;

import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.shared.util.communication.CommunicationException;

/**
 * Serves the requests that the focal point sends to the point.
 */
public interface RequestsHandlerServices extends IVPSupportable
{
    public void setEnable(boolean value);

    public void shutdown();

    /**
     * Only startup declares a failure, a CommunicationException; shutdown and setEnable declare
     * none.
     */
    public void startup() throws CommunicationException;
}
