/*
 * Changes the account that services run under on a chosen server, then restarts the local agent
 * when that server is the main installation's server. doWork reads the server, the authentication
 * mode and the services list from the arguments. A mode ending in user also needs a user, a domain
 * and a password, while a mode ending in localsystem needs none of these. It converts the list
 * into a name array and hands everything to ServicesManager.update.
 */
package com.sydalia.infra.cli.drivers.services;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

public class DriverServicesAuthenticationUpdate extends ScriptDriver
{

	/************************************************************************
	 * Adds the valid arguments for this driver.
	 * @throws PssInternalException
	 */

	protected void addValidArguments ( ) throws PssInternalException
	{
		getArguments ( ).addValidArgument ( "server" );
		getArguments ( ).addValidArgument ( "proxy-alias" );

		getArguments ( ).addValidArgument ( "services" );
		getArguments ( ).addValidArgument ( "authentication-mode" );
		getArguments ( ).addValidArgument ( "authentication-user" );
		getArguments ( ).addValidArgument ( "authentication-domain" );
		getArguments ( ).addValidArgument ( "authentication-clear-password" );
		getArguments ( ).addValidArgument ( "authentication-encrypted-password" );
	}

	/*****************************************************************
	 * Updates the authentication of the given services.
	 */

	public void doWork ( ) throws PssInternalException
	{
		DbServer dbServer = getArguments ( ).getServerByArgumentUsingProxyIfRequired ( true, false );
		String mode = getArguments ( ).getArgument ( "authentication-mode", true );
		String services = getArguments ( ).getArgument ( "services", true );
		String user = null;
		String password = null;
		String domain = null;

		// For example, any mode ending in user needs all three values, while one ending in
		// localsystem leaves them null; any other mode fails with 17704.
		if ( mode.endsWith ( "user" ) )
		{
			user = getArguments ( ).getArgument ( "authentication-user", true );
			// The password is read through the parameters view, which returns it in encrypted
			// form.
			password = getArguments ( ).toParameters ( ).getPasswordParameterValueAsEncrypted ( "authentication-encrypted-password", true );
			domain = getArguments ( ).getArgument ( "authentication-domain", true );
		}
		else if ( !mode.endsWith ( "localsystem" ) )
			throw new InfraException ( 17704, "invalid mode" );

		// all, in any letter case, is passed on as an empty array; otherwise the names come from
		// the space-separated list, so svcA svcB gives two entries.
		String[] servicesNames = new String[0];
		if ( !services.equalsIgnoreCase ( "all" ) )
		{
			List<String> servicesNamesList = EnhancedList.fromNiceString ( services, " " ).getRaw ( );
			servicesNames = new String[servicesNamesList.size ( )];
			for ( int i = 0; i < servicesNames.length; i++ )
				servicesNames[i] = servicesNamesList.get ( i );
		}

		ServicesManager manager = new ServicesManager ( dbServer, servicesNames );
		manager.update ( mode, user, password, domain );
		
		// Matching ids mean the updated server is the main installation's server, and only then is
		// the local infrastructure agent restarted.
		if ( RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer ( ).getId ( ) == dbServer.getId ( ) )
			new LocalInfraAgent ( ).restart ( 12000L, true );
	}
}
