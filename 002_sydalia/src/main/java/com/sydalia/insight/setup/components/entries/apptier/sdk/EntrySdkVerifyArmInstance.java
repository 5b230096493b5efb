/*
 * Verifies an SDK instance by running the "is-sdk-verify" collection script on the instance
 * DbServer. For ARM technology, the installation-component package files are first prepared and
 * transferred to that server. The constructor keeps the technology cast to TechnologyCodeSdk.
 * execute then optionally transfers files, builds the script input from the setup process and
 * entry parameters, and invokes the script. isMandatory makes the entry required only for ARM
 * technology. The setup process must be a SetupProcessTier, because execute casts it.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySdkVerifyArmInstance extends CollectionEntryVerifierNoResponse {

	/**
	 * SDK technology.
	 */
	private TechnologyCodeSdk m_sdkTechnology;
	
	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @param technology Technology.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntrySdkVerifyArmInstance(SetupProcess setupProcess, TechnologyCode technology) throws PssInternalException {
		super(setupProcess, null);
		addScope("detected-proxy-id");
		addScope("sdk-library-version");
		addScope("sdk-library-path");
		addScope("instance-server-machine-name");
		addScope("instance-name");
		// The cast fails with ClassCastException unless the technology is a TechnologyCodeSdk;
		// execute and isMandatory both read this field.
		m_sdkTechnology = (TechnologyCodeSdk)technology;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void execute() throws PssInternalException {
		
		// get setup process
		SetupProcessTier setupProcess = (SetupProcessTier)getSetupProcess();
		
		// prepare and transfer the installation files
		DbServer server = setupProcess.getInstanceDbServer();
		// For non-ARM technology the transfer step is skipped, but the verify script below still
		// runs.
		if (m_sdkTechnology.isArmTechnology()) {
			PackagesSpecifierInsightAgent packagesSpecifier = new PackagesSpecifierInsightAgent();
			packagesSpecifier.getFilesForInstallationComponent(setupProcess, server)
					.prepareAndTransfer(setupProcess, getExpectedTime(), server);
		}
		
		// prepare script
		ScriptInput scriptInput = getScriptInput(setupProcess);
		// The script targets the same instance DbServer that the files were transferred to.
		ScriptCollection detectScript = new ScriptCollection(setupProcess, "is-sdk-verify", scriptInput, setupProcess.getInstanceDbServer());
		detectScript.setOldStdoutFormat(true, false);
		
		// invoke the script
		detectScript.invoke();
	}

	/**
	 * Gets script input.
	 * @param setupProcess Setup process.
	 * @return Script input.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	private ScriptInput getScriptInput(SetupProcessTier setupProcess) throws PssInternalException {
		
		String instanceServer = setupProcess.getInstanceServerName();
		String instanceName = getParameters().getParameterValue("instance-name", true);
		String hpSdkFileName = getParameters().getParameterValue("sdk-library-path", true);
		String precSdkFileName = getParameters().getParameterValue("sdk-library-version", true);
		
		// prepare script input
		ScriptInput scriptInput = new ScriptInput();
		// The input is four lines in fixed order: the mode marker, the instance server's
		// installation folder, and two key/value lines under /instances/sdk/<server>/<instance>.
		// For example, server "srv1", instance "inst1" and library path "/opt/lib.so" give the
		// line "/instances/sdk/srv1/inst1/sdk_dynamic_library /opt/lib.so".
		scriptInput.addLineWithoutValue("sdk_mode ARM");
		scriptInput.addLineWithoutValue(setupProcess.getInstanceDbServer().getInstallationFolder());
		scriptInput.addLineWithoutValue("/instances/sdk/" + instanceServer + "/" + instanceName + "/sdk_dynamic_library " + hpSdkFileName);
		// precSdkFileName holds the sdk-library-version parameter, so this line carries the
		// version value, not a file name.
		scriptInput.addLineWithoutValue("/instances/sdk/" + instanceServer + "/" + instanceName + "/sdk_extension_version " + precSdkFileName);
		return scriptInput;
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean isMandatory() throws PssInternalException {
		// This is the same test that gates the file transfer in execute, so the entry is mandatory
		// exactly when files are transferred.
		return m_sdkTechnology.isArmTechnology();
	}
}
