/*
 * Oracle variant of the check that the Siebel database instance is installed. It runs and is
 * mandatory only in an Oracle environment. It resolves the selected instance by splitting the
 * combined "instance (server)" text, loading the server by proxy and name, then loading the Oracle
 * instance on it.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelVerifyDbInstanceInstalled;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

import org.jdom.Element;

public class EntryOracleSiebelVerifyDbInstanceInstalled extends EntrySiebelVerifyDbInstanceInstalled
{
	public EntryOracleSiebelVerifyDbInstanceInstalled(SetupProcess setup) throws PssInternalException
	{
		super(setup);
		addScope("detected-proxy-id");
		// The server name is scoped because getDatabaseInstance reads it after the split.
		addScope(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME);
	}
	
	// Skipped outside an Oracle environment
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration proxyConfig = new ProxyConfiguration(getSetupProcess().getProxy());
		if (!proxyConfig.isOracleEnvironment())
		   return null;
		
		return super.invoke();
	}
	
	// Mandatory only in an Oracle environment
	protected boolean isMandatory() throws PssInternalException
	{
	    if(! super.isMandatory())
	        return false;
	    
		ProxyConfiguration proxyConfig = new ProxyConfiguration(getSetupProcess().getProxy());
		return proxyConfig.isOracleEnvironment();
    }
	
	public DbInstance getDatabaseInstance(String databaseDetails) throws PssInternalException
	{
		// Splitting first means the two reads below see the separate instance and server names; if
		// the text has no parentheses, they return whatever the parameters already held.
		EntryOracleSiebelGetSystemDetails.setInstanceServerDetails((SetupProcessTierSiebel)getSetupProcess(), databaseDetails);
		
		String dbServerName = getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, true);
		databaseDetails = getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), dbServerName, false, true);
		// Looks up the instance only on the server just loaded, and only among Oracle-technology
		// instances.
		DbInstance databaseInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, databaseDetails, false, true);
		
		return databaseInstance;
	}
}
