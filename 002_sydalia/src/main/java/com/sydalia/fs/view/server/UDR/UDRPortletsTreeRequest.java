package com.sydalia.fs.view.server.UDR;

/**
 * GetTreeFromPortlet request: the objects trees for a portlet, which asks without permission
 * checks.
 */
public class UDRPortletsTreeRequest extends UDRTreeRequest
{
    protected void checkPermission(String userId, String apptierId, String envId)
    {
    }
}
