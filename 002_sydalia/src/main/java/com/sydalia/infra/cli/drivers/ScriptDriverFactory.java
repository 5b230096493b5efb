/*
 * Maps command-line action codes to the ScriptDriver classes that carry them out, and hands back a
 * driver instance for a requested action. The first constructor call builds one static
 * ClassesTable through getDrivers and one static set of codes treated as local; later instances
 * reuse both. getDriver takes or reads an action code. For codes outside the local set it first
 * loads external drivers, then asks the table for an instance, can request a version check, and
 * wraps any lookup failure in an InfraException that names the action. addDriver and
 * addDriverForce add entries to the same static table, so every factory instance sees them.
 */
package com.sydalia.infra.cli.drivers;

import com.sydalia.alerts.custom.exportImport.driver.DriverClearAlerts;
import com.sydalia.alerts.custom.exportImport.driver.DriverExportAlerts;
import com.sydalia.alerts.custom.exportImport.driver.DriverImportAlerts;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.actionitem.DriverActionItemHandle;
import com.sydalia.infra.cli.drivers.actionitem.DriverActionItemList;
import com.sydalia.infra.cli.drivers.agents.DriverAgentsScript;
import com.sydalia.infra.cli.drivers.agents.DriverControlAgent;
import com.sydalia.infra.cli.drivers.agents.DriverControlAgentLocal;
import com.sydalia.infra.cli.drivers.dashboard.DriverDashboardHandle;
import com.sydalia.infra.cli.drivers.downtime.DriverDowntime;
import com.sydalia.infra.cli.drivers.encrypt.DriverCommunicationEncryptionChange;
import com.sydalia.infra.cli.drivers.encrypt.DriverCommunicationEncryptionDistribute;
import com.sydalia.infra.cli.drivers.encrypt.DriverCommunicationEncryptionValidate;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncrypt;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptDistribute;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptUpdate;
import com.sydalia.infra.cli.drivers.environment.DriverApplicationsList;
import com.sydalia.infra.cli.drivers.environment.DriverInstanceAppTier;
import com.sydalia.infra.cli.drivers.environment.DriverSmartLinkConfig;
import com.sydalia.infra.cli.drivers.externals.ExternalDrivers;
import com.sydalia.infra.cli.drivers.general.DriverApplyLicense;
import com.sydalia.infra.cli.drivers.general.DriverCheckConnection;
import com.sydalia.infra.cli.drivers.general.DriverCleanInfraDb;
import com.sydalia.infra.cli.drivers.general.DriverCleanLoggerCache;
import com.sydalia.infra.cli.drivers.general.DriverCleanPools;
import com.sydalia.infra.cli.drivers.general.DriverCopyForesightUdr;
import com.sydalia.infra.cli.drivers.general.DriverDowntimeUpdate;
import com.sydalia.infra.cli.drivers.general.DriverDumpDb;
import com.sydalia.infra.cli.drivers.general.DriverGetInstanceId;
import com.sydalia.infra.cli.drivers.general.DriverI3fpIvp;
import com.sydalia.infra.cli.drivers.general.DriverInventory;
import com.sydalia.infra.cli.drivers.general.DriverSettingsUpdate;
import com.sydalia.infra.cli.drivers.general.DriverSupportFiles;
import com.sydalia.infra.cli.drivers.install.DriverExtricate;
import com.sydalia.infra.cli.drivers.install.DriverExtricateAll;
import com.sydalia.infra.cli.drivers.install.DriverFramework;
import com.sydalia.infra.cli.drivers.install.DriverProduceSecurityKeys;
import com.sydalia.infra.cli.drivers.install.DriverProduceSetupFile;
import com.sydalia.infra.cli.drivers.install.DriverServer;
import com.sydalia.infra.cli.drivers.install.DriverSetup;
import com.sydalia.infra.cli.drivers.install.clean.DriverRemoveInstanceFromDb;
import com.sydalia.infra.cli.drivers.install.clean.DriverRemoveServerFromDb;
import com.sydalia.infra.cli.drivers.install.cluster.DriverClusterUninstall;
import com.sydalia.infra.cli.drivers.install.cluster.DriverJoinInstancesToCluster;
import com.sydalia.infra.cli.drivers.install.dormant.DriverDormantInstall;
import com.sydalia.infra.cli.drivers.install.dormant.DriverDormantPrepare;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFilesForServerExisting;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFilesForServerNew;
import com.sydalia.infra.cli.drivers.install.port.DriverChangeGuiPort;
import com.sydalia.infra.cli.drivers.install.port.DriverPortChange;
import com.sydalia.infra.cli.drivers.install.thin.DriverThinDeployment;
import com.sydalia.infra.cli.drivers.login.DriverLdapSync;
import com.sydalia.infra.cli.drivers.mi3.DriverAttach;
import com.sydalia.infra.cli.drivers.mi3.DriverDetach;
import com.sydalia.infra.cli.drivers.mi3.DriverDispatchRequestQueue;
import com.sydalia.infra.cli.drivers.mi3.DriverForcedDetachOnMain;
import com.sydalia.infra.cli.drivers.mi3.DriverForcedDetachOnProxy;
import com.sydalia.infra.cli.drivers.registry.DriverRegistryGet;
import com.sydalia.infra.cli.drivers.registry.DriverRegistrySet;
import com.sydalia.infra.cli.drivers.registry.DriverUpdateMainRegistry;
import com.sydalia.infra.cli.drivers.renamemove.DriverMoveFocal;
import com.sydalia.infra.cli.drivers.renamemove.DriverMovePwDb;
import com.sydalia.infra.cli.drivers.renamemove.DriverRelocateI3Root;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameRemoteServer;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameServer;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameServerFullName;
import com.sydalia.infra.cli.drivers.roles.DriverExportRoles;
import com.sydalia.infra.cli.drivers.roles.DriverPermissionsSummary;
import com.sydalia.infra.cli.drivers.roles.DriverRoleActions;
import com.sydalia.infra.cli.drivers.roles.DriverUserActions;
import com.sydalia.infra.cli.drivers.sdk.DriverSdkPlugIn;
import com.sydalia.infra.cli.drivers.sdk.DriverSdkPlugOut;
import com.sydalia.infra.cli.drivers.services.DriverServicesAuthenticationUpdate;
import com.sydalia.infra.cli.drivers.services.DriverServicesList;
import com.sydalia.infra.cli.drivers.settingsadmin.DriverExportSettings;
import com.sydalia.infra.cli.drivers.settingsadmin.DriverImportSettings;
import com.sydalia.infra.cli.drivers.sts.DriverStsSettingPerServer;
import com.sydalia.infra.cli.drivers.sync.DriverSyncAllDb;
import com.sydalia.infra.cli.drivers.sync.DriverSyncProxyDb;
import com.sydalia.infra.cli.drivers.update.DriverUpdateGetServers;
import com.sydalia.infra.cli.drivers.update.DriverUpdateInstall;
import com.sydalia.infra.cli.drivers.update.DriverUpdateLoad;
import com.sydalia.infra.cli.drivers.update.DriverUpdatePrepare;
import com.sydalia.pw.agents.cli.AddClassification;
import com.sydalia.pw.agents.cli.AddInstanceMapping;
import com.sydalia.pw.agents.cli.DeleteClassification;
import com.sydalia.pw.agents.cli.DeleteInstanceMapping;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.HashSet;

/**
 * Every field is static, so an instance has no state of its own. Constructing more factories after
 * the first costs only the two null checks in the constructor and setLocalDrivers.
 */
public class ScriptDriverFactory   {

    /**
     * Each constant is the exact text a caller gives as the action value. getDrivers and
     * setLocalDrivers both refer to these constants, so editing a string renames the command for
     * registration and for the local check together, but any script or caller still sending the
     * old text will no longer match.
     */
    public static final String ACTION_ITEM_HANDLE = "action-item-handle";
    public static final String ACTION_ITEM_LIST = "action-item-list";
    public static final String AGENTS_SCRIPT = "agents-script";
    public static final String APPLY_LICENSE = "apply-license";
    public static final String EXPORT_ALERTS = "export-alerts";
    public static final String IMPORT_ALERTS = "import-alerts";
    public static final String CLEAN_ALERTS = "clean-alerts";
    /**
     * The classification and instance-mapping codes are bound to classes from the pw agents cli
     * package rather than the drivers packages; getDrivers registers them the same way as the
     * rest.
     */
    public static final String ADD_CLASSIFICATION = "add-classification";
    public static final String DELETE_CLASSIFICATION = "delete-classification";
    public static final String ADD_INSTANCE_MAPPING = "add-instance-mapping";
    public static final String DELETE_INSTANCE_MAPPING = "delete-instance-mapping";

    public static final String ATTACH = "attach";
    public static final String CHANGE_GUI_PORT = "change-gui-port";
    public static final String CHECK_CONNECTION = "check-connection";
    public static final String CLEAN_INFRA_DB = "clean-infra-db";
    public static final String CLEAN_LOGGER_CACHE = "clean-logger-cache";
    public static final String CLEAN_POOLS = "clean-pools";
    public static final String CLUSTER_UNINSTALL = "cluster-uninstall";
    /**
     * The three communication-key codes map to the CommunicationEncryption classes in the encrypt
     * package. The verify code is bound to DriverCommunicationEncryptionValidate, so the word in
     * the code and the word in the class name differ.
     */
    public static final String COMMUNICATION_KEY_CHANGE = "communication-key-change";
    public static final String COMMUNICATION_KEY_DISTRIBUTE = "communication-key-distribute";
    public static final String COMMUNICATION_KEY_VERIFY = "communication-key-verify";
    public static final String CONTROL_AGENT = "control-agent";
    public static final String CONTROL_AGENT_LOCAL = "control-agent-local";
    /**
     * The code text does not follow the constant name: callers send
     * fs-copy-foresight-custom-report, and getDrivers binds that text to DriverCopyForesightUdr.
     */
    public static final String COPY_FORESIGHT_REPORT = "fs-copy-foresight-custom-report";
    public static final String CREATE_SETUP_FILE = "create-setup-file";

    public static final String DASHBOARD_IGNORE_HANDLE = "dashboard-ignore-handle";
    public static final String DETACH = "detach";
    public static final String DISPATCH_QUEUE = "dispatch-queue";
    /**
     * These strings use a template-listener prefix while the constants and classes use Dormant.
     * DORMANT_INSTALL is in the local set but DORMANT_PREPARE is not, so only the install step
     * skips external loading and the version check in getDriver.
     */
    public static final String DORMANT_INSTALL = "template-listener-install";
    public static final String DORMANT_PREPARE = "template-listener-prepare";
    public static final String DOWNTIME_UPDATE = "downtime-update";
    public static final String DOWNTIME = "downtime";
    public static final String DUMP_DB = "dump-db";

    public static final String ENCRYPT = "encrypt";
    public static final String ENCRYPT_DISTRIBUTE = "encrypt-distribute";
    public static final String ENCRYPT_UPDATE = "encrypt-update";
    /**
     * ENVIRONMENT_LIST is bound to DriverApplicationsList in getDrivers, so the code
     * environments-list runs that class, not one named after environments.
     */
    public static final String ENVIRONMENT_LIST = "environments-list";
    public static final String ENVIRONMENTS_CONNECTION = "environments-connection";
    public static final String EXPORT_SETTINGS = "export-settings";
    public static final String EXTRICATE = "extricate";
    public static final String EXTRICATE_ALL = "extricate-all";

    /**
     * Of the two forced-detach codes, only the proxy one is in the local set.
     * forced-detach-on-main therefore always goes through external loading, and through the
     * version check when it is requested.
     */
    public static final String FORCED_DETACH_ON_MAIN = "forced-detach-on-main";
    public static final String FORCED_DETACH_ON_PROXY = "forced-detach-on-proxy";
    public static final String FRAMEWORK = "framework";

    public static final String GET_INSTANCE_ID = "get-instance-id";
    /**
     * The four i3-update codes map to the DriverUpdate classes in the update package, one each for
     * get-servers, install, load and prepare. None of them is local.
     */
    public static final String I3_UPDATE_GET_SERVERS = "i3-update-get-servers";
    public static final String I3_UPDATE_INSTALL = "i3-update-install";
    public static final String I3_UPDATE_LOAD = "i3-update-load";
    public static final String I3_UPDATE_PREPARE = "i3-update-prepare";
    public static final String I3FP_IVP = "i3fp-ivp";
    public static final String IMPORT_SETTINGS = "import-settings";
    public static final String INSTANCE_APPTIER = "instance-apptier";
    /**
     * The text is inventory-report, so the constant name alone does not give the command a caller
     * sends; it maps to DriverInventory.
     */
    public static final String INVENTORY = "inventory-report";

    public static final String JOIN_INSTANCES_TO_CLUSTER = "join-instances-to-cluster";
    public static final String LDAP_SYNC = "ldap-sync";
    public static final String LIST_REQUIRED_FILES_FOR_EXISTING = "list-required-files-for-existing-server";
    public static final String LIST_REQUIRED_FILES_FOR_NEW = "list-required-files-for-new-server";

    /**
     * manage-roles and manage-users map to DriverRoleActions and DriverUserActions, and
     * roles-export further down maps to DriverExportRoles.
     */
    public static final String MANAGE_ROLES = "manage-roles";
    public static final String MANAGE_USERS = "manage-users";
    public static final String MOVE_FOCAL = "move-focal";
    public static final String MOVE_PW_DB = "move-pw-db";

    public static final String PERMISSIONS_SUMMARY = "permissions-summary";
    public static final String PORT_CHANGE = "port-change";

    public static final String REGISTRY_GET = "registry-get";
    public static final String REGISTRY_SET = "registry-set";
    public static final String RELOCATE_I3_ROOT = "relocate-i3-root";
    public static final String REMOVE_INSTANCE_FROM_DB = "remove-instance-from-db";
    public static final String REMOVE_SERVER_FROM_DB = "remove-server-from-db";
    public static final String RENAME_REMOTE_SERVER = "rename-remote-server";
    public static final String RENAME_SERVER = "rename-server";
    /**
     * The text says physical name while the class is DriverRenameServerFullName. Of the rename
     * codes, only rename-server is in the local set; the remote and physical-name renames take the
     * external path.
     */
    public static final String RENAME_SERVER_FULL_NAME = "rename-server-physical-name";
    public static final String ROLES_EXPORT = "roles-export";

    /**
     * The SDK codes carry an in- prefix, so callers send in-sdk-plug-in and in-sdk-plug-out.
     */
    public static final String SDK_PLUGIN = "in-sdk-plug-in";
    public static final String SDK_PLUGOUT = "in-sdk-plug-out";
    /**
     * secure-crypt-keys is served by DriverProduceSecurityKeys, just as create-setup-file is
     * served by DriverProduceSetupFile.
     */
    public static final String SECURE_CRYPT_KEYS  = "secure-crypt-keys";
    public static final String SERVICES_AUTHENTICATION_UPDATE  = "services-authentication-update";
    public static final String SERVICES_LIST  = "services-list";
    public static final String SETTINGS_UPDATE  = "settings-update";
    /**
     * setup maps to DriverSetup and setup-server to DriverServer; both codes are in the local set.
     */
    public static final String SETUP  = "setup";
    public static final String SETUP_SERVER  = "setup-server";
    public static final String SMARTLINK_CONFIG = "smartlink-config";
    public static final String STS_SERVER_SETTINGS = "sts-server-settings";
    public static final String SUPPORT  = "support";
    public static final String SYNC_ALL_DB = "sync-all-db";
    public static final String SYNC_PROXY_DB = "sync-proxy-db";
    /**
     * THIN_DEPLOYMENT's text is ssl-deployment, bound to DriverThinDeployment from the
     * install.thin package.
     */
    public static final String THIN_DEPLOYMENT  = "ssl-deployment";
    public static final String UPDATE_MAIN_REGISTRY  = "update-main-registry";


    /**
     * Holds the code-to-class entries shared by all instances. It is null until the first
     * constructor finishes getDrivers, and it is assigned only in the constructor. Later entries
     * come from addDriver and addDriverForce writing into the same table. volatile makes the
     * assigned reference visible to other threads.
     */
    private static volatile ClassesTable<ScriptDriver> m_drivers = null;
    /**
     * Holds the codes that getDriver treats as local: for these it neither loads external drivers
     * nor calls sendCheckVersion. setLocalDrivers assigns it once, and after that it is only read.
     */
    private static volatile HashSet<String> m_localDrivers = null;

    /**
     * Class caches, each paired with one driver class and read and filled by getDrivers. They are
     * static and not volatile. Because getDrivers runs only while m_drivers is null, they save
     * work only if a table is built again; in that case a filled cache skips the array step.
     */
    private static Class cachedDriverSettingsUpdateClass;
    private static Class cachedDriverRoleActionsClass;
    private static Class cachedDriverApplyLicenseClass;
    private static Class cachedDriverUpdateMainRegistryClass;
    private static Class cachedDriverSyncProxyDbClass;
    private static Class cachedDriverUpdateLoadClass;
    private static Class cachedDriverProduceSetupFileClass;
    private static Class cachedDriverStsSettingPerServerClass;
    private static Class cachedDriverI3fpIvpClass;
    private static Class cachedDriverSetupClass;
    private static Class cachedAddInstanceMappingClass;
    private static Class cachedDriverRegistryGetClass;
    private static Class cachedDriverPortChangeClass;
    private static Class cachedDriverMovePwDbClass;
    private static Class cachedDriverEncryptDistributeClass;
    private static Class cachedDriverAttachClass;
    private static Class cachedDriverExtricateAllClass;
    private static Class cachedDriverCopyForesightUdrClass;
    private static Class cachedDriverForcedDetachOnProxyClass;
    private static Class cachedDeleteClassificationClass;
    private static Class cachedDriverDispatchRequestQueueClass;
    private static Class cachedDriverRelocateI3RootClass;
    private static Class cachedDriverCleanLoggerCacheClass;
    private static Class cachedDriverRemoveServerFromDbClass;
    private static Class cachedDriverImportSettingsClass;
    private static Class cachedDriverClusterUninstallClass;
    private static Class cachedDriverCleanInfraDbClass;
    private static Class cachedDriverImportAlertsClass;
    private static Class cachedDriverUpdatePrepareClass;
    private static Class cachedDriverExportAlertsClass;
    private static Class cachedDriverDashboardHandleClass;
    private static Class cachedDeleteInstanceMappingClass;
    private static Class cachedDriverFrameworkClass;
    private static Class cachedDriverGetInstanceIdClass;
    private static Class cachedDriverDowntimeClass;
    private static Class cachedAddClassificationClass;
    private static Class cachedDriverActionItemListClass;
    private static Class cachedDriverCheckConnectionClass;
    private static Class cachedDriverForcedDetachOnMainClass;
    private static Class cachedDriverControlAgentClass;
    private static Class cachedDriverEncryptClass;
    private static Class cachedDriverExportSettingsClass;
    private static Class cachedDriverProduceSecurityKeysClass;
    private static Class cachedDriverLdapSyncClass;
    private static Class cachedDriverSmartLinkConfigClass;
    private static Class cachedDriverInventoryClass;
    private static Class cachedDriverSyncAllDbClass;
    private static Class cachedDriverDormantPrepareClass;
    private static Class cachedDriverThinDeploymentClass;
    private static Class cachedDriverDowntimeUpdateClass;
    private static Class cachedDriverDormantInstallClass;
    private static Class cachedDriverEncryptUpdateClass;
    private static Class cachedDriverMoveFocalClass;
    private static Class cachedDriverCommunicationEncryptionDistributeClass;
    private static Class cachedDriverRenameServerFullNameClass;
    private static Class cachedDriverActionItemHandleClass;
    private static Class cachedDriverInstanceAppTierClass;
    private static Class cachedDriverRenameServerClass;
    private static Class cachedDriverListRequiredFilesForServerNewClass;
    private static Class cachedDriverUpdateInstallClass;
    private static Class cachedDriverJoinInstancesToClusterClass;
    private static Class cachedDriverPermissionsSummaryClass;
    private static Class cachedDriverRenameRemoteServerClass;
    private static Class cachedDriverCommunicationEncryptionChangeClass;
    private static Class cachedDriverSdkPlugOutClass;
    private static Class cachedDriverCleanPoolsClass;
    private static Class cachedDriverApplicationsListClass;
    private static Class cachedDriverChangeGuiPortClass;
    private static Class cachedDriverDumpDbClass;
    private static Class cachedDriverServerClass;
    private static Class cachedDriverAgentsScriptClass;
    private static Class cachedDriverExportRolesClass;
    private static Class cachedDriverUserActionsClass;
    private static Class cachedDriverSupportFilesClass;
    private static Class cachedDriverServicesListClass;
    private static Class cachedDriverDetachClass;
    private static Class cachedDriverSdkPlugInClass;
    private static Class cachedDriverExtricateClass;
    private static Class cachedDriverCommunicationEncryptionValidateClass;
    private static Class cachedDriverControlAgentLocalClass;
    private static Class cachedDriverRemoveInstanceFromDbClass; 
    private static Class cachedDriverListRequiredFilesForServerExistingClass;
    private static Class cachedDriverClearAlertsClass;
    private static Class cachedDriverUpdateGetServersClass;
    private static Class cachedDriverServicesAuthenticationUpdateClass;
    private static Class cachedDriverRegistrySetClass;


    /**
     * Builds the shared driver table on first use, then calls setLocalDrivers, which does nothing
     * once the set exists. The null check and the assignment are not locked, so two first
     * constructions on separate threads may each build a table, and the later write is the one
     * kept. If getDrivers throws, m_drivers stays null, setLocalDrivers is not reached, and the
     * next construction tries again.
     */
    public ScriptDriverFactory() throws PssInternalException {
        if (m_drivers == null) {
            m_drivers = getDrivers();
        }
        // This runs after the table is built, so a finished instance always sees both statics set;
        // getDriver relies on that, because it reads m_localDrivers without a null check.
        this.setLocalDrivers();
    }





    /**
     * Builds a fresh table and registers one class per action code. Each block follows the same
     * pattern: take the cached Class, compute it if the cache is null, store it back, then call
     * addClassHandler with the code constant. A PssInternalException from any addClassHandler call
     * stops the build and reaches the constructor, which then leaves m_drivers unset.
     */
    private ClassesTable<ScriptDriver> getDrivers() throws PssInternalException {

        // The table is local, so it becomes shared only when the constructor assigns the returned
        // value; getDriver never sees a partly filled table.
        ClassesTable<ScriptDriver> drivers = new ClassesTable<ScriptDriver>();

        // Reading the static into a local first means the null check and the registration both use
        // one value, even if another thread writes the field in between.
        Class driverClusterUninstallClass = cachedDriverClusterUninstallClass;
        if(driverClusterUninstallClass ==null){
        	// Creating an empty DriverClusterUninstall array and asking its class for the
        	// component type yields the Class object for DriverClusterUninstall without
        	// constructing one. The same idiom repeats in every block below.
        	driverClusterUninstallClass = (new DriverClusterUninstall [0]).getClass().getComponentType();
        	cachedDriverClusterUninstallClass = driverClusterUninstallClass;
        }
        // Binds cluster-uninstall to the class. getDriver later obtains an instance for this code
        // through getClassInstance; nothing is instantiated here.
        drivers.addClassHandler(CLUSTER_UNINSTALL, driverClusterUninstallClass);
        
        Class driverProduceSetupFileClass = cachedDriverProduceSetupFileClass;
        if(driverProduceSetupFileClass ==null){
        	driverProduceSetupFileClass = (new DriverProduceSetupFile [0]).getClass().getComponentType();
        	cachedDriverProduceSetupFileClass = driverProduceSetupFileClass;
        }
        // create-setup-file is served by DriverProduceSetupFile. The code and the class name
        // differ, so trace a command through its constant, not its class name.
        drivers.addClassHandler(CREATE_SETUP_FILE, driverProduceSetupFileClass);
        
        Class driverActionItemHandleClass = cachedDriverActionItemHandleClass;
        if(driverActionItemHandleClass ==null){
        	driverActionItemHandleClass = (new DriverActionItemHandle [0]).getClass().getComponentType();
        	cachedDriverActionItemHandleClass = driverActionItemHandleClass;
        }
        // The two action-item codes come next; neither is in the local set, so both load external
        // drivers in getDriver.
        drivers.addClassHandler(ACTION_ITEM_HANDLE, driverActionItemHandleClass);
        
        Class driverActionItemListClass = cachedDriverActionItemListClass;
        if(driverActionItemListClass ==null){
        	driverActionItemListClass = (new DriverActionItemList [0]).getClass().getComponentType();
        	cachedDriverActionItemListClass =driverActionItemListClass;
        }
        drivers.addClassHandler(ACTION_ITEM_LIST, driverActionItemListClass);
        
        Class driverAgentsScriptClass = cachedDriverAgentsScriptClass;
        if(driverAgentsScriptClass ==null){
        	driverAgentsScriptClass = (new DriverAgentsScript [0]).getClass().getComponentType();
        	cachedDriverAgentsScriptClass =driverAgentsScriptClass;
        }
        // agents-script is bound to DriverAgentsScript from the agents package. The control-agent
        // codes from that package are registered further down.
        drivers.addClassHandler(AGENTS_SCRIPT, driverAgentsScriptClass);
        
        Class driverApplyLicenseClass = cachedDriverApplyLicenseClass;
        if(driverApplyLicenseClass ==null){
        	driverApplyLicenseClass = (new DriverApplyLicense [0]).getClass().getComponentType();
        	cachedDriverApplyLicenseClass =driverApplyLicenseClass;
        }
        // apply-license maps to DriverApplyLicense in the general package and is not local.
        drivers.addClassHandler(APPLY_LICENSE, driverApplyLicenseClass);

        // The three alert blocks use classes from the alerts export/import driver package;
        // clean-alerts, registered third, is bound to DriverClearAlerts.
        Class driverExportAlertsClass = cachedDriverExportAlertsClass;
        if (driverExportAlertsClass == null) {
            driverExportAlertsClass = (new DriverExportAlerts[0]).getClass().getComponentType();
            cachedDriverExportAlertsClass = driverExportAlertsClass;
        }
        drivers.addClassHandler(EXPORT_ALERTS, driverExportAlertsClass);

        Class driverImportAlertsClass = cachedDriverImportAlertsClass;
        if (driverImportAlertsClass == null) {
            driverImportAlertsClass = (new DriverImportAlerts[0]).getClass().getComponentType();
            cachedDriverImportAlertsClass = driverImportAlertsClass;
        }
        drivers.addClassHandler(IMPORT_ALERTS, driverImportAlertsClass);

        Class driverClearAlertsClass = cachedDriverClearAlertsClass;
        if (driverClearAlertsClass == null) {
            driverClearAlertsClass = (new DriverClearAlerts[0]).getClass().getComponentType();
            cachedDriverClearAlertsClass = driverClearAlertsClass;
        }
        drivers.addClassHandler(CLEAN_ALERTS, driverClearAlertsClass);

        // The classification and instance-mapping classes come from the pw agents cli package. The
        // locals here are raw Class, so the compiler does not check that these classes extend
        // ScriptDriver the way the typed parameter of addDriver does.
        Class addClassificationClass = cachedAddClassificationClass;
        if (addClassificationClass == null) {
            addClassificationClass = (new AddClassification[0]).getClass().getComponentType();
            cachedAddClassificationClass = addClassificationClass;
        }
        drivers.addClassHandler(ADD_CLASSIFICATION, addClassificationClass);

        Class deleteClassificationClass = cachedDeleteClassificationClass;
        if (deleteClassificationClass == null) {
            deleteClassificationClass = (new DeleteClassification[0]).getClass().getComponentType();
            cachedDeleteClassificationClass = deleteClassificationClass;
        }
        drivers.addClassHandler(DELETE_CLASSIFICATION, deleteClassificationClass);

        Class addInstanceMappingClass = cachedAddInstanceMappingClass;
        if (addInstanceMappingClass == null) {
            addInstanceMappingClass = (new AddInstanceMapping[0]).getClass().getComponentType();
            cachedAddInstanceMappingClass = addInstanceMappingClass;
        }
        drivers.addClassHandler(ADD_INSTANCE_MAPPING, addInstanceMappingClass);

        Class deleteInstanceMappingClass = cachedDeleteInstanceMappingClass;
        if (deleteInstanceMappingClass == null) {
            deleteInstanceMappingClass = (new DeleteInstanceMapping[0]).getClass().getComponentType();
            cachedDeleteInstanceMappingClass = deleteInstanceMappingClass;
        }
        drivers.addClassHandler(DELETE_INSTANCE_MAPPING, deleteInstanceMappingClass);

        Class driverAttachClass = cachedDriverAttachClass;
        if (driverAttachClass == null) {
            driverAttachClass = (new DriverAttach[0]).getClass().getComponentType();
            cachedDriverAttachClass = driverAttachClass;
        }
        // attach and detach are registered separately, detach further down. Neither is local, so a
        // getDriver call for either creates and loads ExternalDrivers first.
        drivers.addClassHandler(ATTACH, driverAttachClass);

        Class driverChangeGuiPortClass = cachedDriverChangeGuiPortClass;
        if (driverChangeGuiPortClass == null) {
            driverChangeGuiPortClass = (new DriverChangeGuiPort[0]).getClass().getComponentType();
            cachedDriverChangeGuiPortClass = driverChangeGuiPortClass;
        }
        // change-gui-port maps to DriverChangeGuiPort in the install.port package; the general
        // port-change code is registered separately below.
        drivers.addClassHandler(CHANGE_GUI_PORT, driverChangeGuiPortClass);

        Class driverCheckConnectionClass = cachedDriverCheckConnectionClass;
        if (driverCheckConnectionClass == null) {
            driverCheckConnectionClass = (new DriverCheckConnection[0]).getClass().getComponentType();
            cachedDriverCheckConnectionClass = driverCheckConnectionClass;
        }
        // check-connection is in the local set: getDriver resolves it without loading external
        // drivers and never sends a version check for it.
        drivers.addClassHandler(CHECK_CONNECTION, driverCheckConnectionClass);

        Class driverCleanInfraDbClass = cachedDriverCleanInfraDbClass;
        if (driverCleanInfraDbClass == null) {
            driverCleanInfraDbClass = (new DriverCleanInfraDb[0]).getClass().getComponentType();
            cachedDriverCleanInfraDbClass = driverCleanInfraDbClass;
        }
        // The clean codes follow: clean-infra-db here, then clean-logger-cache and clean-pools,
        // each bound to its own class in the general package.
        drivers.addClassHandler(CLEAN_INFRA_DB, driverCleanInfraDbClass);

        Class driverCleanLoggerCacheClass = cachedDriverCleanLoggerCacheClass;
        if (driverCleanLoggerCacheClass == null) {
            driverCleanLoggerCacheClass = (new DriverCleanLoggerCache[0]).getClass().getComponentType();
            cachedDriverCleanLoggerCacheClass = driverCleanLoggerCacheClass;
        }
        drivers.addClassHandler(CLEAN_LOGGER_CACHE, driverCleanLoggerCacheClass);

        Class driverCleanPoolsClass = cachedDriverCleanPoolsClass;
        if (driverCleanPoolsClass == null) {
            driverCleanPoolsClass = (new DriverCleanPools[0]).getClass().getComponentType();
            cachedDriverCleanPoolsClass = driverCleanPoolsClass;
        }
        drivers.addClassHandler(CLEAN_POOLS, driverCleanPoolsClass);

        Class driverCommunicationEncryptionChangeClass = cachedDriverCommunicationEncryptionChangeClass;
        if (driverCommunicationEncryptionChangeClass == null) {
            driverCommunicationEncryptionChangeClass = (new DriverCommunicationEncryptionChange[0]).getClass().getComponentType();
            cachedDriverCommunicationEncryptionChangeClass = driverCommunicationEncryptionChangeClass;
        }
        // The key-change code comes first of the three communication-key blocks; distribute and
        // verify follow in the same form.
        drivers.addClassHandler(COMMUNICATION_KEY_CHANGE, driverCommunicationEncryptionChangeClass);

        Class driverCommunicationEncryptionDistributeClass = cachedDriverCommunicationEncryptionDistributeClass;
        if (driverCommunicationEncryptionDistributeClass == null) {
            driverCommunicationEncryptionDistributeClass = (new DriverCommunicationEncryptionDistribute[0]).getClass().getComponentType();
            cachedDriverCommunicationEncryptionDistributeClass = driverCommunicationEncryptionDistributeClass;
        }
        drivers.addClassHandler(COMMUNICATION_KEY_DISTRIBUTE, driverCommunicationEncryptionDistributeClass);

        Class driverCommunicationEncryptionValidateClass = cachedDriverCommunicationEncryptionValidateClass;
        if (driverCommunicationEncryptionValidateClass == null) {
            driverCommunicationEncryptionValidateClass = (new DriverCommunicationEncryptionValidate[0]).getClass().getComponentType();
            cachedDriverCommunicationEncryptionValidateClass = driverCommunicationEncryptionValidateClass;
        }
        drivers.addClassHandler(COMMUNICATION_KEY_VERIFY, driverCommunicationEncryptionValidateClass);
        
        Class driverControlAgentClass = cachedDriverControlAgentClass;
        if (driverControlAgentClass == null) {
        	driverControlAgentClass = (new DriverControlAgent[0]).getClass().getComponentType();
        	cachedDriverControlAgentClass = driverControlAgentClass;
        }
        // control-agent and control-agent-local are separate entries. Only the local variant is in
        // the local set, so only it skips external loading.
        drivers.addClassHandler(CONTROL_AGENT, driverControlAgentClass);

        Class driverControlAgentLocalClass = cachedDriverControlAgentLocalClass;
        if (driverControlAgentLocalClass == null) {
        	driverControlAgentLocalClass = (new DriverControlAgentLocal[0]).getClass().getComponentType();
        	cachedDriverControlAgentLocalClass = driverControlAgentLocalClass;
        }
        drivers.addClassHandler(CONTROL_AGENT_LOCAL, driverControlAgentLocalClass);

        Class driverCopyForesightUdrClass = cachedDriverCopyForesightUdrClass;
        if (driverCopyForesightUdrClass== null) {
            driverCopyForesightUdrClass = (new DriverCopyForesightUdr[0]).getClass().getComponentType();
            cachedDriverCopyForesightUdrClass = driverCopyForesightUdrClass;
        }
        // The constant COPY_FORESIGHT_REPORT carries the text fs-copy-foresight-custom-report,
        // which is the key stored here.
        drivers.addClassHandler(COPY_FORESIGHT_REPORT, driverCopyForesightUdrClass);

        Class driverDashboardHandleClass = cachedDriverDashboardHandleClass;
        if (driverDashboardHandleClass == null) {
            driverDashboardHandleClass = (new DriverDashboardHandle[0]).getClass().getComponentType();
            cachedDriverDashboardHandleClass = driverDashboardHandleClass;
        }
        // dashboard-ignore-handle is the code for DriverDashboardHandle from the dashboard
        // package.
        drivers.addClassHandler(DASHBOARD_IGNORE_HANDLE, driverDashboardHandleClass);

        Class driverDetachClass = cachedDriverDetachClass;
        if (driverDetachClass == null) {
            driverDetachClass = (new DriverDetach[0]).getClass().getComponentType();
            cachedDriverDetachClass = driverDetachClass;
        }
        drivers.addClassHandler(DETACH, driverDetachClass);

        Class driverDispatchRequestQueueClass = cachedDriverDispatchRequestQueueClass;
        if (driverDispatchRequestQueueClass == null) {
            driverDispatchRequestQueueClass = (new DriverDispatchRequestQueue[0]).getClass().getComponentType();
            cachedDriverDispatchRequestQueueClass = driverDispatchRequestQueueClass;
        }
        // dispatch-queue maps to DriverDispatchRequestQueue from the mi3 package, next to attach
        // and the detach variants.
        drivers.addClassHandler(DISPATCH_QUEUE, driverDispatchRequestQueueClass);

        Class driverDormantInstallClass = cachedDriverDormantInstallClass;
        if (driverDormantInstallClass == null) {
            driverDormantInstallClass = (new DriverDormantInstall[0]).getClass().getComponentType();
            cachedDriverDormantInstallClass = driverDormantInstallClass;
        }
        // template-listener-install maps to DriverDormantInstall and is local. The prepare code
        // registered next maps to DriverDormantPrepare and is not local.
        drivers.addClassHandler(DORMANT_INSTALL, driverDormantInstallClass);

        Class driverDormantPrepareClass = cachedDriverDormantPrepareClass;
        if (driverDormantPrepareClass == null) {
            driverDormantPrepareClass = (new DriverDormantPrepare[0]).getClass().getComponentType();
            cachedDriverDormantPrepareClass = driverDormantPrepareClass;
        }
        drivers.addClassHandler(DORMANT_PREPARE, driverDormantPrepareClass);

        Class driverDowntimeUpdateClass = cachedDriverDowntimeUpdateClass;
        if (driverDowntimeUpdateClass == null) {
            driverDowntimeUpdateClass = (new DriverDowntimeUpdate[0]).getClass().getComponentType();
            cachedDriverDowntimeUpdateClass = driverDowntimeUpdateClass;
        }
        // downtime-update is bound to DriverDowntimeUpdate from the general package, while the
        // plain downtime code below is bound to DriverDowntime from the downtime package.
        drivers.addClassHandler(DOWNTIME_UPDATE, driverDowntimeUpdateClass);

        Class driverDowntimeClass = cachedDriverDowntimeClass;
        if (driverDowntimeClass == null) {
            driverDowntimeClass = (new DriverDowntime[0]).getClass().getComponentType();
            cachedDriverDowntimeClass = driverDowntimeClass;
        }
        drivers.addClassHandler(DOWNTIME, driverDowntimeClass);

        Class driverDumpDbClass = cachedDriverDumpDbClass;
        if (driverDumpDbClass == null) {
            driverDumpDbClass = (new DriverDumpDb[0]).getClass().getComponentType();
            cachedDriverDumpDbClass = driverDumpDbClass;
        }
        // dump-db maps to DriverDumpDb; it is not local, so with verifyVersion true getDriver also
        // calls sendCheckVersion for it.
        drivers.addClassHandler(DUMP_DB, driverDumpDbClass);

        Class driverEncryptClass = cachedDriverEncryptClass;
        if (driverEncryptClass == null) {
            driverEncryptClass = (new DriverEncrypt[0]).getClass().getComponentType();
            cachedDriverEncryptClass = driverEncryptClass;
        }
        // encrypt is local, while encrypt-distribute and encrypt-update below are not, so only the
        // plain encrypt command runs without external drivers or a version check.
        drivers.addClassHandler(ENCRYPT, driverEncryptClass);

        Class driverEncryptDistributeClass = cachedDriverEncryptDistributeClass;
        if (driverEncryptDistributeClass == null) {
            driverEncryptDistributeClass = (new DriverEncryptDistribute[0]).getClass().getComponentType();
            cachedDriverEncryptDistributeClass = driverEncryptDistributeClass;
        }
        drivers.addClassHandler(ENCRYPT_DISTRIBUTE, driverEncryptDistributeClass);

        Class driverEncryptUpdateClass =  cachedDriverEncryptUpdateClass;
        if (driverEncryptUpdateClass == null) {
            driverEncryptUpdateClass = (new DriverEncryptUpdate[0]).getClass().getComponentType();
            cachedDriverEncryptUpdateClass = driverEncryptUpdateClass;
        }
        drivers.addClassHandler(ENCRYPT_UPDATE, driverEncryptUpdateClass);

        Class driverApplicationsListClass = cachedDriverApplicationsListClass;
        if (driverApplicationsListClass == null) {
            driverApplicationsListClass = (new DriverApplicationsList[0]).getClass().getComponentType();
            cachedDriverApplicationsListClass = driverApplicationsListClass;
        }
        // environments-list is served by DriverApplicationsList from the environment package.
        drivers.addClassHandler(ENVIRONMENT_LIST, driverApplicationsListClass);

        Class driverExportSettingsClass = cachedDriverExportSettingsClass;
        if (driverExportSettingsClass == null) {
            driverExportSettingsClass = (new DriverExportSettings[0]).getClass().getComponentType();
            cachedDriverExportSettingsClass = driverExportSettingsClass;
        }
        // export-settings and import-settings, registered further down, map to the settingsadmin
        // driver classes.
        drivers.addClassHandler(EXPORT_SETTINGS, driverExportSettingsClass);


        Class driverExtricateClass = cachedDriverExtricateClass;
        if (driverExtricateClass == null) {
            driverExtricateClass = (new DriverExtricate[0]).getClass().getComponentType();
            cachedDriverExtricateClass = driverExtricateClass;
        }
        // extricate and extricate-all are separate entries for DriverExtricate and
        // DriverExtricateAll from the install package.
        drivers.addClassHandler(EXTRICATE, driverExtricateClass);

        Class driverExtricateAllClass = cachedDriverExtricateAllClass;
        if (driverExtricateAllClass == null) {
            driverExtricateAllClass = (new DriverExtricateAll[0]).getClass().getComponentType();
            cachedDriverExtricateAllClass = driverExtricateAllClass;
        }
        drivers.addClassHandler(EXTRICATE_ALL, driverExtricateAllClass);

        Class driverForcedDetachOnMainClass = cachedDriverForcedDetachOnMainClass;
        if (driverForcedDetachOnMainClass == null) {
            driverForcedDetachOnMainClass = (new DriverForcedDetachOnMain[0]).getClass().getComponentType();
            cachedDriverForcedDetachOnMainClass = driverForcedDetachOnMainClass;
        }
        // forced-detach-on-main is not local; the proxy variant registered next is.
        drivers.addClassHandler(FORCED_DETACH_ON_MAIN, driverForcedDetachOnMainClass);

        Class driverForcedDetachOnProxyClass = cachedDriverForcedDetachOnProxyClass;
        if (driverForcedDetachOnProxyClass == null) {
            driverForcedDetachOnProxyClass = (new DriverForcedDetachOnProxy[0]).getClass().getComponentType();
            cachedDriverForcedDetachOnProxyClass = driverForcedDetachOnProxyClass;
        }
        drivers.addClassHandler(FORCED_DETACH_ON_PROXY, driverForcedDetachOnProxyClass);

        Class driverFrameworkClass = cachedDriverFrameworkClass;
        if (driverFrameworkClass == null) {
            driverFrameworkClass = (new DriverFramework[0]).getClass().getComponentType();
            cachedDriverFrameworkClass = driverFrameworkClass;
        }
        // framework is one of the local codes, together with setup and setup-server further down.
        drivers.addClassHandler(FRAMEWORK, driverFrameworkClass);

        Class driverGetInstanceIdClass = cachedDriverGetInstanceIdClass;
        if (driverGetInstanceIdClass == null) {
            driverGetInstanceIdClass = (new DriverGetInstanceId[0]).getClass().getComponentType();
            cachedDriverGetInstanceIdClass = driverGetInstanceIdClass;
        }
        // get-instance-id maps to DriverGetInstanceId and is not local.
        drivers.addClassHandler(GET_INSTANCE_ID, driverGetInstanceIdClass);

        Class driverUpdateGetServersClass = cachedDriverUpdateGetServersClass;
        if (driverUpdateGetServersClass == null) {
            driverUpdateGetServersClass = (new DriverUpdateGetServers[0]).getClass().getComponentType();
            cachedDriverUpdateGetServersClass = driverUpdateGetServersClass;
        }
        // The i3 update codes register here in the order get-servers, install, load, prepare,
        // using the I3_UPDATE constants.
        drivers.addClassHandler(I3_UPDATE_GET_SERVERS, driverUpdateGetServersClass);

        Class driverUpdateInstallClass = cachedDriverUpdateInstallClass;
        if (driverUpdateInstallClass == null) {
            driverUpdateInstallClass = (new DriverUpdateInstall[0]).getClass().getComponentType();
            cachedDriverUpdateInstallClass = driverUpdateInstallClass;
        }
        drivers.addClassHandler(I3_UPDATE_INSTALL, driverUpdateInstallClass);

        Class driverUpdateLoadClass = cachedDriverUpdateLoadClass;
        if (driverUpdateLoadClass == null) {
            driverUpdateLoadClass = (new DriverUpdateLoad[0]).getClass().getComponentType();
            cachedDriverUpdateLoadClass = driverUpdateLoadClass;
        }
        drivers.addClassHandler(I3_UPDATE_LOAD, driverUpdateLoadClass);

        Class driverUpdatePrepareClass = cachedDriverUpdatePrepareClass;
        if (driverUpdatePrepareClass == null) {
            driverUpdatePrepareClass = (new DriverUpdatePrepare[0]).getClass().getComponentType();
            cachedDriverUpdatePrepareClass = driverUpdatePrepareClass;
        }
        drivers.addClassHandler(I3_UPDATE_PREPARE, driverUpdatePrepareClass);

        Class driverI3fpIvpClass = cachedDriverI3fpIvpClass;
        if (driverI3fpIvpClass == null) {
            driverI3fpIvpClass = (new DriverI3fpIvp[0]).getClass().getComponentType();
            cachedDriverI3fpIvpClass = driverI3fpIvpClass;
        }
        // i3fp-ivp is in the local set, so getDriver resolves it without external loading.
        drivers.addClassHandler(I3FP_IVP, driverI3fpIvpClass);

        Class driverImportSettingsClass = cachedDriverImportSettingsClass;
        if (driverImportSettingsClass == null) {
            driverImportSettingsClass = (new DriverImportSettings[0]).getClass().getComponentType();
            cachedDriverImportSettingsClass = driverImportSettingsClass;
        }
        drivers.addClassHandler(IMPORT_SETTINGS, driverImportSettingsClass);

        Class driverInstanceAppTierClass = cachedDriverInstanceAppTierClass;
        if (driverInstanceAppTierClass == null) {
            driverInstanceAppTierClass = (new DriverInstanceAppTier[0]).getClass().getComponentType();
            cachedDriverInstanceAppTierClass = driverInstanceAppTierClass;
        }
        // instance-apptier maps to DriverInstanceAppTier from the environment package.
        drivers.addClassHandler(INSTANCE_APPTIER, driverInstanceAppTierClass);

        Class driverInventoryClass = cachedDriverInventoryClass;
        if (driverInventoryClass == null) {
            driverInventoryClass = (new DriverInventory[0]).getClass().getComponentType();
            cachedDriverInventoryClass = driverInventoryClass;
        }
        // inventory-report maps to DriverInventory in the general package.
        drivers.addClassHandler(INVENTORY, driverInventoryClass);

        Class driverJoinInstancesToClusterClass = cachedDriverJoinInstancesToClusterClass;
        if (driverJoinInstancesToClusterClass == null) {
            driverJoinInstancesToClusterClass = (new DriverJoinInstancesToCluster[0]).getClass().getComponentType();
            cachedDriverJoinInstancesToClusterClass = driverJoinInstancesToClusterClass;
        }
        drivers.addClassHandler(JOIN_INSTANCES_TO_CLUSTER, driverJoinInstancesToClusterClass);

        Class driverLdapSyncClass = cachedDriverLdapSyncClass;
        if (driverLdapSyncClass == null) {
        	driverLdapSyncClass = (new DriverLdapSync[0]).getClass().getComponentType();
        	cachedDriverLdapSyncClass = driverLdapSyncClass;
        }
        // ldap-sync maps to DriverLdapSync from the login package and is not local.
        drivers.addClassHandler(LDAP_SYNC, driverLdapSyncClass);
        
        Class driverListRequiredFilesForServerExistingClass = cachedDriverListRequiredFilesForServerExistingClass;
        if (driverListRequiredFilesForServerExistingClass == null) {
            driverListRequiredFilesForServerExistingClass = (new DriverListRequiredFilesForServerExisting [0]).getClass().getComponentType();
            cachedDriverListRequiredFilesForServerExistingClass = driverListRequiredFilesForServerExistingClass;
        }
        // The two list-required-files codes differ only in their endings, existing-server and
        // new-server, and map to separate classes in the install.files package.
        drivers.addClassHandler(LIST_REQUIRED_FILES_FOR_EXISTING, driverListRequiredFilesForServerExistingClass);
        
        Class driverListRequiredFilesForServerNewClass = cachedDriverListRequiredFilesForServerNewClass;
        if (driverListRequiredFilesForServerNewClass == null) {
            driverListRequiredFilesForServerNewClass = (new DriverListRequiredFilesForServerNew[0]).getClass().getComponentType();
            cachedDriverListRequiredFilesForServerNewClass = driverListRequiredFilesForServerNewClass;
        }
        drivers.addClassHandler(LIST_REQUIRED_FILES_FOR_NEW, driverListRequiredFilesForServerNewClass);

        Class driverRoleActionsClass = cachedDriverRoleActionsClass;
        if (driverRoleActionsClass == null) {
            driverRoleActionsClass = (new DriverRoleActions[0]).getClass().getComponentType();
            cachedDriverRoleActionsClass = driverRoleActionsClass;
        }
        // manage-roles maps to DriverRoleActions; manage-users, registered right after, maps to
        // DriverUserActions.
        drivers.addClassHandler(MANAGE_ROLES, driverRoleActionsClass);
        
      Class driverUserActionsClass = cachedDriverUserActionsClass;
      if (driverUserActionsClass == null) {
          driverUserActionsClass = (new DriverUserActions[0]).getClass().getComponentType();
          cachedDriverUserActionsClass = driverUserActionsClass;
      }
      drivers.addClassHandler(MANAGE_USERS, driverUserActionsClass);

        Class driverMoveFocalClass = cachedDriverMoveFocalClass;
        if (driverMoveFocalClass == null) {
            driverMoveFocalClass = (new DriverMoveFocal[0]).getClass().getComponentType();
            cachedDriverMoveFocalClass = driverMoveFocalClass;
        }
        // move-focal is local; move-pw-db, registered next, is not.
        drivers.addClassHandler(MOVE_FOCAL, driverMoveFocalClass);

        Class driverMovePwDbClass = cachedDriverMovePwDbClass;
        if (driverMovePwDbClass == null) {
            driverMovePwDbClass = (new DriverMovePwDb[0]).getClass().getComponentType();
            cachedDriverMovePwDbClass = driverMovePwDbClass;
        }
        drivers.addClassHandler(MOVE_PW_DB, driverMovePwDbClass);

        Class driverPermissionsSummaryClass = cachedDriverPermissionsSummaryClass;
        if (driverPermissionsSummaryClass == null) {
            driverPermissionsSummaryClass = (new DriverPermissionsSummary[0]).getClass().getComponentType();
            cachedDriverPermissionsSummaryClass = driverPermissionsSummaryClass;
        }
        // permissions-summary maps to DriverPermissionsSummary from the roles package.
        drivers.addClassHandler(PERMISSIONS_SUMMARY, driverPermissionsSummaryClass);

        Class driverPortChangeClass = cachedDriverPortChangeClass;
        if (driverPortChangeClass == null) {
            driverPortChangeClass = (new DriverPortChange[0]).getClass().getComponentType();
            cachedDriverPortChangeClass = driverPortChangeClass;
        }
        // port-change maps to DriverPortChange, separate from the change-gui-port entry above.
        drivers.addClassHandler(PORT_CHANGE, driverPortChangeClass);

        Class driverRegistryGetClass = cachedDriverRegistryGetClass;
        if (driverRegistryGetClass == null) {
            driverRegistryGetClass = (new DriverRegistryGet[0]).getClass().getComponentType();
            cachedDriverRegistryGetClass = driverRegistryGetClass;
        }
        // registry-get and registry-set, registered next, map to the two registry driver classes.
        drivers.addClassHandler(REGISTRY_GET, driverRegistryGetClass);
        
      Class driverRegistrySetClass = cachedDriverRegistrySetClass;
      if (driverRegistrySetClass == null) {
          driverRegistrySetClass = (new DriverRegistrySet[0]).getClass().getComponentType();
          cachedDriverRegistrySetClass = driverRegistrySetClass;
      }
      drivers.addClassHandler(REGISTRY_SET, driverRegistrySetClass);

        Class driverRelocateI3RootClass = cachedDriverRelocateI3RootClass;
        if (driverRelocateI3RootClass == null) {
            driverRelocateI3RootClass = (new DriverRelocateI3Root[0]).getClass().getComponentType();
            cachedDriverRelocateI3RootClass = driverRelocateI3RootClass;
        }
        // relocate-i3-root is in the local set.
        drivers.addClassHandler(RELOCATE_I3_ROOT, driverRelocateI3RootClass);

        Class driverRemoveInstanceFromDbClass = cachedDriverRemoveInstanceFromDbClass;
        if (driverRemoveInstanceFromDbClass == null) {
            driverRemoveInstanceFromDbClass = (new DriverRemoveInstanceFromDb[0]).getClass().getComponentType();
            cachedDriverRemoveInstanceFromDbClass = driverRemoveInstanceFromDbClass;
        }
        drivers.addClassHandler(REMOVE_INSTANCE_FROM_DB, driverRemoveInstanceFromDbClass);

        Class driverRemoveServerFromDbClass = cachedDriverRemoveServerFromDbClass;
        if (driverRemoveServerFromDbClass == null) {
            driverRemoveServerFromDbClass = (new DriverRemoveServerFromDb[0]).getClass().getComponentType();
            cachedDriverRemoveServerFromDbClass = driverRemoveServerFromDbClass;
        }
        // The remove codes map to DriverRemoveInstanceFromDb and DriverRemoveServerFromDb from the
        // install.clean package.
        drivers.addClassHandler(REMOVE_SERVER_FROM_DB, driverRemoveServerFromDbClass);

        Class driverRenameRemoteServerClass = cachedDriverRenameRemoteServerClass;
        if (driverRenameRemoteServerClass == null) {
            driverRenameRemoteServerClass = (new DriverRenameRemoteServer[0]).getClass().getComponentType();
            cachedDriverRenameRemoteServerClass = driverRenameRemoteServerClass;
        }
        drivers.addClassHandler(RENAME_REMOTE_SERVER, driverRenameRemoteServerClass);

        Class driverRenameServerClass = cachedDriverRenameServerClass;
        if (driverRenameServerClass == null) {
            driverRenameServerClass = (new DriverRenameServer[0]).getClass().getComponentType();
            cachedDriverRenameServerClass = driverRenameServerClass;
        }
        // rename-server is the only rename code in the local set.
        drivers.addClassHandler(RENAME_SERVER, driverRenameServerClass);

        Class driverRenameServerFullNameClass = cachedDriverRenameServerFullNameClass;
        if (driverRenameServerFullNameClass == null) {
            driverRenameServerFullNameClass = (new DriverRenameServerFullName[0]).getClass().getComponentType();
            cachedDriverRenameServerFullNameClass = driverRenameServerFullNameClass;
        }
        // rename-server-physical-name is bound to DriverRenameServerFullName.
        drivers.addClassHandler(RENAME_SERVER_FULL_NAME, driverRenameServerFullNameClass);

        Class driverExportRolesClass = cachedDriverExportRolesClass;
        if (driverExportRolesClass == null) {
            driverExportRolesClass = (new DriverExportRoles[0]).getClass().getComponentType();
            cachedDriverExportRolesClass = driverExportRolesClass;
        }
        // roles-export maps to DriverExportRoles.
        drivers.addClassHandler(ROLES_EXPORT, driverExportRolesClass);

        Class driverSdkPlugInClass = cachedDriverSdkPlugInClass;
        if (driverSdkPlugInClass == null) {
            driverSdkPlugInClass = (new DriverSdkPlugIn[0]).getClass().getComponentType();
            cachedDriverSdkPlugInClass = driverSdkPlugInClass;
        }
        // in-sdk-plug-in and in-sdk-plug-out map to DriverSdkPlugIn and DriverSdkPlugOut from the
        // sdk package.
        drivers.addClassHandler(SDK_PLUGIN, driverSdkPlugInClass);

        Class driverSdkPlugOutClass = cachedDriverSdkPlugOutClass;
        if (driverSdkPlugOutClass == null) {
            driverSdkPlugOutClass = (new DriverSdkPlugOut[0]).getClass().getComponentType();
            cachedDriverSdkPlugOutClass = driverSdkPlugOutClass;
        }
        drivers.addClassHandler(SDK_PLUGOUT, driverSdkPlugOutClass);

        Class driverProduceSecurityKeysClass = cachedDriverProduceSecurityKeysClass;
        if (driverProduceSecurityKeysClass == null) {
            driverProduceSecurityKeysClass = (new DriverProduceSecurityKeys[0]).getClass().getComponentType();
            cachedDriverProduceSecurityKeysClass = driverProduceSecurityKeysClass;
        }
        // secure-crypt-keys maps to DriverProduceSecurityKeys from the install package.
        drivers.addClassHandler(SECURE_CRYPT_KEYS, driverProduceSecurityKeysClass);

        Class driverServicesAuthenticationUpdateClass = cachedDriverServicesAuthenticationUpdateClass;
        if (driverServicesAuthenticationUpdateClass == null) {
            driverServicesAuthenticationUpdateClass = (new DriverServicesAuthenticationUpdate[0]).getClass().getComponentType();
            cachedDriverServicesAuthenticationUpdateClass = driverServicesAuthenticationUpdateClass;
        }
        drivers.addClassHandler(SERVICES_AUTHENTICATION_UPDATE, driverServicesAuthenticationUpdateClass);

        Class driverServicesListClass = cachedDriverServicesListClass;
        if (driverServicesListClass == null) {
            driverServicesListClass = (new DriverServicesList[0]).getClass().getComponentType();
            cachedDriverServicesListClass = driverServicesListClass;
        }
        // services-list and services-authentication-update map to the two classes in the services
        // package.
        drivers.addClassHandler(SERVICES_LIST, driverServicesListClass);

        Class driverSettingsUpdateClass = cachedDriverSettingsUpdateClass;
        if (driverSettingsUpdateClass == null) {
        	driverSettingsUpdateClass = (new DriverSettingsUpdate[0]).getClass().getComponentType();
        	cachedDriverSettingsUpdateClass = driverSettingsUpdateClass;
        }
        drivers.addClassHandler(SETTINGS_UPDATE, driverSettingsUpdateClass);

        Class driverSetupClass = cachedDriverSetupClass;
        if (driverSetupClass == null) {
        	driverSetupClass = (new DriverSetup[0]).getClass().getComponentType();
        	cachedDriverSetupClass = driverSetupClass;
        }
        drivers.addClassHandler(SETUP, driverSetupClass);

        Class driverServerClass = cachedDriverServerClass;
        if (driverServerClass == null) {
        	driverServerClass = (new DriverServer[0]).getClass().getComponentType();
        	cachedDriverServerClass = driverServerClass;
        }
        // setup-server is bound to DriverServer; both this code and setup are local.
        drivers.addClassHandler(SETUP_SERVER, driverServerClass);

        Class driverSmartLinkConfigClass = cachedDriverSmartLinkConfigClass;
        if (driverSmartLinkConfigClass == null) {
        	driverSmartLinkConfigClass = (new DriverSmartLinkConfig[0]).getClass().getComponentType();
        	cachedDriverSmartLinkConfigClass = driverSmartLinkConfigClass;
        }
        drivers.addClassHandler(SMARTLINK_CONFIG, driverSmartLinkConfigClass);

        Class driverStsSettingPerServerClass = cachedDriverStsSettingPerServerClass;
        if (driverStsSettingPerServerClass == null) {
        	driverStsSettingPerServerClass = (new DriverStsSettingPerServer[0]).getClass().getComponentType();
        	cachedDriverStsSettingPerServerClass = driverStsSettingPerServerClass;
        }
        // sts-server-settings maps to DriverStsSettingPerServer.
        drivers.addClassHandler(STS_SERVER_SETTINGS, driverStsSettingPerServerClass);
        
        Class driverSupportFilesClass = cachedDriverSupportFilesClass;
        if (driverSupportFilesClass== null) {
        	driverSupportFilesClass = (new DriverSupportFiles[0]).getClass().getComponentType();
        	cachedDriverSupportFilesClass = driverSupportFilesClass;
        }
        // support maps to DriverSupportFiles.
        drivers.addClassHandler(SUPPORT, driverSupportFilesClass);

        Class driverSyncAllDbClass = cachedDriverSyncAllDbClass;
        if (driverSyncAllDbClass == null) {
        	driverSyncAllDbClass = (new DriverSyncAllDb[0]).getClass().getComponentType();
        	cachedDriverSyncAllDbClass = driverSyncAllDbClass;
        }
        drivers.addClassHandler(SYNC_ALL_DB, driverSyncAllDbClass);
        
        Class driverSyncProxyDbClass = cachedDriverSyncProxyDbClass;
        if (driverSyncProxyDbClass == null) {
        	driverSyncProxyDbClass = (new DriverSyncProxyDb[0]).getClass().getComponentType();
        	cachedDriverSyncProxyDbClass = driverSyncProxyDbClass;
        }
        // sync-all-db and sync-proxy-db map to the two classes in the sync package; neither is
        // local.
        drivers.addClassHandler(SYNC_PROXY_DB, driverSyncProxyDbClass);
        
        Class driverThinDeploymentClass = cachedDriverThinDeploymentClass;
        if (driverThinDeploymentClass == null) {
        	driverThinDeploymentClass = (new DriverThinDeployment[0]).getClass().getComponentType();
        	cachedDriverThinDeploymentClass = driverThinDeploymentClass;
        }
        // ssl-deployment maps to DriverThinDeployment.
        drivers.addClassHandler(THIN_DEPLOYMENT, driverThinDeploymentClass);

        Class driverUpdateMainRegistryClass = cachedDriverUpdateMainRegistryClass;
        if (driverUpdateMainRegistryClass == null) {
        	driverUpdateMainRegistryClass = (new DriverUpdateMainRegistry[0]).getClass().getComponentType();
        	cachedDriverUpdateMainRegistryClass = driverUpdateMainRegistryClass;
        }
        drivers.addClassHandler(UPDATE_MAIN_REGISTRY, driverUpdateMainRegistryClass);
        
        // The table is returned unpublished; only the constructor stores it in m_drivers.
        return drivers;
    } //end getDrivers()

    /**
     * Registers a code without the duplicate check that addDriver makes, so it also accepts a code
     * already in the table. What happens to an existing entry is up to
     * ClassesTable.addClassHandler. m_drivers is never null here, because an instance exists only
     * after the constructor has filled it.
     */
    public void addDriverForce(String code, Class<? extends ScriptDriver> handlerClass)    throws PssInternalException {
        m_drivers.addClassHandler(code, handlerClass);
    } //end addDriverForce()

    /**
     * Builds the local set once; later calls find a non-null set and return. The check and the
     * assignment are not locked, but every build adds the same fixed codes, so whichever set is
     * kept has the same contents.
     */
    private void setLocalDrivers() {

        if(m_localDrivers ==null){

            // The set is filled completely in a local before it is assigned, so no thread reading
            // the volatile field sees a partly filled set.
            HashSet<String> localDrivers = new HashSet<String>();

            // Listing a code here only changes the path getDriver takes for it; the driver still
            // has to be registered in getDrivers. A code registered there but left out here goes
            // through external loading and the optional version check.
            localDrivers.add(ENCRYPT);
            localDrivers.add(CHECK_CONNECTION);
            localDrivers.add(CONTROL_AGENT_LOCAL);
            localDrivers.add(DORMANT_INSTALL);
            localDrivers.add(FORCED_DETACH_ON_PROXY);
            localDrivers.add(FRAMEWORK);
            localDrivers.add(I3FP_IVP);
            localDrivers.add(MOVE_FOCAL);
            localDrivers.add(RELOCATE_I3_ROOT);
            localDrivers.add(RENAME_SERVER);
            localDrivers.add(SETUP);
            localDrivers.add(SETUP_SERVER);

            // Publishes the finished set; from here on getDriver consults it on every call.
            m_localDrivers = localDrivers;
        }
    }


    /**
     * Registers a driver for a new code and refuses codes already present. The lookup passes false
     * to getClassInstance, and a non-null result counts as an existing entry; the class is added
     * only when the result is null.
     */
    public void addDriver(String code, Class<? extends ScriptDriver> handlerClass)  throws PssInternalException {

        ScriptDriver element = m_drivers.getClassInstance(code, false);
        if(element !=null){
            // The exception carries error number 11417 and the clashing code under the parameter
            // name action, so callers can report which code clashed. Nothing is added in that
            // case.
            InfraException cliException = new InfraException(null, "driver (" + code + ") already define");
            cliException.setErrorNumber(11417);
            cliException.setParameter("action", code);
            throw cliException;
        }

        // The check and the add are separate calls on the shared table with no lock between them,
        // so two threads adding the same code at once can both pass the check.
        m_drivers.addClassHandler(code, handlerClass);
    }



    /**
     * Reads the value of the "action" argument and resolves it through the String overload.
     * Passing true to getArgument asks for a value that must be present under the matched name.
     */
    public ScriptDriver getDriver(Arguments arguments, boolean verifyVersion) throws PssInternalException {

        // The argument name is first resolved through getMatchArg, and getArgument then reads the
        // value under that resolved name.
        String actionName = arguments.getMatchArg("action");
        String action = arguments.getArgument(actionName, true);

        // The value goes on unchanged. For example, dump-db reaches the String overload, which
        // decides local handling, external loading and the version check.
        return getDriver(action, verifyVersion);
    }


    /**
     * Resolves an action code to a driver instance. For codes outside the local set it first
     * creates an ExternalDrivers and calls load on it; then it looks up the driver and, when
     * verifyVersion is true, requests a version check. Any failure in the lookup or the check is
     * rethrown as an InfraException with the original as its cause.
     */
    public ScriptDriver getDriver(String action, boolean verifyVersion) throws PssInternalException {
        // Stays true for local codes, since no load is attempted; its only effect is on the error
        // message.
        boolean ok = true;

        // actions that are not local need the external drivers loaded
        if(!m_localDrivers.contains(action)) {
            // A new ExternalDrivers is created and loaded on each call for a non-local code. A
            // null action also takes this path, because HashSet.contains(null) is false for a set
            // without null. Exceptions thrown here are outside the try, so they reach the caller
            // as they are, without the action name.
            ExternalDrivers externalDrivers  = new ExternalDrivers();
            ok  = externalDrivers.load();
        }

        try {
            // true is passed here where addDriver passes false. Whatever the lookup throws ends up
            // in the catch below.
            ScriptDriver result = m_drivers.getClassInstance(action, true);

            // Both conditions must hold, so local codes never get the check, even when
            // verifyVersion is true. For example, encrypt with true returns without
            // sendCheckVersion, while encrypt-update with true calls it with encrypt-update.
            if (verifyVersion && !m_localDrivers.contains(action)) {
                result.sendCheckVersion(action);
            }

            return result;
        }
        catch (Throwable t) {
            String append = "";
            
            // The notice is appended only when load returned false, so the caller can see that the
            // action may belong to a driver that failed to load. For local codes ok is still true
            // and nothing is appended.
            if (!ok){
            	append = "\n(Notice that some actions could not be loaded. Check logs for more details)";	
            }

            // The message names the action and keeps the caught throwable as the cause, so errors
            // as well as exceptions reach the caller as InfraException. For example, a non-local
            // action foo whose lookup fails after load returned false gives the invalid-value
            // message followed by the notice.
            throw new InfraException(t, "action (" + action + ") argument value is invalid. " + append);
        }
    }


} //end class ScriptDriverFactory
