package com.sydalia.fs.view.server;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * GetPermittedApptierList request: the application tiers of the environment that the user has
 * the permission on.
 */
public class GetApptierList extends ApptierListRequest
{
    protected boolean isListed(String userId, String apptierId) throws PssInternalException
    {
        // Only tiers on which the user holds the permission that getPermission gives stay in the
        // list.
        return hasPermissionByApptierReturnBoolVal(userId, apptierId, getPermission());
    }
}
