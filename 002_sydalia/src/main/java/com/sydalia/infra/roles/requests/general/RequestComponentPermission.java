/*
 * Answers whether a user holds the permission that a system component requires. The component is
 * looked up from the request and the mandatory user-id is loaded through Users. The component's
 * own check then produces the boolean written to the response.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.roles.core.component.I3PermissionComponent;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestComponentPermission implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "component-permission" ;

	public void doWork ( Element request, Element response )
			throws Throwable
	{
		// load the component from the request
		I3PermissionComponent permissionComponent =
				SystemPermissionComponents.getComponent ( request ) ;

		// get the user
		int userId = XmlUtility.getChildTextMandatoryAsInt ( request, "user-id" ) ;
		User user = Users.getInstance().loadUserById ( userId ) ;

		boolean permitted = permissionComponent.permittedToUserByPermission ( user ) ;
		// The answer is written as the literal text true or false inside a has-permission element.
		response.addContent ( new Element ( "has-permission" ).setText (
				Boolean.toString ( permitted ) ) ) ;
	}

	public InputStream getReturnedStream () throws Throwable
	{
		return null ;
	}
}
