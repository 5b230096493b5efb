/*
 * Answers a "permitted-on-all-resources" request with one all-permitted element holding "true" or
 * "false" for the role whose id the request carries. doWork looks the role up in Roles and asks it
 * whether it has any permission on all resources. getReturnedStream returns null.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;

import org.jdom.Element;

/**
 * gets whatever a role has "all permissons" permission for a specific role.
 *
 */
public class RequestPermittedOnAllResources implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "permitted-on-all-resources";
	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		Element permitted = new Element("all-permitted");

		int roleId = RequestsCommonData.getRoleId(request);
		Role role = Roles.getInstance().getById(roleId);

		// An id with no matching role yields "true" and skips the role query.
		if (role == null)
		{
			response.addContent(permitted.setText(Boolean.toString(true)));
			return;
		}
		boolean permittedOnAll = role.hasAnyPermissionOnAllResources();
		response.addContent(permitted.setText(Boolean.toString(permittedOnAll)));
		return;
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
