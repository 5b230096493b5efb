package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The infra database side of moving the i3fp (the infrastructure focal) to another server.
 */
public class MoveFocalI3fp
{
	/**
	 * The server row, its registry and the proxy entry take the new server's name.
	 */
	public static void updateInfraDb(DbProxy proxy, String oldServer, String newServer, boolean keepOldFullName) throws PssInternalException
	{
		// Both steps use the same old and new names. An exception in the first step stops the
		// proxy entry from being updated.
		RenameServer.loadRegistyAndUpdateDb(proxy, oldServer, newServer, keepOldFullName);
		RenameServer.updateProxyEntry(oldServer, newServer, proxy);
	}

	/**
	 * The aliases by which main reaches the focal points that stand on the server are resolved
	 * again, as "/proxy/ID/product_n_code/CODE/FP".
	 */
	public static void updateProxiesMain(DbServer server) throws PssInternalException
	{
		for (DbInstallation installation : server.getInstallations(true))
		{
			// Only focal installations get their alias resolved again; the others on the server
			// are skipped.
			if (installation.getType().getInstallationCode().equals(InstallationCode.FOCAL))
			{
				// For example, proxy id 7 and product code "X" give
				// "/proxy/7/product_n_code/X/FP".
				CacheUpdate.updateAlias("/proxy/" + server.getProxy().getId() + "/product_n_code/"
						+ installation.getProduct().getCode() + "/FP");
			}
		}
	}
}
