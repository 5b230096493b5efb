package com.sydalia.pulse.pulsepoint.reporter;

/**
 * Tracks whether the focal point that the reporter sends to is available.
 */
public interface ReportingPCServices
{
    public boolean isAvailable();

    /**
     * The result comes as a plain int code, not as an exception.
     */
    public void reportResult(int result);
}
