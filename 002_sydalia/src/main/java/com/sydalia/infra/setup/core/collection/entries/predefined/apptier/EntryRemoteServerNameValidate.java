/*
 * Syntax-priority check that the instance server machine name does not locate a server already
 * recorded under a different name.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryRemoteServerNameValidate extends CollectionEntryNoResponse {
  public EntryRemoteServerNameValidate(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("instance-server-machine-name");

	}

	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
	    return CollectionEntryPriority.SYNTAX;
	}
	protected void execute() throws PssInternalException
	{
		String  instanceServerName = getParameters().getParameterValue("instance-server-machine-name", true);

		// The same name is passed as both of the first two locator arguments, with port 0 and the
		// setup process's proxy.
		ServerLocator locator = new ServerLocator(instanceServerName, instanceServerName, Integer.valueOf(0), true, false, true, true, getSetupProcess().getProxy());

		DbServer foundServer = locator.locate();
		// A null result, or an exact case-sensitive name match, passes. Only a located server
		// whose stored name differs raises the error, for example input "a" locating a server
		// stored as "b".
		if (foundServer != null && !foundServer.getName().equals(instanceServerName))
		{
			throw getAlreadyExistsError(instanceServerName, foundServer.getName());
		}
	}
	/**
	 * Returns the exception instead of throwing it, so the caller decides when to throw. It names
	 * both the requested and the existing server.
	 */
	public static InfraException getAlreadyExistsError(String instanceServerName, String foundServerName)
	{
	    InfraException exp = new InfraException(null,"server already exists in different name");
	    exp.setErrorNumber(17630);
	    exp.setParameter("name", instanceServerName);
	    exp.setParameter("exist", foundServerName);
	    return exp;
	}

}
