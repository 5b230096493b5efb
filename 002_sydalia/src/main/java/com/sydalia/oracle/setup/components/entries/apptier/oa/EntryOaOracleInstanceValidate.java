package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Makes sure that interpoint is allowed for the selected oracle instance
 */
public class EntryOaOracleInstanceValidate extends CollectionEntryNoResponse {

	/**
	 * Creates the entry
	 * 
	 * @param process the setup process
	 * @throws PssInternalException on error 
	 */
	public EntryOaOracleInstanceValidate(SetupProcess process) throws PssInternalException {
		super(process);
		
		// the proxy must be known
		addScope("detected-proxy-id");
		
		// Both names must be collected before execute runs, since it reads them as required.
		addScope("collector-server-machine-name");
		addScope("oracle-instance-name");
	}

	
	/**
	 * Executes the entry
	 * 
	 * @throws PssInternalException on error 
	 */
	protected void execute() throws PssInternalException {
		// we get server name and instance name
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		String instance = getParameters().getParameterValue("oracle-instance-name", true);

		// get the instance
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), server, false, true);
		// With the final flag true the instance must exist, so the interpoint check below always
		// receives an instance.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(
			dbServer, 
			RegisteredProductOracle.TECHNOLOGY_ORACLE, 
			instance, 
			false, 
			true);
		// This repeats, for the chosen instance, the interpoint filter used when the servers and
		// instances were listed.
		InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductOracle.TECHNOLOGY_OA);
	}

}
