/*
 * Oracle variant of Siebel system-detail detection, run through the "or-siebel-detect" script with
 * no extra input lines and the old stdout format. Before the base execute runs, the combined
 * "instance (server)" value is split into separate instance and server parameters. It runs and is
 * mandatory only in an Oracle environment.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetSystemDetails;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

import org.jdom.Element;

public class EntryOracleSiebelGetSystemDetails extends EntrySiebelGetSystemDetails
{
	public EntryOracleSiebelGetSystemDetails(SetupProcess setup) throws PssInternalException
	{
		super(setup);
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
	
	protected String getServiceIdForScript()
	{
		return "or-siebel-detect";
    }

	/**
	 * Intentionally empty: this variant adds no lines to the script input.
	 */
	protected void setAdditionalInputLines(ScriptInput input) throws PssInternalException
	{}
	
	protected void execute() throws PssInternalException
	{
		// The instance parameter may still hold the combined text shown by
		// EntryOracleSiebelGetDatabases.
		String databaseDetails = getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
		// Runs before super.execute so the parameters already hold the split values when the base
		// code runs.
		setInstanceServerDetails((SetupProcessTierSiebel)getSetupProcess(), databaseDetails);
		super.execute();
	}
	
	// Splits "instance (server)" into the instance and server parameters
	public static void setInstanceServerDetails(SetupProcessTierSiebel setup, String databaseDetails) throws PssInternalException
	{		
		int indexLeftParenthesis = databaseDetails.indexOf("(");
		int indexRightParenthesis =  databaseDetails.indexOf(")");
				
		if(indexLeftParenthesis == -1 || indexRightParenthesis == -1)
			return;
		
		String databaseInstanceName = databaseDetails.substring(0, indexLeftParenthesis).trim();
		String databaseServerName = databaseDetails.substring(indexLeftParenthesis + 1, indexRightParenthesis).trim();
		
		setup.getParameters().setParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, databaseInstanceName);
		setup.getParameters().setParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, databaseServerName);
	}

	/**
	 * False keeps this variant on the old script stdout format.
	 */
	protected boolean supportNewScriptStdoutFormat()
	{
		return false;
	}
}
