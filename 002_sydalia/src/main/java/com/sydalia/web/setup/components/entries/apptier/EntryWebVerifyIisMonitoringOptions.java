/*
 * For IIS web servers, checks the requested monitoring options by running the
 * "ww-verify-monitoring-options" script on the collector server. The script input carries the
 * instance, the server, the version and application choices, and the option flags. isMandatory
 * limits the entry to an IIS "web-type". isScopeExist extends the scope one step at a time along
 * the chain of version, application and application version, and returns false as soon as a needed
 * value is missing. For any other type, execute does nothing.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifyIisMonitoringOptions extends CollectionEntryVerifierNoResponse
{

	/*******************************************************************************/

	public EntryWebVerifyIisMonitoringOptions(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, null);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("web-type");
		addScope("web-real-name");
		addScope("web-iis-instance-number");
		addScope("install-dynamic-instrumentation");
		addScope("install-filters");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		SetupProcessTierWeb process = (SetupProcessTierWeb)getSetupProcess();
		Parameters parameters = getParameters();
		String server = parameters.getParameterValue("collector-server-machine-name", true);
		String type = parameters.getParameterValue("web-type", true);
		// execute checks the IIS type again, so calling it for another type leaves it with nothing
		// to do.
		if (WebServerTypeCode.IIS.equals(type))
		{
			ScriptInput input = new ScriptInput();
			input.setAutoInput(false);
			SetupProcessTierWeb setupProcessAppTierWeb = (SetupProcessTierWeb)getSetupProcess();
			input.addLine("i3root", setupProcessAppTierWeb.getCollectorDbServer().getInstallationFolder());
			input.addLine("server-name", server);
			input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
			input.addLine("real-name", parameters.getParameterValue("web-real-name", true));
			// Optional values default to an empty string, so every key is always present in the
			// input.
			input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
			input.addLine("server-type", type);
			input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
			input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
			input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
			// Boolean flags are passed to the script as 1 or 0.
			input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
			// "client-side" and "dynamic-inst" both come from "install-dynamic-instrumentation",
			// so they always carry the same value.
			input.addLine("client-side", parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
			input.addLine("dynamic-inst", parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
			// The script is told not to restart the server.
			input.addLine("restart-server", 0);
			input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
			ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-verify-monitoring-options", input, process.getCollectorDbServer());
			script.setIncludeIgnore(true);
			script.setOldStdoutFormat(true, false);
			script.invoke();
		}
	}

	/*******************************************************************************/

	@Override
	public boolean isMandatory() throws PssInternalException
	{
		// Both the base rule and the IIS type must hold. Example: the base says mandatory but the
		// type is Apache, so the result is false.
		return super.isMandatory() && WebServerTypeCode.IIS.equals(getParameters().getParameterValue("web-type", true));
	}

	@Override
	protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
	{
		// The chain fields are cleared first so that the scope reflects only the current choices.
		// Each field is added back below when its parent level allows it.
		removeScope("web-application-used");
		removeScope("web-application-used-version");
		removeScope("web-server-version");
		removeScope("web-application-used");
		removeScope("web-application-used-version");
		removeScope("web-application-used-version");
		Parameters parameters = getParameters();
		// If "web-type" has not been set, the scope is reported as not existing.
		String type = parameters.getParameterValue("web-type", false);
		if (type == null)
		{
			return false;
		}
		else
		{
			// Check version
			WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(parameters);
			if (webServerType.isVersionListEnabled())
			{
				addScope("web-server-version");
				// Check version
				if (parameters.getParameterValue("web-server-version", false) == null)
				{
					return false;
				}

				// Apps
				if (webServerType.getWebServerVersion(parameters).isApplicationsListEnabled())
				{
					addScope("web-application-used");
					String applicationType = parameters.getParameterValue("web-application-used", false);
					// An empty string counts as not chosen, the same as null.
					if ((applicationType == null) || (applicationType.equals("")))
					{
						return false;
					}
					// Check application type
					if (webServerType.getWebServerVersion(parameters).getApplication(parameters).isVersionListEnabled())
					{
						// The application version is only added to scope here. Checking its value
						// is left to the base isScopeExist.
						addScope("web-application-used-version");
					}
				}
			}
		}
		return super.isScopeExist(forceMandatory);
	}
}
