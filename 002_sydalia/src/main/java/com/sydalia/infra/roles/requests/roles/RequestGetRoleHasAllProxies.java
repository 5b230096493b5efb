/*
 * Answers whether a role's first permission covers every proxy resource, writing true or false as
 * the text of one all-selected element in the response. The role is looked up by id and checked
 * against the requested scope before its permissions are consulted.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetRoleHasAllProxies implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "get-role-proxies-all-selected";

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		Element allSelectedElement = new Element("all-selected");
		
		int roleId = RequestsCommonData.getRoleId(requestElement);
		
		Role role = Roles.getInstance().getById(roleId);
		String requestedRoleType = RequestsCommonData.getScope(requestElement, true);
		
		// Defaults to true when the role does not exist, belongs to a different scope than
		// requested, or holds no permissions; an unknown id, for example, yields all-selected =
		// true.
		if(role==null || !role.getResourceType().toString().equals(requestedRoleType) || role.getPermissions().size()==0)
		{
			responseElement.addContent(allSelectedElement.setText(Boolean.TRUE.toString()));
		}
		else
		{
			// Only the first permission in the role's list is tested, and the answer comes from
			// the role's own checkPermissionOnAllResources against the proxy resource type.
			Permission permission = role.getPermissions().getFirst();
			responseElement.addContent(allSelectedElement.setText(Boolean.toString(role.checkPermissionOnAllResources(permission, ResourceTypeProxy.getInstance()))));
		}		
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	
}
