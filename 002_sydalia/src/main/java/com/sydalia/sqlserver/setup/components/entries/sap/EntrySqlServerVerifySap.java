/*
 * Verifies the SAP connection settings by running the sq-verify-sap script on the collector
 * database server, under the verify-advanced identifier given to the base verifier. It is
 * mandatory only when the base class agrees and the addon answer is true. invoke returns null
 * outside a SQL Server environment, and execute returns early when the addon was not requested.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

import org.jdom.Element;

public class EntrySqlServerVerifySap extends CollectionEntryVerifierNoResponse
{
	public EntrySqlServerVerifySap(final SetupProcess setup) throws PssInternalException
	{
		super(setup, "verify-advanced");
		addScope("install-sap-inter-point");
		addScope("sqlserver-sap-default-application-server");
		addScope("sqlserver-sap-system-name");
		addScope("sqlserver-sap-system-number");
		addScope("sqlserver-sap-user");
		addScope("sqlserver-sap-encrypted-password");
		addScope("sqlserver-sap-client-id");
		addScope("detected-proxy-id");
	}

	/**
	 *
	 * @return True if section is mandatory.
	 */
	@Override
	public boolean isMandatory() throws PssInternalException
	{
		if (!super.isMandatory())
		{
			return false;
		}
		// Unlike EntrySqlServerSapSyntax, this reads the answer through getParameterValueAsBoolean
		// rather than the WithDefault variant.
		if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
		{
			return true;
		}
		return false;
	}

	@Override
	public Element invoke() throws PssInternalException
	{
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
		if (!proxyConfiguration.isSqlServerEnvironment())
		{
			return null;
		}
		return super.invoke();
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The cast requires the running setup to be a SetupProcessTierSqlServer. Any other process
		// type fails with a ClassCastException before the addon answer is read.
		final SetupProcessTierSqlServer sqlProcess = (SetupProcessTierSqlServer) getSetupProcess();
		final Parameters parameters = getParameters();
		if (!parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
		{
			return;
		}
		final ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("system_id", parameters.getParameterValue("sqlserver-sap-system-name", true));
		input.addLine("default-app-server", parameters.getParameterValue("sqlserver-sap-default-application-server", true));
		input.addLine("system-number", parameters.getParameterValue("sqlserver-sap-system-number", true));
		input.addLine("username", parameters.getParameterValue("sqlserver-sap-user", true));
		// The password goes through addPasswordLine with its stored encrypted value, while the
		// other five settings are added as ordinary lines under their script keys.
		input.addPasswordLine("password", parameters.getParameterValue("sqlserver-sap-encrypted-password", true));
		input.addLine("client-id", parameters.getParameterValue("sqlserver-sap-client-id", true));
		// The script runs for the SQL Server process against the collector database server that
		// this process reports.
		runScript(sqlProcess, "sq-verify-sap", input, sqlProcess.getCollectorDbServer());
	}
}
