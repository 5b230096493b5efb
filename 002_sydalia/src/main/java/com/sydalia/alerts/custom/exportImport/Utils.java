package com.sydalia.alerts.custom.exportImport;

import com.sydalia.alerts.custom.exportImport.db.ConnectionHelper;

/**
 * Helpers of the custom alerts commands.
 */
public class Utils
{
	/**
	 * Opens the database access of a command line run, on the main or on a proxy alike: the "pw"
	 * pool of the server it runs on. Fails before any table is touched when that database is down.
	 */
	public static void setupAsMainOrProxyForCLI()
	{
		// One connection is taken and returned only to prove the pool answers; its
		// RuntimeException stops the command.
		ConnectionHelper.closeConnection(ConnectionHelper.getConnection(true));
	}
}
