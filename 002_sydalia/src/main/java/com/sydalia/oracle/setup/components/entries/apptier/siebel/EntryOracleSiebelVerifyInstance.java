/*
 * Oracle variant of Siebel instance verification, run through the "or-siebel-verify" script with
 * the old stdout format. It passes the instance name to the script as "enterprise-name", and runs
 * and is mandatory only in an Oracle environment.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelVerifyInstance;

import org.jdom.Element;

public class EntryOracleSiebelVerifyInstance extends EntrySiebelVerifyInstance
{
	public EntryOracleSiebelVerifyInstance(SetupProcess setup) throws PssInternalException
	{
		super(setup);
		// Scoped because setAdditionalInputLines reads "instance-name".
		addScope("instance-name");
		addScope("detected-proxy-id");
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
	    return "or-siebel-verify";
    }

	protected void setAdditionalInputLines(ScriptInput input) throws PssInternalException
	{
		// The script receives the "instance-name" parameter value under the key "enterprise-name".
		input.addLine("enterprise-name", getParameters().getParameterValue("instance-name", true));
	}
	
	/**
	 * False keeps the old stdout format for this script.
	 */
	protected boolean supportNewScriptStdoutFormat()
	{
		return false;
	}
}
