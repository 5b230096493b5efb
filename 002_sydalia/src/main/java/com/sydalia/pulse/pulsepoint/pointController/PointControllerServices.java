/*
 * Controls the life cycle of the point's modules, and is told when the focal point becomes
 * available or unavailable.
 */
package com.sydalia.pulse.pulsepoint.pointController;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPReport;
import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsepoint.msr.MSRServices;
import com.sydalia.pulse.pulsepoint.reporter.AvailabilityListener;
import com.sydalia.pulse.pulsepoint.reporter.ReporterServices;
import com.sydalia.pulse.pulsepoint.requestsHandler.RequestsHandlerServices;
import com.sydalia.pulse.pulsepoint.sampler.SamplerServices;

/**
 * Starts, synchronizes and shuts down the point's modules.
 */
public interface PointControllerServices extends IVPSupportable, AvailabilityListener
{
    public int getLifeCycle();

    public int getInitSamplerThreadStatus();

    public void startup();

    /**
     * This overload is given the modules (sample sender, reporter, sampler and requests handler)
     * and the IVP controller explicitly.
     */
    public void startup(MSRServices comm, ReporterServices reporter, SamplerServices sampler, RequestsHandlerServices requestsHandler, IVPController ivpController );

    public int keepAliveRequest();

    /**
     * The flag tells whether the shutdown also ends the process.
     */
    public void pointShutdown(boolean systemExit);

    /**
     * The error code and description give the reason for this shutdown.
     */
    public void quickPointShutdown(int errorCode,String description);

    public void initSync();

    public IVPReport getIVPReport();
}
