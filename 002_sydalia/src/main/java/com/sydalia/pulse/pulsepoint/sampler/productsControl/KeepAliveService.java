package com.sydalia.pulse.pulsepoint.sampler.productsControl;

/**
 * Sends one keep-alive request to a product and tells whether it answered.
 */
public interface KeepAliveService
{
    /**
     * The result is true only when the product answered this one request.
     */
    public boolean request(int accessKind, String server, String productCode, String message, String API, String installationId, long timeout);
}
