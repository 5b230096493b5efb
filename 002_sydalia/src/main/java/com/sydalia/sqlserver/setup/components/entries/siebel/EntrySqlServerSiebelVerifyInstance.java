/*
 * Runs the base Siebel verification only when the proxy is a SQL Server environment, and returns
 * null otherwise. It feeds the script extra input built from setup parameters. Besides
 * detected-proxy-id, it is scoped on the Siebel database instance name parameter, which it later
 * reads and sends as the SQL instance name.
 */
package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelVerifyInstance;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

import org.jdom.Element;

/**
 * This class is used to verify the siebel database details on a SQL Server proxy
 * by running the "sq-siebel-verify" script on the collector server.
 */
public class EntrySqlServerSiebelVerifyInstance extends EntrySiebelVerifyInstance
{

	public EntrySqlServerSiebelVerifyInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

		// don't run unless we're on an SQL proxy
		if (!proxyConfiguration.isSqlServerEnvironment( ))
			return null;

		return super.invoke();
	}

	@Override
	protected String getServiceIdForScript()
	{
		return "sq-siebel-verify";
	}

	@Override
	protected void setAdditionalInputLines(ScriptInput scriptInput) throws PssInternalException
	{
		String siebelServer = getParameters().getParameterValue("collector-server-machine-name",true);
		// The collector server name is resolved to a stored server on this proxy so that its
		// installation folder can be sent to the script.
		DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), siebelServer, false, true);
		
		// The installation folder goes in first as a line with no key, ahead of the keyed lines,
		// so the script receives it before them.
		scriptInput.addLineWithoutValue(server.getInstallationFolder());
		
		scriptInput.addLine("siebel-server", siebelServer  );
		// The value comes from the same parameter that the constructor added to the scope.
		scriptInput.addLine("sql-instance-name", getParameters().getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME,true));
	}
	
	@Override
	protected boolean supportNewScriptStdoutFormat( )
	{
		return true;
	}
	
}
