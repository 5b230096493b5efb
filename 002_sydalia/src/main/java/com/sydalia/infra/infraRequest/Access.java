package com.sydalia.infra.infraRequest;

/**
 * An infra request that tells whether it needs an access check before it is performed.
 */
public interface Access
{
    /**
     * @return true when the request requires an access check
     */
    boolean checkAccess();
}
