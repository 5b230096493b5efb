/*
 * Runs add, edit and delete actions on users, as described in an XML parameters file named by the
 * roles-parametersfile argument. doWorkOnMainJvm parses the file and either treats the root as one
 * user or walks every user child, sending each element through handleUser. handleUser chooses
 * addUser, editUser or deleteUser, which build the password and role list and call Users with the
 * acting user from getUser. m_addedUsers carries the names added during the run to handleCache,
 * which must run after the user actions so the cleared roles cache and the change notice reflect
 * them.
 */
package com.sydalia.infra.cli.drivers.roles;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DriverUserActions extends DriverRunThroughMainLocally
{
	/**
	 * Element name of each user entry in a batch file; the indented constants name optional
	 * parameters read inside one user entry.
	 */
	public static final String USER = "user";
		public static final String USER_NEW_NAME = "user-new-name";
		public static final String USER_CLEAR_PASSWORD = "user-clear-password";
		public static final String USER_ENCRYPTED_PASSWORD = "user-encrypted-password";
		public static final String USER_ROLES = "user-roles";
	
	/**
	 * Parameter naming the requested operation; handleUser accepts only the three values below and
	 * rejects any other with error 17867.
	 */
	public static final String ACTION = "action";
		public static final String ACTION_ADD = "add";
		public static final String ACTION_EDIT = "edit";
		public static final String ACTION_DELETE = "delete";

	/**
	 * Lowercased names of users added in this run, minus any deleted later in the same run; handed
	 * to Users in handleCache.
	 */
	private LinkedList<String> m_addedUsers = new LinkedList<String> ( );



	/************************************************************************
	 * Adds the valid arguments for this driver.
	 * @throws PssInternalException
	 */

	@Override
	protected void addValidArguments ( ) throws PssInternalException
	{
		// Registered before the base arguments so doWorkOnMainJvm can read the parameters file
		// path.
		getArguments ( ).addValidArgument ( "roles-parametersfile" );
		super.addValidArguments ( );
	}

	/*****************************************************************
	 * executes the logic
	 * @throws PssInternalException 
	 */

	public void doWorkOnMainJvm ( ) throws PssInternalException
	{
		String parametersFile = getArguments ( ).getArgument ( "roles-parametersfile", true );
        Element root = new XmlBuilder ( parametersFile ).getRoot ( );
		// A file with no user children is read as a single user whose parameters sit directly
		// under the root.
		List<?> children = root.getChildren ( USER );
		boolean failedUsers = false;
		if ( children == null || children.size ( ) == 0 )
		{
			// single user
			handleUser ( root );
			// Reached only if handleUser did not throw, so a failed single-user action leaves the
			// cache untouched and propagates its exception.
			handleCache ( );
		}
		else
		{
			int actionsCounter = 0;
			LinkedList<String> errorMessages = new LinkedList<String> ( );
			Iterator<?> i = children.iterator ( );
			while ( i.hasNext ( ) )
			{
				Element curUser = ( Element ) i.next ( );
				try
				{
					// Incremented before the call so entries are numbered from 1; if the second of
					// three users fails, its error is recorded with number 2.
					actionsCounter++;
					handleUser ( curUser );
				}
				catch ( PssInternalException e )
				{
					CliLogger.getLogger ( ).fine ( "handling user failed, see log file for more details." );
					CliLogger.getLogger ( ).warning ( "1002301", e );
					// The element and its user-name parameter let the collected message identify
					// which user failed; the loop then goes on to the next user.
					DriverRoleActions.addError ( errorMessages, actionsCounter, curUser, "user-name", e );
					failedUsers =  true;
					CliLogger.getLogger ( ).fine ( "continuing to the next user..." );
				}
			}
			// Cleared once after the whole batch, even when some users failed, so the changes that
			// did succeed are seen.
			handleCache ( );
			if ( failedUsers )
			{
				// One summary error for the batch, carrying all collected messages; logging is
				// turned off on it because each failure was already logged as a warning inside the
				// loop.
				InfraException e = new InfraException ( null, "there were problems handling some of the users, see log file for more details." );
				e.setErrorNumber ( 17861 );
				e.setParameter ( "errors", DriverRoleActions.getErrors ( errorMessages ) );
				e.setPerformLog ( false );
				throw e;
			}
		}
	}
	
	/****************************************************************************
	 * Performs the action requested for a single user.
	 * @throws PssInternalException
	 */
	private void handleUser ( Element userRoot ) throws PssInternalException
	{
		Parameters userRootParams = ParametersXml.produce ( userRoot );
		String action = userRootParams.getParameterValue ( ACTION, true );
		String name = userRootParams.getParameterValue ( "user-name", true );
		// The lowercased name is what the LDAP check, the log lines and m_addedUsers use.
		name = EnhancedString.lower ( name );
		
		// With LDAP management on, the only action allowed is an edit of an admin user;
		// short-circuit evaluation means the user is loaded only when the action is an edit.
		if ( LDAPServices.isUsingLDAPManagment ( ) )
			if ( !action.equals ( ACTION_EDIT ) || !User.loadByName ( name ).adminUser ( ) )
			{
				InfraException e = new InfraException ( null, "LDAP configuration in registry is turned on, cannot perform users related operations via CLI." );
				e.setErrorNumber ( 17869 );
				throw e;
			}
		
		CliLogger.getLogger ( ).fine ( "handling user '" + name + "', performing " + action + " user..." );
		if ( action.equals ( ACTION_ADD ) )
		{
			addUser ( userRootParams );
			// Recorded only after addUser returns, so a failed add is not reported as added.
			m_addedUsers.add ( name );
		}
		else if ( action.equals ( ACTION_EDIT ) )
			editUser ( userRootParams );
		else if ( action.equals ( ACTION_DELETE ) )
		{
			deleteUser ( userRootParams );
			// Removes the name, so a user added and then deleted in the same batch is not reported
			// in handleCache.
			m_addedUsers.remove ( name );
		}
		else
		{
			InfraException e = new InfraException ( null, "unknown action." );
			e.setErrorNumber ( 17867 );
			e.setParameter ( ACTION, action );
			throw e;
		}
		CliLogger.getLogger ( ).fine ( action + " user '" + name + "' done." );
	}
	
	/****************************************************************************
	 * Clears the roles cache and reports the added users.
	 * @throws PssInternalException 
	 */
	private void handleCache ( ) throws PssInternalException
	{
		// clear roles and user cache
		RolesCache.clearCache ( false, true, null );
		// Passes the names collected by handleUser; in single-user mode this holds at most one
		// name.
		Users.getInstance ( ).informOracleDb2OnChange ( m_addedUsers );
	}
	
	/****************************************************************************
	 * Updates an existing user.
	 * @param userRootParams
	 * @throws PssInternalException 
	 */
	private void editUser ( Parameters userRootParams ) throws PssInternalException
	{
		String oldName = userRootParams.getParameterValue ( "user-name", true );
		// Optional; null when the user keeps the current name.
		String newName = userRootParams.getParameterValue ( USER_NEW_NAME, false );
		// Not mandatory for an edit, so this is null when neither password parameter is given.
		String password = getPassword ( userRootParams, false );
		UserRoles roles = new UserRoles ( );
		// Without user-roles, an empty UserRoles is still passed on to updateUser.
		ComplexParameter rolesParam = userRootParams.getParameterVerifyComplex ( USER_ROLES, false );
		if ( rolesParam != null )
			handleUserRoles ( roles, rolesParam );

		// The acting user comes from the i3-user argument, not from the parameters file.
		Users.getInstance ( ).updateUser ( oldName, newName, password, roles, getUser ( ) );
	}
	
	/****************************************************************************
	 * Returns the user running the command.
	 * @throws PssInternalException 
	 */
	private User getUser ( ) throws PssInternalException
	{
		// Loads the user named by the i3-user argument; add, edit and delete each pass it to Users
		// as the acting user.
		return User.loadByName (  getArguments ( ).getArgument ( "i3-user", true ) );
	}

	/****************************************************************************
	 * Adds a new user.
	 * @param userRootParams
	 * @throws PssInternalException 
	 */
	private void addUser ( Parameters userRootParams ) throws PssInternalException
	{
		String name = userRootParams.getParameterValue ( "user-name", true );
		// Mandatory here, so an add with neither password parameter fails with error 17870.
		String password = getPassword ( userRootParams, true );
		UserRoles roles = new UserRoles ( );
		ComplexParameter rolesParam = userRootParams.getParameterVerifyComplex ( USER_ROLES, false );
		if ( rolesParam != null )
			handleUserRoles ( roles, rolesParam );

		Users.getInstance ( ).addNewUser ( name, password, roles, getUser ( ) );
	}

	/****************************************************************************
	 * Adds the roles defined in the parameter to the user roles.
	 * @param roles
	 * @param rolesParam
	 * @throws PssInternalException 
	 */
	private void handleUserRoles ( UserRoles roles, ComplexParameter rolesParam ) throws PssInternalException
	{
		Iterator i = rolesParam.getSubParameters ( ).iterator ( );
		while ( i.hasNext ( ) )
		{
			ComplexSubParameter cur = ( ComplexSubParameter ) i.next ( );
			// Each sub-parameter must carry a role-name attribute; a name that cannot be resolved
			// makes getRole throw and stops the whole user action.
			Role role = getRole ( cur );
			roles.addToList ( role );
		}
	}

	/****************************************************************************
	 * returns role from parameter
	 * @param roleSubParam
	 * @return the role named in the parameter
	 * @throws PssInternalException 
	 */
	private Role getRole ( ComplexSubParameter roleSubParam ) throws PssInternalException
	{
		String roleName = roleSubParam.getAttributeValue ( "role-name", true );
		return Roles.getInstance ( ).getRoleByName ( roleName, true );
	}

	/****************************************************************************
	 * Returns the encrypted password, encrypting a clear password if given.
	 * @param userRootParams
	 * @param mandatory - true if a password must be specified
	 * @throws PssInternalException 
	 */
	private String getPassword ( Parameters userRootParams, boolean mandatory ) throws PssInternalException
	{
		// An encrypted password is used as given and takes precedence, so the clear password is
		// ignored when both are present.
		String result = userRootParams.getParameterValue ( USER_ENCRYPTED_PASSWORD, false );
		if ( result != null )
			return result;
		
		result = userRootParams.getParameterValue ( USER_CLEAR_PASSWORD, false );
		if ( result == null && mandatory )
		{
			InfraException e = new InfraException ( null, "'" + USER_ENCRYPTED_PASSWORD + "' or '" + USER_CLEAR_PASSWORD + "' must be specified" );
			e.setErrorNumber ( 17870 );
			e.setParameter ( "user-password", USER_ENCRYPTED_PASSWORD );
			e.setParameter ( USER_CLEAR_PASSWORD, USER_CLEAR_PASSWORD );
			throw e;
		}
		
		// A clear password is encrypted with I3Encrypt, so callers always receive the encrypted
		// form or null.
		if ( result != null )
			result = new I3Encrypt ( ).encrypt ( result );
		
		return result;
	}

	/****************************************************************************
	 * Deletes a user.
	 * @param userRootParams
	 * @throws PssInternalException 
	 */
	private void deleteUser ( Parameters userRootParams ) throws PssInternalException
	{
		String name = userRootParams.getParameterValue ( "user-name", true );
		// The user is deleted by the name as written in the file, with the acting user from
		// getUser.
		Users.getInstance ( ).deleteUser ( name, getUser ( ) );
	}

	/****************************************************************************
	 * Returns true if a permissions check is required to execute this driver. 
	 * @return false, no permissions check is required.
	 */
	protected boolean isPermissionsCheckRequired ( )
	{
		// Overrides the base class so no permission check is made before this driver runs.
		return ( false );
	}

}
