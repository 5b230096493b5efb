package com.sydalia.infra.roles.requests.users;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * checks if a user has a certain permission.
 *
 */
public class RequestCheckUserPermission implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "check-user-permission";

	/**
	 * the user id parameter.
	 */
	public static final String USER_ID_PARAMETER = "user-id";
	/**
	 * the permission type parameter.
	 */
	public static final String PERMISSION_TYPE_PARAMETER = "permission-type";
	/**
	 * the permission operation parameter.
	 */
	public static final String PERMISSION_OPERATION_PERAMETER = "permission-operation";
	/**
	 * the resource type parameter.
	 */
	public static final String RESOURCE_TYPE_PARAMETER = "resource-type";
	/**
	 * the resource id parameter.
	 */
	public static final String RESOURCE_ID_PARAMETER = "resource-id";
	/**
	 * the mandatory parameter.
	 */
	public static final String MANDATORY_PARAMETER = "mandatory";
	/**
	 * the complete parameter.
	 */
	public static final String COMPLETE_PARAMETER = "complete";

	/**
	 * the proxy id parameter (optional, needed only for technology specific permissions).
	 */
	public static final String PROXY_ID_PARAMETER = "proxy-id";

	/**
	 * tells if the user has permission.
	 */
	public static final String HAS_PERMISSION_PARAMETER = "has-permission";

	/**
	 * represents the client program that sent the request.
	 */
	public static final String REQUEST_SOURCE = "request-source";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		// The user id is mandatory; every other parameter is optional and read as null when it is
		// missing.
		int userId = XmlUtility.getChildTextMandatoryAsInt(request, USER_ID_PARAMETER);
		String permissionType = request.getChildText(PERMISSION_TYPE_PARAMETER);
		String permissionOperation = request.getChildText(PERMISSION_OPERATION_PERAMETER);
		String resourceType = request.getChildText(RESOURCE_TYPE_PARAMETER);
		String resourceId = request.getChildText(RESOURCE_ID_PARAMETER);
		// Boolean.parseBoolean treats a missing value or anything other than "true" as false, so
		// by default the check is neither mandatory nor complete.
		boolean mandatory = Boolean.parseBoolean(request.getChildText(MANDATORY_PARAMETER));
		boolean complete = Boolean.parseBoolean(request.getChildText(COMPLETE_PARAMETER));

		Integer proxyId = null;
		Element proxyIdElement = request.getChild(PROXY_ID_PARAMETER);
		if (proxyIdElement != null)
		{
			// A proxy id that is present but not a number throws NumberFormatException, which the
			// catch below does not wrap.
			proxyId = Integer.valueOf(Integer.parseInt(proxyIdElement.getText()));
		}
		try
		{
			boolean permitted = runLocally(userId, resourceType, resourceId, permissionType, permissionOperation, mandatory, complete, proxyId);

			response.addContent(new Element(HAS_PERMISSION_PARAMETER).setText(Boolean.toString(permitted)));
		}
		catch (PssInternalException e)
		{
			// Error 17859 is rethrown unchanged so its number reaches the client; any other
			// failure is wrapped with the client name and the cause.
			if (e.getErrorNumber() == 17859)
			{
				throw e;
			}
			InfraException re = new InfraException(e, "Permission check failed. roles API client: " + request.getChildText(REQUEST_SOURCE)
					+ ", cause of failure: " + e.getMessage() + ".");
			throw re;
		}

	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/**
	 * runs the request in the code and returns if the user has permission.
	 * 
	 * @param userId
	 *            (in) the id of the user to check
	 * @param resourceType
	 *            (in) the resource type for the permission.
	 * @param resourceId
	 *            (in) the id of the resource to which this permission is set on.
	 * @param permissionType
	 *            (in) the type of the permission, used to construct the permission instance.
	 * @param permissionOperation
	 *            (in) the type of operation to run on the resource (view, edit etc..), used to construct the permission instance.
	 * @param mandatory
	 *            (in) if this parameter is true, use the verify permission checks, else use the has permission checks.
	 * @param complete
	 *            (in) if this parameter is true and no proxy id is given, use the complete permission checks.
	 * @param proxyId
	 *            (in) the id of the proxy we want to check the permission. needed only for technology specific permissions.
	 * @return if the user has the permission
	 * @throws PssInternalException
	 *             on error
	 */
	public static boolean runLocally(int userId, String resourceType, String resourceId, String permissionType, String permissionOperation,
			boolean mandatory, boolean complete, Integer proxyId) throws PssInternalException
	{
		User user = Users.getInstance().loadUserById(userId);

		Permission permission = PermissionsFactory.produce(permissionType, permissionOperation);
		Resource<?> resource = ResourcesFactory.produce(resourceType, resourceId);
		boolean permitted = false;
		// A given proxy id selects the technology-specific checks and ignores complete; that path
		// casts the resource to ResourceTechnology, so it must be one.
		if (proxyId != null)
		{
			if (mandatory)
			{
				permitted = user.verifyPermissionOnTechnologySpecificProxy(permission, (ResourceTechnology) resource, proxyId);
			}
			else
			{
				permitted = user.hasPermissionOnTechnologySpecificProxy(permission, (ResourceTechnology) resource, proxyId);
			}
		}
		else
		{
			// The four combinations of complete and mandatory exclude each other, so exactly one
			// check runs; mandatory picks verify, otherwise has.
			if (complete && !mandatory)
			{
				permitted = user.hasCompletePermission(permission, resource);
			}
			if (!complete && !mandatory)
			{
				permitted = user.hasPermission(permission, resource);
			}
			if (complete && mandatory)
			{
				permitted = user.verifyCompletePermission(permission, resource);
			}
			if (!complete && mandatory)
			{
				permitted = user.verifyPermission(permission, resource);
			}
		}

		return permitted;
	}

}
