package com.sydalia.infra.setup.components.processes;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkPermissionsCheck;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkSyntax;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkUninstallInstances;
import com.sydalia.infra.setup.components.entries.framework.EntryFrameworkUninstallMain;
import com.sydalia.infra.setup.components.entries.framework.EntryI3fpSupportMatrix;
import com.sydalia.infra.setup.components.installers.framework.InstallerCleanOrphanIndepthFocals;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessPriority;
import com.sydalia.infra.setup.core.process.SetupProcessRenameMoveInterface;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.FactoryDbType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

/**
 * A SetupProcess containing operations on framework products.
 */
public class SetupProcessFramework extends SetupProcess implements SetupProcessRenameMoveInterface
{
	public static final String PROCESS_NAME = "framework"; //$NON-NLS-1$

	// Server and product parameters:
	public static final String PARAMETER_SERVER_I3FP = "i3fp-server-machine-name"; //$NON-NLS-1$
	public static final String PARAMETER_SERVER_PW = "pw-server-machine-name"; //$NON-NLS-1$
	public static final String PARAMETER_SERVER_TPM = "tpm-server-machine-name"; //$NON-NLS-1$
	public static final String PARAMETER_SERVER_ALERTS = "alerts-server-machine-name"; //$NON-NLS-1$
	public static final String PARAMETER_SERVER_INSIGHT = "insight-server-machine-name"; //$NON-NLS-1$
	public static final String PARAMETER_SERVER_FORESIGHT = "foresight-server-machine-name"; //$NON-NLS-1$
	public static final String PARAMETER_INSTALL_PW = "install-pw"; //$NON-NLS-1$
	public static final String PARAMETER_INSTALL_TPM = "install-tpm"; //$NON-NLS-1$
	public static final String PARAMETER_INSTALL_ALERTS = "install-alerts"; //$NON-NLS-1$
	public static final String PARAMETER_INSTALL_INSIGHT = "install-insight"; //$NON-NLS-1$
	public static final String PARAMETER_INSTALL_FORESIGHT = "install-foresight"; //$NON-NLS-1$
	public static final String PARAMETER_GUI_PORT = "gui-port"; //$NON-NLS-1$
	public static final String PARAMETER_GUI_SHUTDOWN_PORT = "gui-shutdown-port"; //$NON-NLS-1$
	public static final String PARAMETER_INSTALLATION_CD_PATH_GUI = "installation-cd-path-gui"; //$NON-NLS-1$
	
	// Database parameters:
	public static final String PARAMETER_DBMS_TYPE = "dbms-type"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_INSTANCE = "dbms-instance"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_DBA_USER = "dbms-dba-user"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_DBA_ENCRYPTED_PASSWORD = "dbms-dba-encrypted-password"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_DBA_CLEAR_PASSWORD = "dbms-dba-clear-password"; //$NON-NLS-1$       
	public static final String PARAMETER_DBMS_SERVER = "dbms-server"; //$NON-NLS-1$
	public static final String PARAMETER_MANUAL_SCHEMA = "manual-schema"; //$NON-NLS-1$
	public static final String PARAMETER_IS_PARTITIONED = "is-partitioned"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_VERSION = "dbms-version"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_SERVICE = "dbms-service"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_PORT = "dbms-port"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_I3_USER = "dbms-i3-user"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_I3_ENCRYPTED_PASSWORD = "dbms-i3-encrypted-password"; //$NON-NLS-1$
	
	public static final String PARAMETER_DBMS_TABLESPACES_FOLDER = "dbms-tablespaces-folder"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_USE_BIGFILE_FOR_TABLESPACES = "dbms-use-bigfile-for-tablespaces"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_TEMP_NAME = "dbms-tablespace-temp-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_TEMP_FILE = "dbms-tablespace-temp-file"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_NAME = "dbms-tablespace-large-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_NAME = "dbms-tablespace-medium-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_NAME = "dbms-tablespace-small-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_INFRA_NAME = "dbms-tablespace-infra-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_STS_NAME = "dbms-tablespace-sts-name"; //$NON-NLS-1$
	
	// For Oracle
	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_INITIAL_SIZE = "dbms-tablespace-large-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_INITIAL_SIZE = "dbms-tablespace-medium-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_INITIAL_SIZE = "dbms-tablespace-small-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_INFRA_INITIAL_SIZE = "dbms-tablespace-infra-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_STS_INITIAL_SIZE = "dbms-tablespace-sts-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_UNIFOM_SIZE = "dbms-tablespace-large-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_UNIFORM_SIZE = "dbms-tablespace-medium-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_UNIFORM_SIZE = "dbms-tablespace-small-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_INFRA_UNIFORM_SIZE = "dbms-tablespace-infra-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_STS_UNIFORM_SIZE = "dbms-tablespace-sts-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_LARGE_EXTENT_SIZE = "dbms-tablespace-large-extent-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_MEDIUM_EXTENT_SIZE = "dbms-tablespace-medium-extent-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_SMALL_EXTENT_SIZE = "dbms-tablespace-small-extent-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_INFRA_EXTENT_SIZE = "dbms-tablespace-infra-extent-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_TABLESPACE_STS_EXTENT_SIZE = "dbms-tablespace-sts-extent-size"; //$NON-NLS-1$
	
	// For SQL Server:
	public static final String PARAMETER_DBMS_IND_LARGE_NAME = "dbms-ind-large-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_MEDIUM_NAME = "dbms-ind-medium-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_SMALL_NAME = "dbms-ind-small-name"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_LARGE_INITIAL_SIZE = "dbms-ind-large-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_MEDIUM_INITIAL_SIZE = "dbms-ind-medium-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_SMALL_INITIAL_SIZE = "dbms-ind-small-initial-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_LARGE_UNIFOM_SIZE = "dbms-ind-large-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_MEDIUM_UNIFORM_SIZE = "dbms-ind-medium-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_SMALL_UNIFORM_SIZE = "dbms-ind-small-uniform-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_LARGE_EXTENT_SIZE = "dbms-ind-large-extent-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_MEDIUM_EXTENT_SIZE = "dbms-ind-medium-extent-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_IND_SMALL_EXTENT_SIZE = "dbms-ind-small-extent-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_DATABASE = "dbms-database"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_USE_WIN_AUTHENTICATION = "dbms-use-win-authentication"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_FILE_GROUPS = "dbms-file-groups"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_COLLATION = "dbms-collation"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_DATA_PATH = "dbms-data-path"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_DATA_SIZE = "dbms-data-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_DATA_GROWTH = "dbms-data-growth"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_LOG_PATH = "dbms-log-path"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_LOG_SIZE = "dbms-log-size"; //$NON-NLS-1$
	public static final String PARAMETER_DBMS_LOG_GROWTH = "dbms-log-growth"; //$NON-NLS-1$

	
	@Override
	public String getName()
	{
		return PROCESS_NAME;
	}

	@Override
	public String getNiceName() throws PssInternalException
	{
		// The display name is looked up in the UI language taken from this process's parameters,
		// so it follows the language chosen for the run.
		UiLanguage language = new UiLanguage(getParameters());
		return new UiMessageConstants(language).getConstant("IN_SETUP_PROCESS_FRAMEWORK");
	}

	/**
	 * Elaboration priority for the FRAMEWORK
	 */
	@Override
	protected SetupProcessPriority getPriority()
	{
		// The FRAMEWORK priority decides where this process runs relative to the other setup
		// processes.
		return SetupProcessPriority.FRAMEWORK;
	}	

	//:-------
	//: Static API:
	//:-------


	/**
	 * Tells if a DB installation is a framework installation
	 * @param dbInstallation the DbInstallation
	 * @return true if it is installation of a framework product
	 * @throws PssInternalException on programming error
	 */
	static public boolean isFrameworkInstallation(DbInstallation dbInstallation) throws PssInternalException
	{
		// Delegates to the code-based overload, so a DbInstallation is classified only by its
		// product code and its installation type's code.
		return isFrameworkInstallation(dbInstallation.getProduct().getProductCode(), dbInstallation.getType().getInstallationCode());
	}
	
	/**
	 * Tells if a product installation is part of the "framework products"
	 * @param productCode the product code
	 * @param installationCode the installation code
	 * @return true if it is installation of a framework product
	 * @throws PssInternalException on bad product code
	 */
	static public boolean isFrameworkInstallation(ProductCode productCode, InstallationCode installationCode) throws PssInternalException
	{
		// These products count as framework installations whatever the installation code is.
		if ((productCode.equals(RegisteredProductPw.PRODUCT_CODE)) ||
			(productCode.equals(RegisteredProductTpm.PRODUCT_CODE)) ||
			(productCode.equals(RegisteredProductAlertsFocal.PRODUCT_CODE)) ||
			(productCode.equals(RegisteredProductAlertsPoint.PRODUCT_CODE)) ||
			(productCode.equals(RegisteredProductForesight.PRODUCT_CODE)))
			return true;
		
		// Infrastructure counts only as a focal installation; any other Infrastructure
		// installation code, such as a BA, falls through to false.
		if ((productCode.equals(RegisteredProductInfrastructure.PRODUCT_CODE))
				&&(installationCode.equals(InstallationCode.FOCAL)))
			return true;
		
		// An Insight installation is a framework installation only if it is a focal
		if ((productCode.equals(RegisteredProductInsight.PRODUCT_CODE))
				&&(installationCode.equals(InstallationCode.FOCAL)))
			return true;
		
		return false;
	}

	/**
	 * Tells whether a product is a framework product or not
	 * 
	 * @param productCode the product code
	 * @return true if a product is a framework product
	 * @throws PssInternalException on bad product code
	 */
	static public boolean isFrameworkProduct(ProductCode productCode) throws PssInternalException
	{
		// Unlike isFrameworkInstallation, this ignores the installation code: Infrastructure and
		// Insight are framework products whatever installations they have. Keep both lists in step
		// when a product is added.
		if ((productCode.equals(RegisteredProductInfrastructure.PRODUCT_CODE))
				||(productCode.equals(RegisteredProductPw.PRODUCT_CODE))
				||(productCode.equals(RegisteredProductAlertsFocal.PRODUCT_CODE))
				||(productCode.equals(RegisteredProductAlertsPoint.PRODUCT_CODE))
				||(productCode.equals(RegisteredProductInsight.PRODUCT_CODE))
				||(productCode.equals(RegisteredProductForesight.PRODUCT_CODE))
				||(productCode.equals(RegisteredProductTpm.PRODUCT_CODE)))
			return true;

		// Any product code not listed above, including one from an unregistered product, is
		// reported as not framework.
		return false;
	}

	//:-------
	//: API:
	//:-------

	/**
	 * Gets the database type handled by this process 
	 * @return the database type
	 * @throws PssInternalException on internal error
	 */
	public DbType getDbType() throws PssInternalException
	{
		// The type is read through the parameter named by PARAMETER_DBMS_TYPE and resolved by name
		// through FactoryDbType, so the stored value must match a name that the factory knows.
		String dbTypeValue = getParameters().getParameterValue(PARAMETER_DBMS_TYPE, true);
		return new FactoryDbType().getByName(dbTypeValue);
	}

	// :------
	// : Overrides:
	// :------
	
	/**
	 * Returns the entries to ask.
	 * Note: entries are added in the given order
	 * 
	 * @return the collection of entries to ask
	 * @throws PssInternalException on internal error
	 */
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// The base entries come first, and the order of the additions below is the order in which
		// the entries are asked: the I3FP server entries, then the support matrix, syntax,
		// uninstall instances, permissions check and uninstall main entries.
		CollectionEntries entries = super.getCollectionEntries();
		// The server entries are bound to PARAMETER_SERVER_I3FP, so the server chosen here is the
		// one that getComponents and loadSelfParameters later read through the same parameter.
		entries.addEntries(SetupProcessServer.getCollectionEntries(this, PARAMETER_SERVER_I3FP, null));
		entries.addEntry(new EntryI3fpSupportMatrix(this));
		entries.addEntry(new EntryFrameworkSyntax(this));
		entries.addEntry(new EntryFrameworkUninstallInstances(this));
		entries.addEntry(new EntryFrameworkPermissionsCheck(this));
		entries.addEntry(new EntryFrameworkUninstallMain(this));
		return entries;
	}
	
	/**
	 * Returns required processes
	 * 
	 * @return null: this process has no required processes
	 * @throws PssInternalException on programming error
	 */
	protected SetupProcesses getRequiredProcesses()  throws PssInternalException
	{
		// Returning null rather than an empty collection signals that nothing has to run before
		// this process; callers of this method must accept null.
		return null;
	}
	
	/**
	 * Loads the process self parameters
	 * @param loadPasswords who must load the passwords from user
	 * @param blockByServerVersion block on different server version
	 * @throws PssInternalException on internal error
	 */
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// The base parameters load first, so the I3FP values set below overwrite any base value
		// with the same key.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

		// Gets the machine where the I3FP is installed
		DbServer i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(getProxy()).getServer();
		
		// Copies some parameters relative to SERVER and INFRASTRUCTURE directly in self parameters
		getParameters().setParameter(PARAMETER_SERVER_I3FP, i3fp.getName());
		// The key is built per machine, for example "server-machine-installation-folder-" followed
		// by the I3FP server name, so it matches the name stored under PARAMETER_SERVER_I3FP just
		// above.
		getParameters().setParameter("server-machine-installation-folder-"+i3fp.getName(), i3fp.getInstallationFolder());
		
		// The GUI ports are read from the setup file of the installed I3FP, so they follow the
		// existing focal installation rather than any value entered by the user.
		SetupFileI3fp setup = new SetupFileI3fp(i3fp);
		getParameters().setParameter(PARAMETER_GUI_PORT, setup.getGuiPort());
		getParameters().setParameter(PARAMETER_GUI_SHUTDOWN_PORT, setup.getGuiControlPort());
		
		// Loads parameters relative to the I3FP server:
		SetupProcessServer.loadServerParameters(i3fp, getParameters(), blockByServerVersion, true, loadPasswords);
	}
	
	/**
	 * Returns the components installed/reinstalled/upgraded by this process.
	 *
	 * @return a collection of ComponentInstallation
	 * @throws PssInternalException on internal error
	 */
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		// I3fp
		ComponentInstallation i3fpInstallation = factory.produceMandatoryUnique(this, RegisteredProductInfrastructure.TYPE_FOCAL, PARAMETER_SERVER_I3FP);
		// The commit installer is turned off only for the I3FP focal component; the BA components
		// added below keep their default.
		i3fpInstallation.setAddCommitInstaller(false);
		installations.addComponentInstallation(i3fpInstallation);
		
		// Adds the remote collectors for the I3FP server, if any
		SetupProcessServer.addRemoteCollectors(installations, this, i3fpInstallation.getServer());
		
		// BAs are added only in uninstall mode, so other modes touch only the I3FP focal and its
		// remote collectors.
		if (getMode().equals(FactorySetupMode.UNINSTALL)) // Adds every installed BA of this proxy
		{
			// Every BA installation loaded for this proxy is added, one component per BA server.
			// If the proxy has no BAs, nothing is added here.
			for (DbInstallation ba : DbInstallations.loadByProxyAndType(getProxy(), RegisteredProductInfrastructure.INSTALLATION_BA, true))
			{
				ComponentInstallation installation = new ComponentInstallation(RegisteredProductInfrastructure.TYPE_BA, ba.getServer());
				installations.addComponentInstallation(installation);
			}
		}
		
		return installations;
	}
	
	//:---------
	//: Installer handling
	//:---------

	/**
	 * Returns process self installers.
	 * 
	 * @return the collection of installers
	 * @throws PssInternalException on internal error
	 */
	protected Installers getSelfInstallers() throws PssInternalException
	{
		// The orphan focal cleanup installer is appended after the base installers, so it runs in
		// that position in the returned collection.
		Installers ih = super.getSelfInstallers();

		// Runs together with the base installers whatever the setup mode is, because this method
		// does not check the mode.
		ih.addInstaller(new InstallerCleanOrphanIndepthFocals(this));
		
		return ih;
	}
}
