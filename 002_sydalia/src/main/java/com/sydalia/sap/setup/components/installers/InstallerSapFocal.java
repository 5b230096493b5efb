/*
 * Installs the SAP focal component by running the standard focal install and then two more scripts
 * on the component's own server. The first script installs agents from manual input with fixed
 * values. The second runs data-tool action items with empty input. The install time estimate is
 * the inherited estimate plus 10.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerSapFocal
	extends InstallerFocalStandard
{
	public InstallerSapFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation)
		throws PssInternalException
	{
		super(RegisteredProductSap.TYPE_FOCAL, setupProcess, componentInstallation);
	}

	@Override
	protected String getInstallServiceId()
		throws PssInternalException
	{
		return "sp-install-fp";
	}

	@Override
	protected void doInstall()
		throws PssInternalException
	{
		// The base focal install must finish before the agent and action-item scripts run on the
		// same server.
		super.doInstall();
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);

		// The i3-root value is a single space rather than an empty string, and the pw-* lines
		// carry the literal DUMMY.
		scriptInput.addLine("i3-root", " ");
		scriptInput.addLine("pw-username", "DUMMY");
		scriptInput.addPasswordLine("pw-password", "DUMMY");

		scriptInput.addLine("agents-instance-name", "IS1");

		scriptInput.addLine("pw-port", "DUMMY");
		scriptInput.addLine("pw-sid", "DUMMY");
		scriptInput.addLine("pw-hostname", "DUMMY");

		runScriptOnComponentServer("sp-install-agents", scriptInput, true, false);

		ScriptInput input = new ScriptInput();
		// This call passes true as its last flag, while the agents call passes false.
		runScriptOnComponentServer("sp-data-tool-action-items", input, true, true);
	}

	@Override
	protected int getTimeEstimationInstall()
		throws PssInternalException
	{
		// A base estimate of 20 gives 30, which covers the two extra scripts run in doInstall.
		return super.getTimeEstimationInstall() + 10;
	}
}
