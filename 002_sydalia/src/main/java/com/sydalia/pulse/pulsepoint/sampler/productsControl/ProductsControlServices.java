package com.sydalia.pulse.pulsepoint.sampler.productsControl;

/**
 * Tracks whether each product that the point samples is available, from the sampling results.
 */
public interface ProductsControlServices
{
    public void addProduct(ProductConfig productConfig) throws IllegalProductOperationException;

    public boolean isAvailable(String productCode) throws IllegalProductOperationException;

    /**
     * Feeds one sampling result of the product; the declared exception covers an operation not
     * allowed for the product in its current state.
     */
    public void sampleResult(String productCode, boolean result) throws IllegalProductOperationException;
}
