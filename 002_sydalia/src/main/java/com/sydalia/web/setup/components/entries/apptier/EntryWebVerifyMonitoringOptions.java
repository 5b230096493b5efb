/*
 * Verifies the web tier's monitoring options by running the ww-verify-monitoring-options script on
 * the collector database server, for any web type other than IIS. The constructor registers the
 * fixed parameters the entry depends on. isScopeExist adds the version and application parameters
 * step by step, as the chosen web server type shows which of them it needs. isMandatory drops the
 * entry for IIS and empty-configuration types, and execute turns the collected answers into named
 * script input lines.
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
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebVerifyMonitoringOptions extends CollectionEntryVerifierNoResponse 
{
	public EntryWebVerifyMonitoringOptions(SetupProcess process) throws PssInternalException 
	{
		// Only the fixed scope is registered here; web-server-version and the web-application-used
		// parameters are added or removed later by isScopeExist.
		super(process, null);
		
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("web-type");
		addScope("web-configuration-file");
		addScope("install-dynamic-instrumentation");
		addScope("install-filters");
	}

	
	@Override
	protected void execute() throws PssInternalException 
	{
		SetupProcessTierWeb process = (SetupProcessTierWeb) getSetupProcess();
		
		Parameters parameters = getParameters();
		
		String type = parameters.getParameterValue("web-type", true);
		
		// For the IIS code nothing is built or run, so execute does nothing for that type.
		if (!WebServerTypeCode.IIS.equals(type))
		{
			ScriptInput input = new ScriptInput();		
			input.setAutoInput(false);
			
			DbServer dbServer = process.getCollectorDbServer();
			
			input.addLine("i3root", dbServer.getInstallationFolder());
			input.addLine("server-name", dbServer.getName());
			
			input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
			
			// Optional answers that isScopeExist may never have asked for fall back to an empty
			// string instead of being required.
			input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
			input.addLine("server-type", type);
			input.addLine("configuration-file", parameters.getParameterValue("web-configuration-file", true));
			
			input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
			input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
			
			// Boolean answers become 1 or 0. install-dynamic-instrumentation feeds both the
			// client-side and dynamic-inst lines, so those two lines always carry the same value.
			input.addLine("server-side", parameters.getParameterValueAsBoolean("install-filters", true) ? 1 : 0);
			input.addLine("client-side", parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
			input.addLine("dynamic-inst", parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true) ? 1 : 0);
			
			input.addLine("restart-server", 0);
			
			input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
 			
			ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-verify-monitoring-options", input, dbServer);			
			script.setIncludeIgnore(true);		
			script.setOldStdoutFormat(true, false);		
			script.invoke();
		}
	}


	@Override
	public boolean isMandatory() throws PssInternalException
	{
		// The entry is required only when the base class requires it and the web server type is
		// neither IIS nor flagged as having an empty configuration.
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
		// Each call first drops the three dependent parameters, so the scope reflects the current
		// answers and not those of an earlier pass.
		removeScope("web-application-used-version");
		removeScope("web-application-used");
		removeScope("web-server-version");
		
		Parameters parameters = getParameters();
		
		String type = parameters.getParameterValue("web-type", false);
		
		if (type == null)
		{
			return false;
		}
		
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(parameters);
		
		// Each level is added only once the level before it is answered. For example, a type with
		// a version list, a version whose application list is enabled and an empty
		// web-application-used returns false, with web-server-version and web-application-used in
		// scope.
		if (webServerType.isVersionListEnabled())
		{
			addScope("web-server-version");
			
			if (parameters.getParameterValue("web-server-version", false) == null)
			{
				return false;
			}

			if (webServerType.getWebServerVersion(parameters).isApplicationsListEnabled())
			{
				addScope("web-application-used");
			
				String applicationType = parameters.getParameterValue("web-application-used", false);
				
				if (applicationType == null || applicationType.equals(""))
				{
					return false;
				}
													
				if (webServerType.getWebServerVersion(parameters).getApplication(parameters).isVersionListEnabled())
				{
					addScope("web-application-used-version");
				}
			}
		}		
			
		return super.isScopeExist(forceMandatory);
	}

}
