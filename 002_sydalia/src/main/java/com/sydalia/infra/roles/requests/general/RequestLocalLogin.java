package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.infraRequest.Login;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.roles.requests.users.RequestCheckUserPermission;
import com.sydalia.shared.util.dbms.QueryThreadData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestLocalLogin implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "local-login" ;
	public static final String CHECK_I3_PERMISSION = "check-i3-permission" ;

	/**
	 * Adds nothing to the response, so the caller learns the outcome from a normal return or a
	 * thrown exception. The caller's run-local flag is restored in finally, so an exception here
	 * never leaves the thread running local.
	 */
	public void doWork ( Element request, Element response )
			throws Throwable
	{
		// this thread is not the main thread
		MainThread.setMainThread ( false ) ;

		// save local of calling thread
		boolean local = QueryThreadData.isRunLocal () ;

		// define thread local
		QueryThreadData.setRunLocal ( true ) ;

		// do the work (local)
		try
		{
			// do work locally
			doWorkLocal ( request ) ;
		}
		finally
		{
			// restore local of calling thread
			QueryThreadData.setRunLocal ( local ) ;
		}
	}

	/**
	 * i3-user and i3-encrypted-password are both requested as mandatory, and the login runs before
	 * any permission check.
	 */
	private void doWorkLocal ( Element request )
			throws Throwable
	{
		// parameters object
		Parameters parameters =
				ParametersXml.produce ( request ) ;

		// get the user name
		String userName =
				parameters.getParameterValue (
						"i3-user", true ) ;

		// get the encrypted password
		String encryptedPassword =
				parameters.getPasswordParameterValueAsEncrypted (
						"i3-encrypted-password", true ) ;

		// perform login
		Login.performLogin ( userName, encryptedPassword, false );

		// check I3 permission - if required
		boolean checkPermissions =
				parameters.getParameterValueAsBooleanWithDefault (
						CHECK_I3_PERMISSION, false ) ;
		// The I3 permission check is opt-in and defaults to false, so a login-only request ends
		// here.
		if ( ! checkPermissions )
		{
			return ;
		}

		// get the user object
		User user = Users.loadUserByName ( userName, true ) ;
		
		// check the permissions
		RequestCheckUserPermission.runLocally ( user.getKey(), //user ID
						"TECHNOLOGY", //scope
						"IN", //resource type
						PermissionTypes.ADMINISTRATE.getValue(), //permission type
						PermissionOperations.INSTALL.getValue(), 
						true,
						true,
						null ) ;
	}

	public InputStream getReturnedStream () throws Throwable
	{
		return null ;
	}
}
