/*
 * Handles an add-new-role XML request. It reads the role name, scope, logged-in user, permissions,
 * resources and nodes from the request element through RequestsCommonData. It then passes them all
 * to the Roles singleton in one addNewRole call and writes nothing into the response element.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

public class RequestAddNewRole implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "add-new-role";

	@SuppressWarnings("unchecked")
	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		String roleName = RequestsCommonData.getRoleName(requestElement);
		String scope = RequestsCommonData.getScope(requestElement, true);
 		User userLoogedIn = RequestsCommonData.getUserLoggedIn(requestElement);

		List<Permission> permissions = RequestsCommonData.getPermissions(requestElement);				
		List<Resource<?>> resources = RequestsCommonData.getResources(requestElement);
		List<DbProxy> proxies = RequestsCommonData.getNodes(requestElement);
		
		Roles.getInstance().addNewRole(roleName, scope, permissions, resources, proxies, userLoogedIn);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		// The reply travels only through the response element, so no stream is offered.
		return null;
	}	
}
