/*
 * Handles a "set-role-details" request. It reads the role's id, name, scope, permissions,
 * resources and nodes from the request through RequestsCommonData and hands them, with the
 * logged-in user, to Roles.updateRole. Nothing is added to the response and getReturnedStream
 * returns null, so success shows only as the absence of an exception.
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

/**
 * update existing role.
 *
 */
public class RequestUpdateRole implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "set-role-details";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		User user = RequestsCommonData.getUserLoggedIn(request);
		String roleName = RequestsCommonData.getRoleName(request);
		String roleScope = RequestsCommonData.getScope(request, true);
		int roleId = RequestsCommonData.getRoleId(request);
		List<Permission> permissions = RequestsCommonData.getPermissions(request);
		List<Resource<?>> resources = RequestsCommonData.getResources(request);
		List<DbProxy> proxies = RequestsCommonData.getNodes(request);

		// Every parameter is read before this call, so if any read throws, updateRole is never
		// reached.
		Roles.getInstance().updateRole(roleId, roleName, roleScope,
				permissions, resources, proxies,user);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
