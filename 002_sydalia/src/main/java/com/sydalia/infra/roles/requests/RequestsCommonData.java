/*
 * Static helpers that read role-request fields out of a JDOM request element and turn child text
 * and attribute values into ids, names, database proxies, resources, permissions and role lists.
 * Request handlers call them one at a time, and none of them keeps any state. Several of them read
 * the mandatory role-scope, so that nodes and resources are built for that scope. A numeric id
 * that is missing or malformed surfaces as a NumberFormatException from Integer.parseInt.
 */
package com.sydalia.infra.roles.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestsCommonData
{
	/**
	 * Returns an empty list unless a nodes element exists and the mandatory scope is exactly
	 * TECHNOLOGY; the scope is read first, so that lookup runs even when nodes is absent.
	 */
	public static List<DbProxy> getNodes (Element request)
			throws PssInternalException
	{
		Element proxiesElement = request.getChild ( "nodes" ) ;
		List<DbProxy> proxyIds = new LinkedList<DbProxy> () ;
		String scope = getScope (  request, true ) ;
		if ( proxiesElement != null && 
				"TECHNOLOGY".equals ( scope ) )
		{
			for ( Object proxyElement : proxiesElement.getChildren () )
			{
				String proxyId = ((Element ) 
						proxyElement ).getAttributeValue ( "node-id" ) ;
				// Each child needs a numeric node-id attribute, because a missing one makes
				// parseInt throw; proxies are loaded in document order.
				proxyIds.add ( DbProxy.loadById(Integer.parseInt(proxyId), true ) ) ;
			}			
		}
		return ( proxyIds ) ;
	}

	public static List<Resource<?>> getResources ( Element request )
				throws PssInternalException
	{
		// A missing resources element makes assertNotNull throw, unlike a missing nodes element,
		// which gives an empty list.
		Element resourcesElement =
				assertNotNull(request.getChild ( "resources" ), 
						"resources" ) ;
		List<Resource<?>> resources = new LinkedList<Resource<?>>() ;
		for ( Object resourceElement : resourcesElement.getChildren () )
		{
			String resourceId = ((Element ) 
					resourceElement ).getAttributeValue ( "resource-id" ) ;
			// The scope is read again for every child, so each resource id is produced in the
			// request's mandatory scope.
			Resource<?> resource = ResourcesFactory.produce (
							getScope (  request, true ), 
							resourceId ) ;
			resources.add ( resource ) ;
		}
		// With no children, as in an empty resources element, the result is a one-element list
		// holding ResourceAll rather than an empty list.
		if ( resources.size () == 0 )
		{
			resources.add ( new ResourceAll () ) ;
		}
		return ( resources ) ;
	}

	public static List<Permission> getPermissions ( Element request )
				throws PssInternalException
	{
		// The permissions element is required, but unlike getResources an empty one yields an
		// empty list with no fallback entry.
		Element permissionsElement =
				assertNotNull(request.getChild ( "permissions" ), 
						"permissions" ) ;
		List<Permission> permissions =
				new LinkedList<Permission>() ;

		for ( Object permissionElement : permissionsElement.getChildren () )
		{
			String permissionType = ((Element ) 
					permissionElement ).getAttributeValue ( "permission-type" ) ;
			String permissionOperation = ((Element ) 
					permissionElement ).getAttributeValue 
										( "permission-operation" ) ;
			Permission permission =
					PermissionsFactory.produce (
							permissionType, permissionOperation ) ;
			permissions.add ( permission ) ;
		}
		return ( permissions ) ;
	}

	/**
	 * Returns the element unchanged so callers can wrap getChild in-line; a null element throws an
	 * InfraException whose message names the missing tag.
	 */
	private static Element assertNotNull (
								Element element, String tagName )
				throws PssInternalException
	{
		if ( element == null )
		{
			InfraException e =
					new InfraException (
							17822,
							"Missing '" + tagName + "' tag in request" ) ;
			e.setParameter ( "selected-roles", tagName ) ;
			// throw an exception
			throw ( e ) ;
		}
		return ( element ) ;
	}

	/**
	 * When mandatory is false, a missing role-scope yields null; when it is true, the lookup goes
	 * through XmlUtility's mandatory reader.
	 */
	public static String getScope ( Element request, boolean mandatory )
			throws PssInternalException
	{
		String scope ; if (mandatory) { scope = XmlUtility.getChildTextMandatory(request, "role-scope") ; }
		else { scope = request.getChildText ( "role-scope" ) ; }
		return scope ;
	}

	public static String getRoleName ( Element request )
	{
		String roleName = request.getChildText ( "role-name" ) ;
		return roleName ;
	}

	public static int getRoleId ( Element request )
	{
		String id = request.getChildText ( "role-id" ) ;
		// A missing role-id passes null to parseInt, which throws NumberFormatException.
		return Integer.parseInt ( id ) ;
	}

	public static User getUserLoggedIn ( Element request )
			throws PssInternalException
	{
		int userId = XmlUtility.getChildTextMandatoryAsInt ( request, "login-user-id" ) ;
		return Users.getInstance().loadUserById ( userId ) ;
	}

	public static String getUserNameParameter ( Element request )
			throws PssInternalException
	{
		// get the user-name from request parameters
		String userName = request.getChildText ( "user-name" ) ;

		// convert to lower case
		if ( userName != null )
		{
			userName = EnhancedString.lower ( userName ) ;	
		}
		return ( userName ) ;
	}

	public static int getUserIdParameter ( Element request )
			throws PssInternalException
	{
		// get the user-id from request parameters
		int userId = XmlUtility.getChildTextMandatoryAsInt ( request, "user-id" ) ;

		return ( userId ) ;
	}

	public static String getUserPasswordParameter ( Element request )
			throws PssInternalException
	{
		// get the password from request parameters
		String password = request.getChildText ( "password" ) ;
		return ( password ) ;
	}

	public static UserRoles getUserRoles ( Element request )
			throws PssInternalException
	{
		UserRoles userRoles = new UserRoles () ;

		// for each selected role, add it to
		// the list of current roles
		Element roles = request.getChild ( "selected-roles" ) ;
		// A missing selected-roles element yields an empty UserRoles; otherwise each child's
		// role-id attribute is resolved through Roles and added in document order.
		if ( roles != null )
		{
			Iterator<?> rolesIdsIterator = roles.getChildren ().iterator () ;
			while ( rolesIdsIterator.hasNext () )
			{
				Element roleId = (Element ) rolesIdsIterator.next () ;
				String idString = roleId.getAttributeValue ( "role-id" ) ;
				int id = Integer.parseInt ( idString ) ;
				userRoles.addToList (
						Roles.getInstance ().getById(id) ) ;
			}
		}
		return userRoles;
	}

	public static String getPermissionType ( Element request )
			throws PssInternalException
	{
		return XmlUtility.getChildTextMandatory(request, "permission-type") ;
	}
}
