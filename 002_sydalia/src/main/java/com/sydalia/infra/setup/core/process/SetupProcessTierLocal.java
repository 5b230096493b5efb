package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Generic Setup process for application tiers installed on the collector server.
 * <p>
 * The instance server name is kept in the collector server machine name parameter.
 */
public abstract class SetupProcessTierLocal extends SetupProcessTierWithCollector {
	
	/**
	 * Local tiers run on the collector server, so the instance server is read from the collector
	 * server parameter.
	 */
	@Override
	public String getInstanceServerNameParameterName() throws PssInternalException {
		// every local instance uses the collector server name parameter
		
		return "collector-server-machine-name";
	}
	
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		DbInstance dbInstance;
		
		// The instance must exist on the collector server; its server name is then written back so
		// later steps use the stored name.
		dbInstance = DbInstance.loadByServerTechnologyAndName(
				getInstanceDbServer(),
				getInstanceTechnology(),
				getInstanceName(),
				true,
				true
			);
		
		// Set the collector server name from the instance server
		
		getParameters().setParameter("collector-server-machine-name", 
				dbInstance.getServer().getName());
		
		// Load the main server parameters of the given instance.
		
		SetupProcessServer.loadServerParameters(dbInstance.getServer(), getParameters(), blockByServerVersion, false, loadPasswords);
	}
	
	
	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		
		SetupProcessServer.removeServerNonUserParameters(getParameters());
	}
}
