/*
 * Standard focal installer for the Pw product. Install runs the schema install script first, then
 * the inherited install using service "pw-create-service", then switches to the database through
 * PmdbManager. Uninstall runs the inherited uninstall with service "pw-uninstall" and runs the
 * schema script afterwards. Its time estimate is double the base estimate.
 */
package com.sydalia.pw.setup.components.installers;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerPwFocal extends InstallerFocalStandard
{
	public InstallerPwFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(RegisteredProductPw.TYPE_FOCAL, setupProcess, componentInstallation);
	}

	@Override
	protected String getUninstallActionItemsServiceId()
	{ 
		// No service is given for uninstall action items.
		return null;
	}

	@Override
	protected String getInstallServiceId() throws PssInternalException
	{
		return "pw-create-service";
	}

	@Override
	protected String getUninstallServiceId()
	{
		return "pw-uninstall";
	}	

	@Override
	protected boolean runScriptOnlyOnWindows()
	{
		// Returning true limits the inherited script step to Windows servers.
		return true;
	}
	
	@Override
	protected InstallerPriority getPriority()
	{ 
		//Pw focal switches the pmdb at the end of installation, so it runs above normal priority
		return InstallerPriority.INSTALL_ABOVE_NORMAL;
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// The schema script is built for the infrastructure product code, not Pw's own code, and
		// it runs before the base install.
		SchemaInstallScript schemaInstallScript = new SchemaInstallScript(getSetupProcess(), RegisteredProductInfrastructure.PRODUCT_CODE, getComponentInstallation());
		schemaInstallScript.doWork();

		super.doInstall();
		
		// The database switch comes last, so it happens only after the schema script and the base
		// install have both finished without throwing.
		PmdbManager.getInstance().switchToDb(getSetupProcess(), true);
	}
	
	@Override
	protected void doUninstall() throws PssInternalException
	{
		// Uninstall reverses the install order: the base uninstall runs first and the schema
		// script runs after it.
		super.doUninstall();
		
		SchemaInstallScript schemaInstallScript = new SchemaInstallScript(getSetupProcess(), RegisteredProductInfrastructure.PRODUCT_CODE, getComponentInstallation());
		schemaInstallScript.doWork();
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		// For example, a base estimate of 30 gives 60.
		return super.getTimeEstimationInstall() * 2;
	}
}
