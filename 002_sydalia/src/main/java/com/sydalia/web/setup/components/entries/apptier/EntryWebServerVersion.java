/*
 * Offers the version names for "web-server-version". The names come from the web server type
 * selected in the parameters, narrowed by application type. Before the base class handles
 * defaults, an IIS type has its version detected: the "ww-detect-server-ver" script runs on the
 * collector server, and its first result becomes the default value. The entry is enabled only in
 * install mode, and only when the selected type has its version list turned on.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import java.util.LinkedList;
import java.util.List;

public class EntryWebServerVersion extends CollectionEntryDetectList
{

	/*******************************************************************************/

	public EntryWebServerVersion(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope("collector-server-machine-name");
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "web-server-version";
	}

	@Override
	protected boolean isDefaultMustBeFromList()
	{
		return true;
	}

	@Override
	protected List<String> getList() throws PssInternalException
	{
		String applicationType = new ApplicationType(getParameters()).getType();
		// The type is looked up from the current parameters on every call, so the list follows the
		// latest "web-type" choice.
		return CollectorInstallConfiguration.getInstance().getWebServerType(getParameters()).getWebServerVersionNames(applicationType);
	}

	/*******************************************************************************/

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// "web-type" is read as a raw string and compared with the IIS code. Only IIS triggers
		// detection.
		String type = getParameters().getParameterValue("web-type", true);
		if (WebServerTypeCode.IIS.equals(type))
		{
			detectIisVersion();
		}
		// The base handling runs after detection, so it sees the default the script has just
		// stored.
		super.handleDefaults();
	}

	private void detectIisVersion() throws PssInternalException
	{
		SetupProcessTierWeb process = (SetupProcessTierWeb)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		SetupProcessTierWeb setupProcessAppTierWeb = (SetupProcessTierWeb)getSetupProcess();
		input.addLine("i3root", setupProcessAppTierWeb.getCollectorDbServer().getInstallationFolder());
		input.addLine("server-type", WebServerTypeCode.IIS.toString());
		// When "web-configuration-file" is not set, an empty string is sent.
		input.addLine("configuration-file", getParameters().getParameterValueWithDefault("web-configuration-file", ""));
		ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-detect-server-ver", input, process.getCollectorDbServer());
		script.setOptionalDetection(true);
		script.setOldStdoutFormat(true, true);
		script.invoke();
		LinkedList<ScriptResult> results = script.getScriptResults();
		// If the script gives no results, the default is still set, but as an empty string. When
		// there are results, the first one is cast to ScriptResultDetect.
		String version = "";
		if (results.size() > 0)
		{
			ScriptResultDetect result = (ScriptResultDetect)results.getFirst();
			version = result.getDetectedValue();
		}
		getDefaults().setDefaultValue("web-server-version", version);
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		// In any mode other than install, the entry is disabled whatever the server type.
		if (getSetupProcess().getMode() instanceof SetupModeInstall)
		{
			WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
			return webServerType.isVersionListEnabled();
		}
		return false;

	}
}
