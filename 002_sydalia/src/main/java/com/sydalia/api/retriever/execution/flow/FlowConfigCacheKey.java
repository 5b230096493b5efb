/*
 * Cache key for a flow configuration made of the product id alone. equals, hashCode and compareTo
 * all use only that id, so they agree with one another.
 */
package com.sydalia.api.retriever.execution.flow;

import com.sydalia.api.retriever.ARetrieverConfigCacheKey;

public class FlowConfigCacheKey extends ARetrieverConfigCacheKey {

    public FlowConfigCacheKey(String productId)
    {
        super(productId);
    }

    public boolean equals(Object otherObject)
    {
        if (otherObject instanceof FlowConfigCacheKey)
        {
            FlowConfigCacheKey otherKey = (FlowConfigCacheKey)otherObject;
            return(getProductId().equals(otherKey.getProductId()));
        }
        return(false);
    }

    /**
     * Casts without checking, so any argument other than a FlowConfigCacheKey throws
     * ClassCastException.
     */
    public int compareTo(Object otherObject)
    {
        FlowConfigCacheKey otherKey = (FlowConfigCacheKey)otherObject;
        int rc = getProductId().compareTo(otherKey.getProductId());
        return(rc);
    }

    public String toString()
    {
        return(getProductId());
    }

    public int hashCode()
    {
        return(getProductId().hashCode());
    }

}
