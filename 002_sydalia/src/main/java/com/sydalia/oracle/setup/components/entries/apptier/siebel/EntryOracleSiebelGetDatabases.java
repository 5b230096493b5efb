/*
 * Oracle variant of the Siebel database lookup. It runs only when the proxy configuration reports
 * an Oracle environment, asks for Oracle-technology databases, and shows each instance as
 * "instance (server)". In EDIT mode the stored default instance name is rewritten into that same
 * combined form. EntryOracleSiebelGetSystemDetails.setInstanceServerDetails later splits such a
 * value back into its two parts.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetDatabases;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

import org.jdom.Element;

public class EntryOracleSiebelGetDatabases extends EntrySiebelGetDatabases
{
	
	public EntryOracleSiebelGetDatabases(SetupProcess setup) throws PssInternalException
	{
		super(setup);
		addScope("detected-proxy-id");
	}
	
	// Skipped outside an Oracle environment
	public Element invoke() throws PssInternalException
	{
		// Returning null instead of calling the base invoke is how this entry is skipped.
		ProxyConfiguration proxyConfig = new ProxyConfiguration(getSetupProcess().getProxy());
		if (!proxyConfig.isOracleEnvironment())
		    return null;

		return super.invoke();
	}
	
	// Mandatory only in an Oracle environment
	protected boolean isMandatory() throws PssInternalException
	{
		// Both conditions must hold: the base entry must be mandatory and the environment must be
		// Oracle.
		if(! super.isMandatory())
		    return false;
		
        ProxyConfiguration proxyConfig = new ProxyConfiguration(getSetupProcess().getProxy());
        return proxyConfig.isOracleEnvironment();
    }
	
	protected TechnologyCode getDatabasesTechnology()
	{
		return new TechnologyCodeOracle();
	}

	/**
	 * Appends the server name in parentheses; for instance "PROD" on server "db01" the row text
	 * becomes "PROD (db01)".
	 */
	protected void setDatabaseAdditionalDetails(Element row, DbInstance siebelDatabase) throws PssInternalException
	{
		Element databaseInstanceNameElement = row.getChild(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
		String datasbaseInstanceName = databaseInstanceNameElement.getText();
		String datasbaseServerName = siebelDatabase.getServer().getName();
		databaseInstanceNameElement.setText(datasbaseInstanceName + " (" + datasbaseServerName + ")");
	}
	
	protected void handleDefaults() throws PssInternalException
	{
		// Base defaults are applied first, so the combined value below replaces the plain instance
		// name they set.
		super.handleDefaults();
		// Only in EDIT mode, where defaults hold separately stored instance and server names.
		if(getSetupProcess().getMode().equals(FactorySetupMode.EDIT))
		{
			Defaults defaults = getDefaults();
			String databaseServerName = defaults.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME);
			String databaseInstanceName = defaults.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
			
			// Built in the same "instance (server)" form as the table rows, e.g. "PROD" and "db01"
			// give "PROD (db01)".
			Parameter databaseInstanceNameParameter = new Parameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, databaseInstanceName + " (" + databaseServerName + ")");
			defaults.setDefaultValue(databaseInstanceNameParameter, true);
		}
	}
}
