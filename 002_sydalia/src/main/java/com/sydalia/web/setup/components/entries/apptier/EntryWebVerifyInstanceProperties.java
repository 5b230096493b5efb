/*
 * Checks the properties of a web server instance by running the "ww-verify-instance-properties"
 * script on the collector server. It applies only to types that are not IIS and have a
 * configuration. The script input combines the web settings, operating-system facts taken from the
 * collector DbServer, and cluster lines from InstallerWebGeneral.addClusterInput. isScopeExist
 * builds its scope along the same chain of version, application and application version, and adds
 * the configuration file for every type except IIS.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifyInstanceProperties extends CollectionEntryVerifierNoResponse
{

	/*******************************************************************************/

	public EntryWebVerifyInstanceProperties(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("web-type");
		addScope("is-cluster");
		addScope("cluster-name");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		String type = parameters.getParameterValue("web-type", true);
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		SetupProcessTierWeb process = (SetupProcessTierWeb)getSetupProcess();
		input.addLine("i3root", process.getCollectorDbServer().getInstallationFolder());
		input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
		input.addLine("server-type", type);
		input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));
		// Only Oracle AS sends an Apache configuration file. For that type the file is read with
		// the mandatory flag set.
		if (WebServerTypeCode.ORACLE_AS.equals(type))
		{
			input.addLine("apache-conf-file", parameters.getParameterValue("web-apache-configuration-file", true));
		}
		input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
		input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
		// Unlike the numeric flags elsewhere, the restart value here is passed as a boolean false.
		input.addLine("restart-server", false);
		input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
		DbServer dbServer = process.getCollectorDbServer();
		// The operating-system type, flavor, version, hardware model and bit width all come from
		// the same collector server that runs the script.
		input.addLine("os-type", dbServer.getOsType().toString());
		input.addLine("os-flavor", dbServer.getOsFlavor().toString());
		input.addLine("os-version", dbServer.getOsVersion().toString());
		input.addLine("os-model", dbServer.getOsHardwareModel());
		input.addLine("os-bits", dbServer.getBits());
		// Cluster lines are added last, which is why "is-cluster" and "cluster-name" are in the
		// constructor's scope.
		InstallerWebGeneral.addClusterInput(input, parameters);
		ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-verify-instance-properties", input, dbServer);
		script.setIncludeIgnore(true);
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}

	/**
	 * Example: an IIS type returns false, and a type with an empty configuration returns false.
	 * Any other type returns true only if the base rule does.
	 */
	public boolean isMandatory() throws PssInternalException
	{
		// No need to check this for IIS
		if (!super.isMandatory())
		{
			return false;
		}
		WebServerTypeCode type = WebServerTypeCode.produce(getParameters());
		if (type.equals(WebServerTypeCode.IIS))
		{
			return false;
		}
		if (type.isEmptyConfiguration())
		{
			return false;
		}
		return true;
	}

	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
	{
		// Removing these fields first lets the scope shrink when "web-type" or the version chain
		// changes.
		removeScope("web-configuration-file");
		removeScope("web-application-used-version");
		removeScope("web-application-used");
		removeScope("web-server-version");
		Parameters parameters = getParameters();
		String type = parameters.getParameterValue("web-type", false);
		if (type == null)
		{
			return false;
		}
		// The configuration file is in scope for every type except IIS, including OTHER and types
		// with an empty configuration.
		if (!WebServerTypeCode.IIS.equals(type))
		{
			addScope("web-configuration-file");
		}
		// Check version
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(parameters);
		if (webServerType.isVersionListEnabled())
		{
			addScope("web-server-version");
			// A version must be selected before going on
			if (parameters.getParameterValue("web-server-version", forceMandatory) == null)
			{
				return false;
			}
			// Apps
			if (webServerType.getWebServerVersion(parameters).isApplicationsListEnabled())
			{
				addScope("web-application-used");
				String applicationType = parameters.getParameterValue("web-application-used", false);
				// An application of null or an empty string stops the scope check, because the
				// application's version list cannot be looked up without it.
				if ((applicationType == null) || (applicationType.equals("")))
				{
					return false;
				}
				// Check application type
				if (webServerType.getWebServerVersion(parameters).getApplication(parameters).isVersionListEnabled())
				{
					addScope("web-application-used-version");
				}
			}
		}
		// The final check applies to whichever chain fields were added above.
		return super.isScopeExist(forceMandatory);
	}
}
