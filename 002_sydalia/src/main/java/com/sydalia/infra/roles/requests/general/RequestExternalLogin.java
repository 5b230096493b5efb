/*
 * Extends the user-authentication handler for external logins. Once the inherited check succeeds,
 * it can verify that the user has the install-administration permission on the technology resource
 * type. Then, unless only authentication was requested, it appends the instances the user may see
 * under their environment permissions.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import org.jdom.Element;

public class RequestExternalLogin extends RequestAuthenticateUser
{
	public static final String REQUEST_TYPE = "external-login" ;
	public static final String AUTHENTICATE_ONLY = "authenticate-only" ;
	public static final String CHECK_I3_TECHNOLOGY_ADMIN = "check-i3-techonology-admin" ;

	@Override
	public void doWork ( Element request, Element response )
			throws Throwable
	{
		super.doWork (request, response);

		// authentic() is false after any failed login, and also on the inherited path taken while
		// the PMDB is not ready, so neither case reaches the permission check or the instance
		// list.
		if ( ! authentic () )
		{
			return ;
		}
		
		if (net.sourceforge.retroweaver.runtime.java.lang.Boolean_.parseBoolean(request.getChildText (
				CHECK_I3_TECHNOLOGY_ADMIN )))
		{
			// check that the user is an I3 Technology administrator
			new UserPermissionsManager(m_user.getKey().intValue())
				.verifyPermission(ResourceTypeTechnology.getInstance(), "IN",
						new Permission[]{UserPermissionsManager.ADMINISTRATE_INSTALL});
		}
		
		if ( ! net.sourceforge.retroweaver.runtime.java.lang.Boolean_.parseBoolean(request.getChildText (
				AUTHENTICATE_ONLY )))
		{
			// load instances
			response.addContent ( 
					ResourceTypeInstance.listInstancesByEnvironmentsPermissions(m_user));
		}
		
	}
}
