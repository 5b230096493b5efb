/*
 * Runs the Siebel system-details detection from the base entry only when the proxy's configuration
 * reports a SQL Server environment, and otherwise returns null without running it. It gives the
 * base class the script service id, one extra input line naming the collector server machine, and
 * support for the newer stdout format.
 */
package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetSystemDetails;

import org.jdom.Element;

public class EntrySqlServerSiebelGetSystemDetails extends EntrySiebelGetSystemDetails
{
	public EntrySqlServerSiebelGetSystemDetails(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		// The configuration is built on each call from the setup process's current proxy.
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

		// don't run unless we're on a sqlserver proxy
		if (!proxyConfiguration.isSqlServerEnvironment( ))
			return null;

		return super.invoke();
	}

	@Override
	protected String getServiceIdForScript()
	{
		return "sq-siebel-detect";
	}

	@Override
	protected void setAdditionalInputLines(ScriptInput scriptInput) throws PssInternalException
	{
	    // The collector server machine name is sent to the script under the siebel-server key.
	    String siebelServer = getParameters().getParameterValue("collector-server-machine-name",true);
	    scriptInput.addLine("siebel-server", siebelServer );
	}

	@Override
	protected boolean supportNewScriptStdoutFormat( )
	{
	    return true;
	}
	
}
