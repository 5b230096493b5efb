package com.sydalia.infra.files.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Names the package files that a component installation lays down on a server.
 */
public abstract class PackagesSpecifier
{
	/**
	 * @return the files of the component for the server
	 */
	public abstract TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException;

	/**
	 * @param subComponentCode the part of the component whose files are wanted (such as the JRE)
	 * @return the files of that part, or null when the component has no such part
	 */
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server, String subComponentCode) throws PssInternalException
	{
		// The default has no sub-component for any code. A subclass that has sub-components
		// overrides this, and callers must allow for null.
		return null;
	}
}
