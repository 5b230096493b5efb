package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalInstalled;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalPermissionsCheck;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalRemovalState;
import com.sydalia.infra.setup.components.entries.focals.EntrySetupProcessIndepthFocalSyntax;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalCompleteUninstallActionItemRemove;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalRemovalStateAdd;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalRemovalStateRemove;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * Generic Setup process for a Focal product.
 * <p>
 * The process name is resolved according to the {@link ProductCode} of the focal product.
 */
public abstract class SetupProcessIndepthFocal extends SetupProcess implements SetupProcessRenameMoveInterface {
	
	/** The process name prefix. */
	public static final String SETUP_PROCESS_NAME_PREFIX = "focal-";
	
	/** The focal server machine name. */
	public static final String PARAMETER_SERVER_FOCAL = "focal-server-machine-name";
	
	/** Flag that indicates if the integrations check should be ignored. */
	public static final String PARAMETER_IGNORE_INTEGRATIONS_CHECK = "ignore-integrations-check";
	
	
	/**
	 * Returns the focal product code.
	 *
	 * @return the focal product code
	 */
	public abstract ProductCode getFocalProductCode();


	/**
	 * The name is always the prefix plus the product code, so a product with code "x" gets
	 * "focal-x"; produce builds the same string to find this process again.
	 */
	@Override
	public final String getName() {
		return SetupProcessIndepthFocal.SETUP_PROCESS_NAME_PREFIX + getFocalProductCode().getCode();
	}


	@Override
	public final String getNiceName() throws PssInternalException {
		StringBuffer result;
		result = new StringBuffer();
		if(getMode() != null) {
			result.append(getMode() + " ");
		}
		result.append(getFocalProductCode().getResourceText());
		result.append(" FocalPoint");
		// The server name is optional here, so a process created before the server was collected
		// still gets a readable name.
		String serverName = getParameters().getParameterValue(SetupProcessIndepthFocal.PARAMETER_SERVER_FOCAL, false);
		if(serverName != null) {
			result.append(" on server " + serverName);			
		}
		// The node alias is shown only when a proxy was detected, so the name does not fetch a
		// proxy on a server-only run.
		if(getParameters().getParameterValue("detected-proxy-id", false) != null) {
			result.append(" on node " + getProxy().getAlias());
		}
		return result.toString();
	}


	@Override
	protected SetupProcessPriority getPriority() {
		return SetupProcessPriority.FOCAL;
	}


	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		// No other process is required to run before a focal process.
		return null;
	}


	/**
	 * Derives the real mode of the focal point from the mode of the application tier and from what
	 * is already installed on the proxy.
	 */
	@Override
	public final void updateMode(
			SetupProcess mainProcess,
			SetupMode apptierMode,
			Defaults defaults) throws PssInternalException {

		// Check if we are dealing with agent or with server
		if(mainProcess.getParameters().getParameter("detected-proxy-id", false) == null) {
			// on a server. no focal-point
			return;
		}
		
		SetupMode realMode;
		
		// Set the setup mode according to whether the focal point is installed or not.
		
		realMode = apptierMode;
		// The final false arguments let this return null, which means the focal point is not
		// installed on the proxy yet.
		DbInstallation focalInstallation = DbInstallation.loadByProductAndType(mainProcess.getProxy(), getFocalProductCode(), InstallationCode.FOCAL, false, false);
		if(focalInstallation == null) {
			// not installed. must be install
			realMode = FactorySetupMode.INSTALL;
		}
		else if(apptierMode instanceof SetupModeInstall) {
			// already installed - convert to edit
			realMode = FactorySetupMode.EDIT;
		}
		else if(apptierMode instanceof SetupModeUninstall) {
			// uninstall mode. check if auto-remove is configured or there are other instances using it.
			if(isFocalRequiredAfterUninstall((SetupProcessTier) mainProcess)) {
				// focal requires update (since it has more instances using it) - convert to edit
				realMode = FactorySetupMode.EDIT;
			}
			else if(isAutoUninstall() == true) {
				// uninstall the focal point. keep the real uninstall mode
			}
			else {
				// auto-uninstall not supported for this product - convert to edit
				realMode = FactorySetupMode.EDIT;
			}
			
		}
		// The parameter and the field are set together so that revertMode can later write the same
		// mode back.
		getParameters().setParameter("setup-mode", realMode);
		setMode(realMode);
		
		// Recover the existing server so we can detect password changes
		
		if(realMode instanceof SetupModeInstall == false) {
			// Edit and uninstall start from the stored parameters, so existing values, including
			// passwords, are loaded before the user's values are applied over them.
			loadParameters(LoadPasswords.FULL, true);
			
			defaults.setParametersFromUser(getParameters(), true);
		}
	}

	
	
	/**
	 * Checks whether the focal product supports auto-uninstall, and then it checks
	 * whether there is a sufficient permission for the focal product.
	 * 
	 * @return <code>true</code> if auto-uninstall relevant
	 * @throws PssInternalException -- infrastructure error
	 */
	private boolean isAutoUninstall() throws PssInternalException {
		
		// Both the registry setting and the permission check must pass; either one failing keeps
		// the focal point installed.
		if(SetupRegistrySettings.getInstance().getProductSettingBoolean(getFocalProductCode(), "auto-uninstall")) {
			if(EntryFocalPermissionsCheck.checkFocalPermission(this, false) == true) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * Checks whether the focal product is still required even after given application process
	 * would be uninstalled (i.e. focal point is used by other instances).
	 *  
	 * @param uninstalledProcess -- the uninstalled process
	 * @return <code>true</code> if focal is still needed by other instances
	 * @throws PssInternalException -- infrastructure error
	 */
	protected boolean isFocalRequiredAfterUninstall(SetupProcessTier uninstalledProcess) throws PssInternalException {
		
		// Find current instances that we monitor with the same technology. 
		// The assumption is that each application tier uses a focal point.
		if(DbInstances.loadByTechnology(getProxy(), uninstalledProcess.getInstanceTechnology(), true).size() > 1) {
			// focal still used. no automated uninstall
			return true;
		}
		
		return false;
	}

	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries entries = super.getCollectionEntries();
		
		// Collect needed descendants
		
		entries.addEntries(SetupProcessServer.getCollectionEntries(this, PARAMETER_SERVER_FOCAL, null));
		
		// add the needed entries
		
		entries.addEntry(new EntrySetupProcessIndepthFocalSyntax(this));

		// These entries depend on the focal server collected above, so they are added after the
		// server entries.
		entries.addEntry(new EntryFocalInstalled(this));
		entries.addEntry(new EntryFocalPermissionsCheck(this));
		entries.addEntry(new EntryFocalRemovalState(this));		
		
		// return the entries
		
		return entries;
	}
	
	
	@Override
	protected Installers getSelfInstallers() throws PssInternalException {
		Installers installers = super.getSelfInstallers();
		
		installers.addInstaller(new InstallerFocalCompleteUninstallActionItemRemove(this));		
		installers.addInstaller(new InstallerFocalRemovalStateAdd(this));
		installers.addInstaller(new InstallerFocalRemovalStateRemove(this));
		
		return installers;
	}
	
	
	/**
	 * Fails with an error when the focal product type is not installed on the proxy, so the server
	 * is loaded only for an existing installation.
	 */
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		// Verify that the focal product is installed on the proxy
		DbProxy dbProxy = getProxy();
		// The cast assumes the focal type of every product is registered as a unique installation
		// type.
		ComponentInstallationTypeUnique type = (ComponentInstallationTypeUnique) RegisteredProducts.getInstance().getTypes().getType(getFocalProductCode(), InstallationCode.FOCAL, true);
		if(type.isInstalled(dbProxy)) {
			// OK
		}
		else {
			UiLanguage language;
			
			language = new UiLanguage(getParameters());
			
			throw new InfraException(null, type.getNiceTranslation(language) + " is not installed");
		}
		
		// Load the server
		new ParametersLoader(this).loadServerParameter(type, PARAMETER_SERVER_FOCAL, loadPasswords, blockByServerVersion);
	}
	
	
	/**
	 * Returns the Focal process for the given product code (in edit mode).
	 *
	 * @param productCode -- the Focal product code
	 * @return the process to use (or null for framework products)
	 * @throws PssInternalException -- infrastructure error
	 */
	public static SetupProcessIndepthFocal produce(ProductCode productCode) throws PssInternalException {
		Parameters parameters;
		SetupProcess process;
		
		parameters = new Parameters();
		
		// Framework products return null before a process is built, so callers must handle a null
		// result.
		if(SetupProcessFramework.isFrameworkProduct(productCode)) {
			// Framework products are not handled by a focal process
			return null;
		}
		
		// This name must match getName, or the factory would not find the focal process.
		parameters.setParameter("setup-process", SETUP_PROCESS_NAME_PREFIX + productCode.getCode());
		parameters.setParameter("setup-mode", FactorySetupMode.EDIT);
		
		process = new FactorySetupProcess().produce(parameters, null);
		
		return (SetupProcessIndepthFocal)process;
	}
	
	
	/**
	 * Change the Focal installer setup mode back to its original value (for process resume).
	 * 
	 * @throws PssInternalException -- infrastructure error
	 */
	public void revertMode() throws PssInternalException {
		// A null mode is not written, so the parameter keeps its current value.
		if(getMode() != null) {
			getParameters().setParameter("setup-mode", getMode());
		}
	}
	
	
	/**
	 * Change the Focal installer mode back to its original value (for process resume).
	 * <p>
	 * If the process is not Focal, no action is taken.
	 * 
	 * @param process -- the process to handle (only focal processes accepted)
	 * @throws PssInternalException -- infrastructure error
	 */
	public static void revertMode(SetupProcess process) throws PssInternalException {
		if(process instanceof SetupProcessIndepthFocal ) {
			((SetupProcessIndepthFocal)process).revertMode();
		}
		else {
			// Not focal process - ignore
		}
	}
	
	
	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		
		SetupProcessServer.removeServerNonUserParameters(getParameters());
	}
	
}
