package com.sydalia.fs.view.server.UDR;

/**
 * GetTreeFromPortlet request: the objects trees for a portlet, with the permission check of
 * GetTree, as UDRExecutePortletRequest checks before it runs its reports.
 */
public class UDRPortletsTreeRequest extends UDRTreeRequest
{
}
