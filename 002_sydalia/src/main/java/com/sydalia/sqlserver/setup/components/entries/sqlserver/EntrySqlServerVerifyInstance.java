/*
 * Verifies a SQL Server instance by running the sq-verify-instance script against the collector
 * database server. It then force-writes the detected host as instance-server-machine-name and the
 * version as sqlserver-version. isScopeExist strips the credential scopes and re-adds them, so SQL
 * user and OS credential parameters are required only when the authentication type and the process
 * call for them. The static runScript builds the script input from the setup process alone.
 * execute runs it and hands the results to extricateResults, which falls back to existing
 * parameters when the script did not need to run.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationNt;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationSql;

import java.util.LinkedList;

/**
 * We will be verifying SQL Server Instance and this will also get servers information
 * such as instance-server-machine-name and sqlserver-version
 */
public class EntrySqlServerVerifyInstance extends CollectionEntryVerifierNoResponse
{
	public EntrySqlServerVerifyInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("collector-server-machine-name");
		addScope("sqlserver-authentication");
	}

	protected boolean isScopeExist(boolean silent) throws PssInternalException
	{
		// Clear out all variable scopes if already added
		removeScope("sqlserver-i3-user");
		removeScope("sqlserver-i3-encrypted-password");
		removeScope("os-user");
		removeScope("os-domain");
		removeScope("os-encrypted-password");
		// The base check runs first with only the fixed scopes, so sqlserver-authentication is
		// read only after the base check has passed.
		if (!super.isScopeExist(silent)) 
			return false;

		// Add i3 credentials scopes for SQL authentication
		String authentication = getParameters().getParameterValue("sqlserver-authentication", true);
		// equals is called on a new SQL authentication object with the parameter string. Only a
		// match adds the user and encrypted password scopes.
		if (new SqlServerAuthenticationSql().equals(authentication))
		{
			addScope("sqlserver-i3-user");
			addScope("sqlserver-i3-encrypted-password");
		}
		
		// Add OS credentials scopes if required
		SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
		if(process.isOsAuthenticationRequired(false))
		{
			addScope("os-user");
			addScope("os-domain");
			addScope("os-encrypted-password");
		}
		
		// Runs the base check again so that any credential scopes just added are also checked.
		return super.isScopeExist(silent);
	}

	/**
	 * Builds the script input in a fixed order: the instance path under the collector machine, the
	 * instance name, the authentication type, the credentials, the OS credentials, two result
	 * paths and the version-check flag. It then invokes the script and returns it so the caller
	 * can read the results.
	 */
	public static Script runScript(SetupProcess setupProcess) throws PssInternalException
	{
		SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) setupProcess;

		// Invoke a rule that will obtain data for data collection from the instance.
		// The version and the instance server come back as the parameters.
		ScriptInput input = new ScriptInput();

		input.setAutoInput(false);
		// For example, a collector host "db01" produces the line \instances\sql-server\db01.
		input.addLineWithoutValue("\\instances\\sql-server\\" + process.getParameters().getParameterValue("collector-server-machine-name", true));
		input.addLineWithoutValue(process.getParameters().getParameterValue("instance-name", true));

		// Authentication type
		input.addLine("authentication", process.getParameters().getParameterValue("sqlserver-authentication", true));

		// SQL credentials only
		String authentication = process.getParameters().getParameterValue("sqlserver-authentication", true);
		// With the NT type, only the username and the clear password parameter name are sent,
		// without values. Otherwise the SQL user value is sent, and the encrypted password is
		// added directly from the process.
		if (new SqlServerAuthenticationNt().equals(authentication))
		{
			input.addLineWithoutValue("username");
			input.addLineWithoutValue(Parameters.getClearParameterName("sqlserver-i3-encrypted-password"));
		}
		else
		{
			input.addLine("username", process.getParameters().getParameterValue("sqlserver-i3-user", true));
			input.addLineDirect("sqlserver-i3-encrypted-password", process);
		}

		// OS credentials
		if (process.isOsAuthenticationRequired(false))
		{
			input.addLineDirect("os-user", process);
			input.addLineDirect("os-domain", process);
			input.addLineDirect("os-encrypted-password", process);
		}
		else
		{
			// When OS authentication is not required, the OS fields are still sent, with empty
			// values, so those lines are present in both cases. The password line uses its clear
			// parameter name.
			input.addLine("os-user", "");
			input.addLine("os-domain", "");
			input.addLine(Parameters.getClearParameterName("os-encrypted-password"), "");
		}

		// The places where the detected instance server and version will be placed
		input.addLineWithoutValue("/products/i3fp/install/properties/result/instance-server");
		input.addLineWithoutValue("/products/i3fp/install/properties/result/instance-version");
		input.addLine("ischeckversion", "true");

		ScriptCollection script = new ScriptCollection(process, "sq-verify-instance", input, process.getCollectorDbServer());
		script.invoke();
		return script;
	}

	protected void execute() throws PssInternalException
	{
		Script script = runScript(getSetupProcess());

		LinkedList<ScriptResult> results = script.getScriptResults();
		extricateResults(results, script.isRunScriptRequired());
	}
	
	/**
	 * Obtains both values either from detection results or, when no run was required, from the
	 * parameters. It then resolves the host through ServerLocator and force-writes both
	 * parameters.
	 */
	private void extricateResults(LinkedList<ScriptResult> results, boolean runScriptRequired) throws PssInternalException
	{
		// Grab the returned instance server
		String instanceServer = "";
		String instanceVersion = "";

		if (runScriptRequired)
		{
			// Null results from a required run are an error. An empty list is not, and leaves both
			// values as empty strings.
			if (results == null)
				throw new InfraException(null, "Unable to verify instance, Script return no response.");

			for (ScriptResult result : results)
			{
				// Not a detection section
				if (!(result instanceof ScriptResultDetect))
					continue;

				String name = ((ScriptResultDetect) result).getDetectedName();
				String value = ((ScriptResultDetect) result).getDetectedValue();
	
				// Matching is by suffix: a detected name ending in "version" sets the version, and
				// one ending in "instance-server" sets the host in lower case.
				if (name.endsWith("version"))
					instanceVersion = value;
	
				if (name.endsWith("instance-server"))
					instanceServer = EnhancedString.lower(value);
			}
		}
		else
		{
			// An existing instance-server-machine-name takes priority. Otherwise the host is the
			// part of instance-name before the first backslash, so "HOST01\SQLEXPRESS" gives
			// "host01" after lowercasing, and a name without a backslash is used whole.
			instanceServer = getParameters().getParameterValue("instance-server-machine-name", false);
			if (instanceServer == null)
			{
				instanceServer = getParameters().getParameterValue("instance-name", true);
				int slashPos = instanceServer.indexOf('\\');
				if (slashPos != -1)
					instanceServer = instanceServer.substring(0, slashPos);
			}
			instanceServer = EnhancedString.lower(instanceServer);
			// This branch records a fixed version string, since no detection took place.
			instanceVersion = "9.00.2047.00";
		}
		
		// Add the fully qualified name to the parameter if it is successful.
		ServerLocator sl = new ServerLocator(instanceServer, instanceServer, Integer.valueOf(0), true, false, true, true, getSetupProcess().getProxy());
		DbServer server = sl.locate();
		if (server != null)
			instanceServer = server.getName();

		Parameter	parameter;
		// instance-server-machine-name is overridden even if it already has a value
		parameter = new Parameter("instance-server-machine-name", instanceServer);
		setParameterAndForceDefaults(parameter);
		
		// sqlserver-version is forced the same way, so an empty version is written when a required
		// run detected none.
		parameter = new Parameter("sqlserver-version", instanceVersion);
		setParameterAndForceDefaults(parameter);			
	}
}
