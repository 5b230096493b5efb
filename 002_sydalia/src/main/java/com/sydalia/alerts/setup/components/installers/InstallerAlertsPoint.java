/*
 * Installs and removes the alerts point service by running scripts on the component's server.
 * Install runs pu-pnt-start only on non-Unix servers, and only when no alerts point installation
 * is recorded there or the server operation mode is RELOCATE. A script failure is logged and
 * turned into a manual action item instead of stopping setup. Uninstall runs an uninstall script
 * and then its action-items script on non-Unix servers. isUnix and isInstallationExist drive both
 * these decisions and the time estimates.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class InstallerAlertsPoint extends InstallerComponent
{	
	public InstallerAlertsPoint(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	// the service is not installed on Unix, nor when a point installation
	// already exists on the server (unless it is being relocated)
	private boolean isRunInstallRequired() throws PssInternalException
	{
		if (isUnix())
		{
			return false;
		}

		// Besides Unix, an existing installation is the only case that skips install. Under
		// RELOCATE the script still runs even when a point installation is already recorded for
		// this server.
		if (isInstallationExist() && ServerOperationMode.produce(getParameters()).equals(ServerOperationMode.RELOCATE) == false)
		{
			return false;
		}

		return true;
	}

	protected void doInstall() throws PssInternalException
	{
		if (!isRunInstallRequired())
		{
			return;
		}

		try
		{
			runScriptOnComponentServer("pu-pnt-start", null, true, false);
		}
		catch (PssInternalException e)
		{
			// The exception is not rethrown, so setup continues. The user instead gets an action
			// item that asks them to create the service by hand on that server.
			SetupLogger.trace(e, "error in alerts point install - ignore and issue action items");

			// The default text already contains the server name. The setParameter call below
			// supplies the same name again under server_machine.
			UiMessage uiMessage = new UiMessage(11358, "Log on to server " + getComponentInstallation().getServer().getName() + ". Make sure that the Services window is closed and run the following command from the i3 root: " + "./products" + "\\pulsepoint\\install\\pspu_create_service.bat");
			uiMessage.setParameter("server_machine", getComponentInstallation().getServer().getName());
			ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), uiMessage);
			getSetupProcess().getActionItems().add(actionItem);
		}
	}

	public void doUninstall() throws PssInternalException
	{
		if (isUnix())
		{
			return;
		}
		
		ScriptInput input = new ScriptInput ();
		input.addLine("server_name", getComponentInstallation().getServer().getName());
		// Both scripts receive the same server_name input. If the first script throws, the
		// action-items script does not run.
		runScriptOnComponentServer("pu-pupnt-uninstall", input, true, false);
		runScriptOnComponentServer("pu-pupnt-uninstall-action-items", input, true, true);
	}
	
	protected void doEdit() throws PssInternalException
	{
		return;
	}

	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	protected int getTimeEstimationInstall() throws PssInternalException
	{
		if (isUnix())
		{
			return 0;
		}

		// The estimate is 5 only when the server is not Unix and no alerts point installation is
		// recorded for it. Otherwise it is 0.
		if (isInstallationExist())
		{
			return 0;
		}

		return 5;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		if (isUnix())
		{
			return 0;
		}

		return 10;
	}

	private boolean isUnix() throws PssInternalException
	{
		ComponentInstallation installationPoint = getComponentInstallation();

		if (installationPoint.getServer().getOsFlavor().equals(new OsFlavorUnix()))
		{
			return true;
		}

		return false;
	}

	private boolean isInstallationExist() throws PssInternalException
	{
		ComponentInstallation installationPoint = getComponentInstallation();
		// A null result from the lookup by server, alerts point product code and
		// INSTALLATION_POINT type means no installation is recorded.
		if (DbInstallation.loadByServerProductAndType(installationPoint.getServer(), RegisteredProductAlertsPoint.PRODUCT_CODE, RegisteredProductAlertsPoint.INSTALLATION_POINT, false, false) == null)
		{
			return false;
		}

		return true;
	}
}
