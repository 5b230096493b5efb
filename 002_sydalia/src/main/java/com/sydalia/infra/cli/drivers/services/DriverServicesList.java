package com.sydalia.infra.cli.drivers.services;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Lists the services of the server chosen by "server" or "proxy-alias".
 */
public class DriverServicesList extends ScriptDriver
{

	/************************************************************************
	 * Adds the valid arguments for this driver.
	 * @throws PssInternalException
	 */

	protected void addValidArguments ( ) throws PssInternalException
	{
		getArguments ( ).addValidArgument ( "server" );
		getArguments ( ).addValidArgument ( "proxy-alias" );
	}

	/*****************************************************************
	 * Returns true if previous versions of an existing agent are allowed.
	 * @return Returns true if previous versions of an existing agent are allowed.
	 * @throws PssInternalException
	 */

	protected boolean isPreviousVersionAllowed ( ) throws PssInternalException
	{
		// Allows listing when the existing agent is an earlier version.
		return ( true );
	}

	/*****************************************************************
	 * Lists the services of the given server.
	 */

	public void doWork ( ) throws PssInternalException
	{
		DbServer dbServer = getArguments ( ).getServerByArgumentUsingProxyIfRequired ( true, false );
		ServicesManager manager = new ServicesManager ( dbServer );
		manager.list ( );
	}
}
