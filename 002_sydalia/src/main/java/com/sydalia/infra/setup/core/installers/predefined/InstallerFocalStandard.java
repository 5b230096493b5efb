/*
 * installs and uninstalls a focal component by running named scripts on its server, with schema
 * work from a SchemaInstallScript built at construction. Install closes the Windows services
 * console, runs the schema work, updates service credentials when required, then runs the install
 * and action-items scripts; uninstall keeps the same order without the credential step. Script IDs
 * derive from the lowercased product code, and needToRun skips a null ID or a disallowed OS, which
 * the time estimates also follow.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServicesManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class InstallerFocalStandard extends InstallerComponent {
	private ComponentInstallationTypeFocal m_type;
	private SchemaInstallScript m_schemaScript;

	public InstallerFocalStandard (ComponentInstallationTypeFocal type,
						   		   SetupProcess process,
						   		   ComponentInstallation component) throws PssInternalException {
		super(process, component);
		m_type = type;
		m_schemaScript = new SchemaInstallScript(getSetupProcess(), m_type.getProductCode(), component);
	}

	protected String getInstallServiceId() throws PssInternalException {
		// for a product code whose text is "Abc" this gives "abc-fp-install"; the other IDs add
		// their own suffix the same way
		return EnhancedString.lower(m_type.getProductCode().toString()) +"-fp-install";
	}

	protected String getInstallActionItemsServiceId() {
		// null means no install action-items script, so needToRun skips it and the install
		// estimate never counts it
		return null;
	}

	protected String getUninstallServiceId() throws PssInternalException {
		return EnhancedString.lower(m_type.getProductCode().toString()) +"-fp-uninstall";
	}

	protected String getUninstallActionItemsServiceId() throws PssInternalException {
		return EnhancedString.lower(m_type.getProductCode().toString()) +"-fp-uninstall-action-items";
	}

	protected boolean runScriptOnlyOnWindows() {
		return false;
	}

	/**
	 * false for a null ID, or when a subclass limits scripts to Windows and the component's server
	 * has another OS flavor
	 */
	private boolean needToRun(String serviceId) throws PssInternalException {
		if (serviceId == null)
			return false;

		if (runScriptOnlyOnWindows() && (!getComponentInstallation().getServer().getOsFlavor().equals(FactoryOsFlavor.WINDOWS)))
			return false;

		return true;
	}

	protected void runScript(String serviceId,
							 boolean oldFormat,
							 boolean simulateEnd) throws PssInternalException {
		if (!needToRun(serviceId))
			return;

		// the same empty input goes to every script run through here
		ScriptInput input = new ScriptInput();
		runScriptOnComponentServer(serviceId, input, oldFormat, simulateEnd);
	}

	private void killServicesConsole() throws PssInternalException {
		if (!(getComponentInstallation().getServer().getOsFlavor() instanceof OsFlavorWindows))
			return;
		runScript("in-kill-services-manager", false, false);
	}

	protected void schemaWork() throws PssInternalException {
		m_schemaScript.doWork();
	}

	protected void doInstall() throws PssInternalException {
		killServicesConsole();
		schemaWork();
		// the credential step runs only on install, between the schema work and the scripts
		updateServiceAuthentication(getComponentInstallation().getServer());
		runScript(getInstallServiceId(), true, false);
		runScript(getInstallActionItemsServiceId(), false, false);
	}

	/**
	 * public and static, so it can run for any focal server: when a change is required, it copies
	 * the user, encrypted password and domain from the setup file of the infrastructure focal
	 * server on the same proxy into this server's services
	 */
	public static void updateServiceAuthentication(DbServer focalServer) throws PssInternalException {
		if (!isAuthenticationChangeRequire(focalServer))
			return;

		DbProxy dbProxy = focalServer.getProxy();
		DbServer i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);
		SetupFile setup = new SetupFile(i3fp);
		ServicesManager manager = new ServicesManager(focalServer);
		manager.update("user", setup.getServiceAuthenticationUser(), setup.getServiceAuthenticationEncryptedPassword(), setup.getServiceAuthenticationDomain());
	}

	/**
	 * true only when the Pw focal is installed on the proxy, the DBMS uses Windows authentication
	 * and this server's setup file is not already in USER mode; each failed test returns false
	 * early
	 */
	private static boolean isAuthenticationChangeRequire(DbServer focalServer) throws PssInternalException {
		DbProxy dbProxy = focalServer.getProxy();

		if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy))
			return false;

		if (!new DbmsParameters(dbProxy).isUsingWindowsAuthentication())
			return false;

		SetupFile setup = new SetupFile(focalServer);
		if (setup.getServiceAuthenticationMode().equals(ServiceAuthenticationMode.USER))
			return false;

		return true;
	}

	protected void doUninstall() throws PssInternalException {
		killServicesConsole();
		schemaWork();
		runScript(getUninstallServiceId(), true, false);
		// the action-items script runs after the uninstall script and is the only one here run
		// with simulateEnd set
		runScript(getUninstallActionItemsServiceId(), true, true);
	}

	protected void doEdit() throws PssInternalException {
	}

	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_NORMAL;
	}

	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

	protected int getTimeEstimationInstall() throws PssInternalException {
		// 5 base units plus the schema estimate; with a schema estimate of 3 and the install
		// script due, this gives 5 + 3 + 5 = 13
		int time = 5 + m_schemaScript.getTimeEstimation();

		if (needToRun(getInstallServiceId()))
			time += 5;

		return time;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException {
		// both uninstall scripts add 5 each when due, so by default this is 15 plus the schema
		// estimate
		int time = 5 + m_schemaScript.getTimeEstimation();

		if (needToRun(getUninstallActionItemsServiceId()))
			time += 5;

		if (needToRun(getUninstallServiceId()))
			time += 5;

		return time;
	}
}
