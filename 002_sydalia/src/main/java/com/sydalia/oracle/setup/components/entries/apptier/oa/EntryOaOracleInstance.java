package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An entry collecting oracle instances for ERP
 * Selects the oracle instance and whether it is rac
 */
public class EntryOaOracleInstance extends CollectionEntryDetectTable {

	// RAC marker
	private static final String RAC = "rac";
		
	/**
	 * Creates the entry
	 * 
	 * @param process the setup process
	 * @throws PssInternalException on error 
	 */
	public EntryOaOracleInstance(SetupProcess process) throws PssInternalException {
		super(process);
		
		// the proxy the server is loaded from
		addScope("detected-proxy-id");
		
		// obviously other required param
		addScope("collector-server-machine-name");		
	}

	/**
	 * Returns the name of the required field
	 */
	protected String getRequiredField() throws PssInternalException {
		return "oracle-instance-name";
	}
	
	/**
	 * Sets the RAC default of the collected instance
	 */
	protected void handleDefaults() throws PssInternalException { 
		// we get server name and instance name
		String server = getParameters().getParameterValue("collector-server-machine-name", false);
		// Both values are read as optional, so this method simply returns while either one is
		// still unknown.
		String instance = getParameters().getParameterValue(getRequiredField(), false);
		if (server == null || instance == null) {
			return;
		}

		// get the instance
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), server, false, false);
		// With the final flag false the lookup may return null, and in that case no RAC default is
		// set.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(
			dbServer, 
			RegisteredProductOracle.TECHNOLOGY_ORACLE, 
			instance, 
			false, 
			false);
		if (dbInstance == null)  {
			return;
		}

		// set the default
		getDefaults().setDefaultValue(RAC, isRac(dbInstance));
	}

	
	/**
	 * Builds the table of instances 
	 */
	protected void buildTable() throws PssInternalException {
		// get the server
		String server = getParameters().getParameterValue("collector-server-machine-name", true);

		// prepare the columns 
		setNames(getRequiredField(), RAC);
		
		DbProxy dbProxy = getSetupProcess().getProxy();
		// Here the last flag is true, unlike in handleDefaults, because a server must be present
		// once it has been collected.
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, server, false, true);
		for (DbInstance dbInstance : dbServer.getInstances(false).filterByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
			// Only instances that allow interpoint for OA are listed, the same filter used to
			// build the server list.
			if (InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductOracle.TECHNOLOGY_OA)) {
				// The RAC flag is stored as the text "true" or "false", since each table cell is a
				// string.
				addRow(dbInstance.getName(), Boolean.toString(isRac(dbInstance)));
			}
		}
	}

	
	// checks whether the instance is RAC
	// returns true on RAC instance
	private boolean isRac(DbInstance dbInstance) throws PssInternalException {
		DbCluster dbCluster = dbInstance.getCluster();
		if (dbCluster == null) {
			return false;
		}
		// When the type is a string, it is compared with the text form of ClusterType.RAC, and a
		// null type gives false.
		return ClusterType.RAC.toString().equals(dbCluster.getType());
	}
}
