/*
 * The constructor lists six parameters as scope. execute takes the collector server from the setup
 * process, so it requires a SetupProcessTierWeb. It writes the lines in a fixed order
 * (installation folder, server type, site name, the SSL block, then the authentication block) and
 * runs the script on that same server.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;

/**
 * Verifies that the collector server can reach the web site with the chosen SSL and user
 * authentication settings, by the "ww-verify-connection-parameters" script. SSL and
 * authentication lines are sent only when they are turned on.
 */
public class EntryWebVerifyConnectionParameters extends CollectionEntryVerifierNoResponse
{
	public EntryWebVerifyConnectionParameters(SetupProcess process) throws PssInternalException
	{
		super(process, null);

		addScope("collector-server-machine-name");
		addScope("web-type");
		addScope("web-ports");
		addScope("web-use-special-ssl-configuration");
		addScope("web-ssl-use-client-certification");
		addScope("web-server-uses-authentication");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		// The cast throws ClassCastException if this entry runs under any other process type.
		DbServer dbServer = ((SetupProcessTierWeb) getSetupProcess()).getCollectorDbServer();

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("i3root", dbServer.getInstallationFolder());
		input.addLine("server-type", parameters.getParameterValue("web-type", true));
		// A missing site name is sent as an empty string rather than left out, so this line is
		// always present.
		input.addLine("site-name", parameters.getParameterValueWithDefault("web-site-name", ""));

		boolean useSsl = parameters.getParameterValueAsBooleanWithDefault("web-use-special-ssl-configuration", false);
		// The use-ssl flag is sent whether it is true or false; only the lines that depend on it
		// are conditional. With SSL off, the cipher list and every certificate line are skipped.
		input.addLine("use-ssl", useSsl);
		if (useSsl)
		{
			input.addLine("cipher-list", parameters.getParameterValueWithDefault("web-special-ssl-ciphers", ""));
			boolean useCertificate = parameters.getParameterValueAsBooleanWithDefault("web-ssl-use-client-certification", false);
			input.addLine("use-client-certificate", useCertificate);
			// The three certificate lines are sent only when SSL and client certification are both
			// on. With SSL off, the certification parameter is never read.
			if (useCertificate)
			{
				input.addLineDirect("web-ssl-client-certification-path", parameters);
				input.addLineDirect("web-ssl-client-certification-encrypted-password", parameters);
				input.addLineDirect("web-ssl-client-certification-key-path", parameters);
			}
		}

		boolean useAuthentication = parameters.getParameterValueAsBooleanWithDefault("web-server-uses-authentication", false);
		// Authentication is decided apart from SSL, so the input can hold both blocks, either one,
		// or neither.
		input.addLine("use-user-authentication", useAuthentication);
		if (useAuthentication)
		{
			input.addLineDirect("web-server-i3-user-name", parameters);
			input.addLineDirect("web-server-i3-encrypted-password", parameters);
			// The domain is the only authentication value with a default. The user, the password
			// and the method all go through addLineDirect.
			input.addLine("web-server-domain", parameters.getParameterValueWithDefault("web-server-domain", ""));
			input.addLineDirect("web-server-method", parameters);
		}

		runScript(getSetupProcess(), "ww-verify-connection-parameters", input, dbServer);
	}
}
