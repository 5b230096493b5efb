/*
 * Runs the SAP collector's scripts on the focal server. Install and edit run the action-items
 * script, and uninstall runs the uninstall script followed by the uninstall action-items script.
 * Each action first finds the installed SAP focal server on the setup process's proxy and passes
 * that server's installation folder as i3-home.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerSapCollector extends InstallerComponent {
	public InstallerSapCollector ( SetupProcess setupProcess, ComponentInstallation componentInstallation ) throws PssInternalException {
		super ( setupProcess, componentInstallation );
	} // InstallerSapCollector ( SetupProcess, ComponentInstallation )

	protected void doInstall () throws PssInternalException	{
		// The focal server is looked up on every call rather than stored, so the folder comes from
		// the focal installation present when the script runs.
		DbServer focalServer = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer ( getSetupProcess ().getProxy () );

		ScriptInput scriptInput = new ScriptInput ();

		scriptInput.setAutoInput ( false );
		scriptInput.addLine ( "i3-home", focalServer.getInstallationFolder () );

		runScriptOnComponentFocalServer ( "sp-spcol-action-items", scriptInput, true, true );
	} // doInstall ()

	protected void doEdit () throws PssInternalException {
		doInstall ();
	} // doEdit ()

	protected void doUninstall () throws PssInternalException {
		DbServer focalServer = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer ( getSetupProcess ().getProxy () );

		ScriptInput scriptInput = new ScriptInput ();

		scriptInput.setAutoInput ( false );
		scriptInput.addLine ( "i3-home", focalServer.getInstallationFolder () );

		// Both uninstall scripts share one input, and the uninstall script runs before its action
		// items.
		runScriptOnComponentFocalServer ( "sp-spcol-uninstall", scriptInput, true, false );
		runScriptOnComponentFocalServer ( "sp-spcol-uninstall-action-items", scriptInput, true, true );
	} // doUninstall ()

	protected int getTimeEstimationInstall () throws PssInternalException {
		// Install and edit are estimated at 5 and uninstall at 10, in the unit the parent class
		// uses. Edit delegates to install, so those two values stay equal.
		return 5;
	} // getTimeEstimationInstall ()

	protected int getTimeEstimationUninstall () throws PssInternalException {
		return 10;
	} // getTimeEstimationUninstall ()

	protected int getTimeEstimationEdit () throws PssInternalException {
		return getTimeEstimationInstall ();
	} // getTimeEstimationEdit ()

	protected InstallerPriority getPriority () throws PssInternalException {
		return InstallerPriority.INSTALL_NORMAL;
	} // getPriority ()

} // class InstallerSapCollector
