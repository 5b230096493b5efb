package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The entry verifies that a server with a given name is not visible on the proxy
 * under another name
 * 
 * It will be used to make sure we do not create duplicate servers ...
 */
public class EntryOaOracleInstanceServerValidate extends CollectionEntryNoResponse {

	/**
	 * Creates the entry
	 * 
	 * @param process the setup process
	 * @throws PssInternalException on error 
	 */
	public EntryOaOracleInstanceServerValidate(SetupProcess process) throws PssInternalException {
		super(process);
		
		// with which server we verify?
		addScope("instance-server-machine-name");
	}

	/**
	 * Executes the entry
	 * 
	 * @throws PssInternalException on error 
	 */
	protected void execute() throws PssInternalException {
		
		// get the name
		String instanceServer = getParameters().getParameterValue("instance-server-machine-name", true);
		
		// check if the name locates an existing server
		ServerLocator serverLocator = new ServerLocator(instanceServer, instanceServer, Integer.valueOf(0), 
			true,
			false,
			true,
			true,
			getSetupProcess().getProxy());
		// The same name is given to the locator as both of its first two arguments, so an existing
		// server can be matched by that name.
		DbServer dbServer = serverLocator.locate();
		// When no server is found, the name will create a new one and the check passes.
		if (dbServer == null) {
			return;
		}

		// if names are the same that is OK
		if (dbServer.getName().equals(instanceServer)) {
			return;
		}
		
		// if names are not the same throw an error
		InfraException e = new InfraException(17743, "use another server name");
		e.setParameter("name", instanceServer);
		e.setParameter("existing", dbServer.getName());
		throw e;	
	}

}
