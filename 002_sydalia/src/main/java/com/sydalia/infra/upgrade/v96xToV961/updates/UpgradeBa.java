package com.sydalia.infra.upgrade.v96xToV961.updates;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.infra.upgrade.v96xToV961.SchemaUpgrade;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.WebRegistry;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import org.jdom.Element;

/**
 * UpgradeBa upgrades the Precise Listener (the BA).
 */
public class UpgradeBa
implements InterfaceUpdateClass {

    /**
     * The previous class path of the listener service init file.
     */
    private static final String PREVIOUS_BA_CLASS_PATH = "<class-path></class-path>";
    /**
     * The previous jvm options of the listener service init file.
     */
    private static final String PREVIOUS_BA_JVM_OPTIONS = "<jvm-options>-Xmx256m</jvm-options>";

    /**
     * The update Id.
     */
    private static final String UPDATE_ID = "UpgradeBa";
    /**
     * The update PSIN service class.
     */
    private static Class updatePsinServiceClass = null;

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#initialize(org.jdom.Element)
     */
    public void initialize(final Element elementParameters)
    throws PssInternalException {
        // No code needed for this update
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#createPreActionItems(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public void createPreActionItems(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        handlePreActionItems(interfaceUpdateClassUtilities);
    }

    /**
     * Creates a pre action item to stop the applications when the .Net collector is installed.
     *
     * @param interfaceUpdateClassUtilities the factory
     * @throws PssInternalException on any exception
     */
    public static void handlePreActionItems(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        if (!interfaceUpdateClassUtilities.isInstallationOnCurrentServer("DN", "DNCOL")) {
            return;
        }

        // When the .Net collector is installed, a stop-applications action item is queued before
        // the install runs. Servers without it get no pre-action.
        UiMessage uiMessage = new UiMessage(24900, "stop applications");
        interfaceUpdateClassUtilities.actionItemCreateForCurrentServer("DN", "DNCOL", uiMessage);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#install(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public void install(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // Stop all the agents on the server.
        interfaceUpdateClassUtilities.agentsStopAllOnCurrentServer(true, true);

        // Run the upgrade only if it has not already succeeded.
        if (!interfaceUpdateClassUtilities.commitCheckOnCurrentServer(interfaceUpdateClassUtilities.getUpdateId() + "_success")) {
            // Because of the commit check, an install that is run again after a full success
            // repeats nothing beyond stopping the agents.
            upgradeBa(interfaceUpdateClassUtilities);
        }

        // The success commit is written on every run, including runs that skipped upgradeBa
        // because the commit already existed. A failed upgradeBa throws before this line, so the
        // commit is never recorded after a failure.
        interfaceUpdateClassUtilities.commitCreateForCurrentServer(interfaceUpdateClassUtilities.getUpdateId() + "_success");
    }

    /**
     * Updating the BA.
     *
     * @param interfaceUpdateClassUtilities the update environment
     *
     * @throws PssInternalException on any exception
     */
    private void upgradeBa(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // Extract the upgrade package in the install folder
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psin_upgrade_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true, FileExtractEventType.UPDATE, false);

        // in WINDOWS, run the second part of the update script
        if (interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType().equals(InterfaceUpdateClass.FLAVOR_WIN)) {
            // The second part of the update script runs only when the OS type equals FLAVOR_WIN.
            // It uses step "02" of this update, with placeholder user values and the INBA
            // installation code.
            interfaceUpdateClassUtilities.runAnotherUpdateScriptOnCurrentServerSetupApi(UPDATE_ID, "02", "dummy", "dummy", RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), RegisteredProductInfrastructure.INSTALLATION_BA.getCode(), 0);
        }

        // The steps run in this order: delete old files and extract the product BA packages,
        // extract the java and shared DB packages, copy the BA package to staging, rewrite the
        // listener init file, restart the listener, and finally upgrade the other agents.
        updateDescription(interfaceUpdateClassUtilities, "Precise Listener upgrade starting");
        // handleBa deletes old files before extracting, so files that a package brings back are
        // not removed afterwards.
        handleBa(interfaceUpdateClassUtilities);
        transferAndExtractFiles(interfaceUpdateClassUtilities);
        transferWithoutExtractFiles(interfaceUpdateClassUtilities);

        String zipName = "psin_ba_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType() + ".zip";
        // The listener init file is rewritten only if its class path and JVM options match the
        // previous values, an empty class path and -Xmx256m.
        interfaceUpdateClassUtilities.serviceUpdateInit("infra/bin/psin_listener_java_init.xml", zipName, PREVIOUS_BA_CLASS_PATH, PREVIOUS_BA_JVM_OPTIONS);

        // Restart the listener.
        runRestartScript(interfaceUpdateClassUtilities);
        // The non-infra agents are upgraded only after the listener has restarted successfully. A
        // failed restart throws before this call.
        handleNonInfraAgents(interfaceUpdateClassUtilities);
    }

    /**
     * Sends updateDescription command including the MessageId and params.
     *
     * @param interfaceUpdateClassUtilities
     *                         The update utilities object
     * @param description      The description of the update
     *
     * @throws PssInternalException if an error occurred
     */
    private static void updateDescription(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final String description)
    throws PssInternalException {
        UiMessage message = new UiMessage(11100);
        message.setParameter("details", description);
        interfaceUpdateClassUtilities.guiUpdateDescription(message);
    }

    /**
     * Upgrade all the non infra agents in the server.
     *
     * @param interfaceUpdateClassUtilities
     *         Provides a set of interfaces for objects that are passed to the update class to assist with the update execution
     *
     * @throws PssInternalException
     *         If an exception is thrown by the called methods
     */
    public static void handleNonInfraAgents(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // The server is loaded once and the same object is passed to every handler, so all install
        // checks see the server as it was before any handler ran.
        DbServer currentDbServer = DbServer.loadById(interfaceUpdateClassUtilities.getCurrentServerId(), true);
        // The order of this sequence matters. handlePw upgrades the PW schema and also the TPM,
        // Insight and Oracle schemas, before any of those products' FocalPoint packages are
        // extracted by the handlers that follow.
        updateServices(interfaceUpdateClassUtilities);
        handlePw(interfaceUpdateClassUtilities, currentDbServer);
        handleSapFocal(interfaceUpdateClassUtilities, currentDbServer);
        handleDb2Focal(interfaceUpdateClassUtilities, currentDbServer);
        handleDb2Collector(interfaceUpdateClassUtilities, currentDbServer);
        handleSqlServerFocal(interfaceUpdateClassUtilities, currentDbServer);
        handleSqlServerCollector(interfaceUpdateClassUtilities, currentDbServer);
        handleSybaseFocal(interfaceUpdateClassUtilities, currentDbServer);
        handleSybaseCollector(interfaceUpdateClassUtilities, currentDbServer);
        handleOracleFocal(interfaceUpdateClassUtilities, currentDbServer);
        handleOracleCollector(interfaceUpdateClassUtilities, currentDbServer);
        handleStorageCollector(interfaceUpdateClassUtilities, currentDbServer);
        handleInsightFocal(interfaceUpdateClassUtilities, currentDbServer);
        handleInsightAgent(interfaceUpdateClassUtilities, currentDbServer);
        handleForesight(interfaceUpdateClassUtilities, currentDbServer);
        handleTpm(interfaceUpdateClassUtilities, currentDbServer);
        handleWebFocal(interfaceUpdateClassUtilities, currentDbServer);
        handleWebAgent(interfaceUpdateClassUtilities, currentDbServer);
        handleAlertsFocal(interfaceUpdateClassUtilities, currentDbServer);
        handleAlertsPoint(interfaceUpdateClassUtilities, currentDbServer);
        handleDotNetCollector(interfaceUpdateClassUtilities, currentDbServer);
        handleJ2eeCollector(interfaceUpdateClassUtilities, currentDbServer);
        handleJ2eeConsumer(interfaceUpdateClassUtilities, currentDbServer);
    }

    /**
     * Updates the Windows services by running the UpdatePsinService script.
     *
     * @param interfaceUpdateClassUtilities
     *         The updateUtilities object
     *
     * @throws PssInternalException
     *         if thrown by the called methods
     */
    private static void updateServices(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        String type = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType();

        // Services are updated only on Windows; every other OS type returns here without doing
        // anything.
        if (!type.equals(InterfaceUpdateClass.TYPE_WIN)) {
            return;
        }

        // The installation code is INBA by default and becomes FP when the infrastructure
        // FocalPoint is installed on this server.
        String installationCode = "INBA";
        DbServer dbServer = DbServer.loadById(interfaceUpdateClassUtilities.getCurrentServerId(), true);
        if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(dbServer, false)) {
            installationCode = "FP";
        }

        Class clazz = updatePsinServiceClass;
        if (clazz == null) {
            // This gets the UpdatePsinService class through an empty array's component type, so
            // only the class name is needed and the class itself is not loaded or run here. The
            // result is cached in a static field and reused by later calls.
            clazz = new UpdatePsinService[0].getClass().getComponentType();
            updatePsinServiceClass = clazz;
        }

        // The script runs as product IN under the chosen installation code, with a timeout of 5 *
        // 60 * 1000 = 300000 ms (five minutes).
        interfaceUpdateClassUtilities.runJavaScriptOnCurrentServer(clazz.getName(), "", null, null, "dummy", "dummy", "IN", installationCode, 5 * 60 * 1000);
    }

    /**
     * Handles the Storage collector upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleStorageCollector(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductStorage.TYPE_COLLECTOR.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Sorage Collector upgrade starting");

        String serverType = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType();
        String serverOSFlavor = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor();
        String initZipName;

        initZipName = "psst_collector_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psst_collector_" + serverType + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        // The OS-flavour package and the root.sh action item apply only to the Unix flavour; other
        // flavours stop after the type package.
        if (!serverOSFlavor.equals(InterfaceUpdateClass.FLAVOR_UNIX)) {
            return;
        }

        initZipName = "psst_collector_" + serverOSFlavor + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        // Run root script
        String installationFolder = interfaceUpdateClassUtilities.getServerDetailsCurrent().getInstallationFolder();
        // root.sh has to be run by hand as root, so an action item is queued for it instead of
        // running it here.
        UiMessage uiMessage = new UiMessage(799, "run root.sh");
        uiMessage.setParameter("file", installationFolder + "/products/storage/install/root.sh");
        uiMessage.setParameter("host", interfaceUpdateClassUtilities.getCurrentServerName());
        interfaceUpdateClassUtilities.actionItemCreateForCurrentServer(RegisteredProductStorage.PRODUCT_CODE.getCode(), RegisteredProductStorage.INSTALLATION_MAPPING.getCode(), uiMessage);
    }

    /**
     * Handles the Db2 collector upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleDb2Collector(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductDb2.TYPE_COLLECTOR.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "DB2 Collector upgrade starting");

        String serverType = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType();
        String serverOSFlavor = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor();
        String initZipName;

        initZipName = "psud_collector_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psud_collector_" + serverType + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        // As with Storage, only the Unix flavour gets the extra flavour package.
        if (!serverOSFlavor.equals(InterfaceUpdateClass.FLAVOR_UNIX)) {
            return;
        }

        initZipName = "psud_collector_" + serverOSFlavor + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);
    }
    
    /**
     * Handles the j2ee consumer agent upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleJ2eeConsumer(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        // if j2ee instance agents were installed on the server - exit.
        if (installedServer.getInstances(false).filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE).size() > 0) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "J2EE Consumer upgrade starting");
        // This restarts the BA with script step 03 and a five-minute limit, and reads the result
        // from UpgradeBa_03_result.out.
        interfaceUpdateClassUtilities.restartBaOnCurrentServer("dummy", "UpgradeBa", "03", 5 * 60 * 1000, "./infra/patch-scripts/UpgradeBa_03_result.out");
    }

    /**
     * Handles the Insight agent upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleInsightAgent(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!isInsightAgentInstalled(installedServer)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Insight agents upgrade starting");

        String serverType = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType();
        String initZipName;

        initZipName = "psis_agent_" + serverType + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psis_common_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        handleInsightNetwork(interfaceUpdateClassUtilities);
        handleInsightTuxedo(interfaceUpdateClassUtilities);
        handleInsightOs(interfaceUpdateClassUtilities);
    }

    /**
     * Checks if an Insight agent is installed on the server.
     *
     * @param installedServer
     *         installed server
     *
     * @return boolean value whether the agent is installed
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static boolean isInsightAgentInstalled(final DbServer installedServer)
    throws PssInternalException {
        for (DbInstallation installation : installedServer.getInstallations(false).filterByProduct(RegisteredProductInsight.PRODUCT_CODE)) {
            // Any Insight installation that is not a FocalPoint counts as an agent.
            if (!InstallationCode.FOCAL.equals(installation.getType().getCode())) {
                return true;
            }
        }
        // This returns false when the server has no Insight installations, or when all of them are
        // FocalPoints.
        return false;
    }

    /**
     * Upgrade ps_insight ps_os -  runs set KM_sec_time_slice 30.
     *
     * @param interfaceUpdateClassUtilities
     *         Utilities
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleInsightOs(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        if (!interfaceUpdateClassUtilities.isInstallationOnCurrentServer(RegisteredProductInsight.PRODUCT_CODE.getCode(), RegisteredProductInsight.INSTALLATION_OS.getCode())) {
            return;
        }

        // The registry key path includes the current server name, so the time slice is set to 30
        // for this host only.
        interfaceUpdateClassUtilities.registrySetValue("/registry/products/insight/hosts/" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getName() + "/os/KM_sec_time_slice", "30");
    }

    /**
     * Creates an action item to run tuxedo_root.sh (only for unix).
     *
     * @param interfaceUpdateClassUtilities
     *         Utilities
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleInsightTuxedo(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        if (!interfaceUpdateClassUtilities.isInstallationOnCurrentServer(RegisteredProductInsight.PRODUCT_CODE.getCode(), RegisteredProductInsight.INSTALLATION_TUXEDO.getCode())) {
            return;
        }

        // Run root script
        String serverOSFlavor = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor();
        // tuxedo_root.sh is a Unix root script; no action is taken on other flavours.
        if (!serverOSFlavor.equals(InterfaceUpdateClass.FLAVOR_UNIX)) {
            return;
        }

        UiMessage uiMessage = new UiMessage(1664, "run command");
        uiMessage.setParameter("user", "root");
        uiMessage.setParameter("action", "./tuxedo_root.sh");
        uiMessage.setParameter("agent", "Tuxedo Agent");
        uiMessage.setParameter("path", interfaceUpdateClassUtilities.getServerDetailsCurrent().getInstallationFolder() + "/products/insight/install");
        interfaceUpdateClassUtilities.actionItemCreateForCurrentServer(RegisteredProductInsight.PRODUCT_CODE.getCode(), RegisteredProductInsight.INSTALLATION_TUXEDO.getCode(), uiMessage);
    }

    /**
     * Upgrade ps_insight ps_network.
     *
     * @param interfaceUpdateClassUtilities
     *         Utilities
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleInsightNetwork(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // If the network agent is installed, run the network upgrade script.
        if (!interfaceUpdateClassUtilities.isInstallationOnCurrentServer(RegisteredProductInsight.PRODUCT_CODE.getCode(),  RegisteredProductInsight.INSTALLATION_NETWORK.getCode())) {
            return;
        }

        // On Unix the network root script is queued as a root action item. On other flavours a
        // separate network update script is run directly.
        if (interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor().equals(InterfaceUpdateClass.FLAVOR_UNIX)) {
            UiMessage uiMessage = new UiMessage(1664, "run command");
            uiMessage.setParameter("user", "root");
            uiMessage.setParameter("action",  "./network_root.sh");
            uiMessage.setParameter("agent", "Network Agent");
            uiMessage.setParameter("path", interfaceUpdateClassUtilities.getServerDetailsCurrent().getInstallationFolder() + "/products/insight/install");
            interfaceUpdateClassUtilities.actionItemCreateForCurrentServer(RegisteredProductInsight.PRODUCT_CODE.getCode(), RegisteredProductInsight.INSTALLATION_NETWORK.getCode(), uiMessage);
        } else {
            interfaceUpdateClassUtilities.runAnotherUpdateScriptOnCurrentServerWizardApi("IS_950_001_5", "01", false, "dummy", "dummy", RegisteredProductInsight.PRODUCT_CODE.getCode(), RegisteredProductInsight.INSTALLATION_NETWORK.getCode(), 0);
        }
    }

    /**
     * Handles the tpm upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleTpm(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductTpm.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "TPM FocalPoint upgrade starting");

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pstp_fp_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pstp_ini_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psje_i3fp_ALL.zip", true);
    }

    /**
     * Handles the Web FocalPoint upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleWebFocal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductWeb.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Web FocalPoint upgrade starting");

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_resources_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_agents_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_fp_shared_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_shared_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_ivp_ALL.zip", true);
    }

    /**
     * Handles the Web agent upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleWebAgent(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        // The Web agents are upgraded when either agent type is installed: dynamic instrumentation
        // or filters.
        if (!RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION.isInstalled(installedServer, false) && !RegisteredProductWeb.TYPE_FILTERS.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Web agents upgrade starting");

        String serverType = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType();
        String initZipName;

        // Several of these packages are also extracted by handleWebFocal. On a server that has
        // both, they are extracted twice.
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_resources_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_agents_ALL.zip", true);
        initZipName = "psww_agents_" + serverType + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_shared_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psww_ivp_ALL.zip", true);
        handleWebAgentDeleteBackup(interfaceUpdateClassUtilities);

        // Instances are loaded from the server without refresh (false), and only Web-technology
        // instances are processed.
        DbInstances dbInstances = DbInstances.loadByServer(installedServer, false);
        for (DbInstance dbInstance : dbInstances.filterByTechnology(RegisteredProductWeb.TECHNOLOGY_WEB)) {
            handleWebAgentActionItem(interfaceUpdateClassUtilities, dbInstance);
            handleWebApacheRegistry(interfaceUpdateClassUtilities, dbInstance);
        }

        // After the per-instance action items are queued, the Web upgrade program runs with the
        // Web jars on its class path and a 300000 ms limit.
        interfaceUpdateClassUtilities.runJavaScriptOnCurrentServer("com.sydalia.ifweb.upgrade.Main", "products/www/lib/psww_upgrade.jar;products/www/lib/psww_shared.jar", null, null, "none", "none", "WW", "WWWEB", 300000);
    }

    /**
     * Sets the agent location in the registry for the Apache agent.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param instance
     *         The instance
     *
     * @throws PssInternalException
     *         if thrown by the called methods
     */
    private static void handleWebApacheRegistry(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbInstance instance)
    throws PssInternalException {
        // Remote instances are skipped; only instances local to this server have their registry
        // changed.
        if (ThinInstance.isRemote(instance)) { // we don't want to handle remote installations
            return;
        }

        DbProxy dbProxy = instance.getProxy();

        WebRegistry webRegistry = new WebRegistry(instance);
        String webServerTypeRegKey = webRegistry.getPathGeneral(true) + "general/web-server-type";
        String webType = QuickRegistry.getValue(webServerTypeRegKey, dbProxy);

        // The agent location is set only for Apache web servers that have the dynamic
        // instrumentation installation.
        if (!WebServerTypeCode.APACHE.equals(webType)) {
            return;
        }

        DbInstallations installations = instance.getInstanceInstallations(false).getInstallations().filterByInstallationType(RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION);
        if (installations.isEmpty()) {
            return;
        }

        String keyLocation = webRegistry.getPathGeneral(false) + "instrument/dynamic-inst/agent-location";
        String agentLocation = QuickRegistry.getValueWithDefault(keyLocation, dbProxy.getId(), null);
        // An agent location that already exists is kept, so this step can run more than once
        // without overwriting it.
        if (agentLocation != null) {
            return;
        }

        // The default location "/" is written to the proxy registry. The instance registry file is
        // then synced so the proxy has the new value.
        QuickRegistry.setValue(keyLocation, "/", dbProxy);

        // Now sync the instance registry file to the proxy.
        String path = webRegistry.getPathInstance(true);
        // The sync writes the instance registry file to the proxy.
        QuickRegistryFileSync.syncFileToProxyByPath(path, dbProxy.getId(), false);
    }

    /**
     * Adds the action items for upgrading a local Web instance: stop instance (non SAP J2EE), run upgrade script, SAP filter
     * and restart (SAP J2EE) or start instance (others), and start the server and client agents if installed.
     *
     * @param interfaceUpdateClassUtilities
     *         The update utilities object
     * @param dbInstance
     *         the Web instance
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleWebAgentActionItem(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbInstance dbInstance)
    throws PssInternalException {
        if (ThinInstance.isRemote(dbInstance)) { // we don't want to handle remote installations
            return;
        }

        WebRegistry webRegistry = new WebRegistry(dbInstance);
        String webServerTypeRegKey = webRegistry.getPathGeneral(true) + "general/web-server-type";
        String webType = QuickRegistry.getValue(webServerTypeRegKey, dbInstance.getProxy());

        // SAP J2EE servers are not stopped.
        if (!WebServerTypeCode.SAP_WAS_J2EE.equals(webType)) {
            // Stop the instance.
            UiMessage uiMessage = new UiMessage(3650, "stop instance");
            handleWebAgentAddActionItem(interfaceUpdateClassUtilities, dbInstance, uiMessage);
        }

        // run upgrade script
        OsFlavor osFlavor = dbInstance.getServer().getOsFlavor();
        // The script path uses the instance server's path separator and script extension. For
        // example, an instance named "a1" on Unix gives "products/www/upgrade/upgrade_a1.sh".
        String scriptName = "products" + osFlavor.getPathSeparator() + "www" + osFlavor.getPathSeparator() + "upgrade" + osFlavor.getPathSeparator() + "upgrade_" + dbInstance.getName() + "." + osFlavor.getScriptExtension();
        UiMessage uiMessage = new UiMessage(3651, "run script");
        uiMessage.setParameter("SCRIPT_NAME", scriptName);
        handleWebAgentAddActionItem(interfaceUpdateClassUtilities, dbInstance, uiMessage);

        // Add filter to SAP
        if (WebServerTypeCode.SAP_WAS_J2EE.equals(webType)) {
            handleWebAgentSapActionItems(interfaceUpdateClassUtilities, dbInstance);
        } else {
            // The server is not SAP J2EE so the instance has to be started.
            uiMessage = new UiMessage(3652, "start instance");
            handleWebAgentAddActionItem(interfaceUpdateClassUtilities, dbInstance, uiMessage);
        }

        // Check if the server agent installed on the server.
        DbInstallations installations = dbInstance.getInstanceInstallations(false).getInstallations().filterByProduct(RegisteredProductWeb.PRODUCT_CODE);
        // A start action item is added for each Web agent type that is installed on the instance:
        // one for the server agent (filters) and one for the client agent (dynamic
        // instrumentation).
        if (installations.filterByInstallationType(RegisteredProductWeb.INSTALLATION_FILTERS).size() > 0) {
            uiMessage = new UiMessage(3653, "start server agent");
            handleWebAgentAddActionItem(interfaceUpdateClassUtilities, dbInstance, uiMessage);
        }

        // check if the client agent is installed
        if (installations.filterByInstallationType(RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION).size() > 0) {
            uiMessage = new UiMessage(3654, "start client agent");
            handleWebAgentAddActionItem(interfaceUpdateClassUtilities, dbInstance, uiMessage);
        }
    }

    /**
     * Adds the SAP action items.
     *
     * @param interfaceUpdateClassUtilities
     *         The update utilities object
     * @param dbInstance
     *         the Web instance
     *
     * @throws PssInternalException
     *         if thrown by the called methods
     */
    private static void handleWebAgentSapActionItems(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbInstance dbInstance)
    throws PssInternalException {
        // Add the filter to SAP
        UiMessage uiMessage = new UiMessage(3888, "add filter to sap");
        OsFlavor instanceOsFlavor = dbInstance.getServer().getOsFlavor();
        String folder = "products" + instanceOsFlavor.getPathSeparator() + "www" + instanceOsFlavor.getPathSeparator() + "install" + instanceOsFlavor.getPathSeparator() + "sap" + instanceOsFlavor.getPathSeparator() + "j2ee" + instanceOsFlavor.getPathSeparator();
        uiMessage.setParameter("SEP", instanceOsFlavor.getPathSeparator());
        uiMessage.setParameter("SCRIPT_TO_RUN",
                               folder + "psww_install_sda." + instanceOsFlavor.getScriptExtension());
        uiMessage.setParameter("SAP_SDA_FILE_LIST",
                               folder + "sda-install-list.txt");
        handleWebAgentAddActionItem(interfaceUpdateClassUtilities, dbInstance, uiMessage);

        // restart sap
        uiMessage = new UiMessage(3899, "restart SAP");
        handleWebAgentAddActionItem(interfaceUpdateClassUtilities, dbInstance, uiMessage);
    }

    /**
     * Handles the common parts of the Action Item add for WebAgent.
     *
     * @param interfaceUpdateClassUtilities
     *         The update utilities object
     * @param dbInstance
     *         the Web instance
     * @param uiMessage
     *         the data for the action item
     *
     * @throws PssInternalException
     *         if thrown by the called methods
     */
    private static void handleWebAgentAddActionItem(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbInstance dbInstance, final UiMessage uiMessage)
    throws PssInternalException {
        // Every Web action item carries the instance name so the message can name the instance it
        // applies to.
        uiMessage.setParameter("INSTANCE_NAME", dbInstance.getName());
        DbInstallations installations = dbInstance.getInstanceInstallations(false).getInstallations().filterByProduct(RegisteredProductWeb.PRODUCT_CODE);
        // The installation code comes from the first Web installation of the instance. The callers
        // only reach this point for local Web instances.
        InstallationCode installationCode = installations.getFirst().getType().getInstallationCode();

        interfaceUpdateClassUtilities.actionItemCreateForCurrentServerPerInstance(RegisteredProductWeb.PRODUCT_CODE.getCode(), installationCode.getCode(), RegisteredProductWeb.TECHNOLOGY_WEB.getCode(), dbInstance.getServer().getName(), dbInstance.getName(), uiMessage);
    }

    /**
     * Deletes the Web agent backup.
     *
     * @param interfaceUpdateClassUtilities
     *         The update utilities object
     *
     * @throws PssInternalException
     *         if thrown by the called methods
     */
    private static void handleWebAgentDeleteBackup(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        String rootFolder = "products/www/data/";
        String folder = rootFolder + "backup";

        // Each folder is deleted and then created again empty, which clears its contents while
        // keeping the folder.
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(folder);
        interfaceUpdateClassUtilities.folderCreateOnCurrentServer(folder);
        folder = rootFolder + "url/proc";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(folder);
        interfaceUpdateClassUtilities.folderCreateOnCurrentServer(folder);
        folder = rootFolder + "page/proc";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(folder);
        interfaceUpdateClassUtilities.folderCreateOnCurrentServer(folder);
    }

    /**
     * Handles the Oracle FocalPoint upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleOracleFocal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductOracle.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Oracle FocalPoint upgrade starting");

        String serverOSFlavor = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor();
        String initZipName;

        initZipName = "psor_tuner_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psor_tuner_" + serverOSFlavor + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psor_i4o_" + serverOSFlavor + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psor_fp_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psor_resources_ALL.zip", true);
    }

    /**
     * Handles the SQL Server FocalPoint upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleSqlServerFocal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductSqlServer.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "SQL Server FocalPoint upgrade starting");
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssq_fp_WIN.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssq_smartune_ALL.zip", true);
    }

    /**
     * Handles the SQL Server Collector upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleSqlServerCollector(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductSqlServer.TYPE_COLLECTOR.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "SQL Server Collector upgrade starting");
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssq_collector_WIN.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssq_shared_WIN.zip", true);
    }

    /**
     * Handles the Sybase FocalPoint upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleSybaseFocal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductSybase.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Sybase FocalPoint upgrade starting");
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssy_fp_WIN.zip", true);
    }

    /**
     * Handles the Sybase Collector upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleSybaseCollector(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductSybase.TYPE_COLLECTOR.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Sybase Collector Point upgrade starting");
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssy_collector_WIN.zip", true);
    }

    /**
     * Handles the Db2 FocalPoint upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleDb2Focal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductDb2.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "DB2 FocalPoint upgrade starting");
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psud_fp_ALL.zip", true);
    }

    /**
     * Handles the Sap FocalPoint upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleSapFocal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductSap.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "SAP FocalPoint upgrade starting");
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssp_resources_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssp_focal_WIN.zip", true);

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssp_resources_bi_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssp_focal_bi_WIN.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pssp_collector_WIN.zip", true);
    }

    /**
     * Handles the Oracle Collector upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleOracleCollector(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductOracle.TYPE_COLLECTOR.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Oracle Collector upgrade starting");

        String serverType = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType();
        String serverOSFlavor = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor();
        String initZipName;

        initZipName = "psor_i4o_" + serverOSFlavor + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psor_collector_ALL.zip", true);

        initZipName = "psor_collector_" + serverOSFlavor + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psor_collector_" + serverType + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psor_resources_ALL.zip", true);

        // The Oracle root.sh action item is created only when the OS type is Linux.
        if (!serverType.equals(InterfaceUpdateClass.TYPE_LINUX)) {
            return;
        }

        // run root script
        UiMessage uiMessage = new UiMessage(103, "run root.sh");
        uiMessage.setParameter("host", interfaceUpdateClassUtilities.getServerDetailsCurrent().getName());
        uiMessage.setParameter("file", interfaceUpdateClassUtilities.getServerDetailsCurrent().getInstallationFolder() + "/products/oracle/install/root.sh");
        interfaceUpdateClassUtilities.actionItemCreateForCurrentServer(RegisteredProductOracle.PRODUCT_CODE.getCode(), RegisteredProductOracle.INSTALLATION_COLLECTOR.getCode(), uiMessage);
    }

    /**
     * Handles the Insight FocalPoint upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleInsightFocal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductInsight.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "Insight FocalPoint upgrade starting");

        String serverOSFlavor = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor();
        String initZipName;

        initZipName = "psis_fp_" + serverOSFlavor + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psis_fp_ALL.zip", true);

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psis_sdk_shared_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psis_common_ALL.zip", true);
    }

    /**
     * Handles the dotnet collector installation.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleDotNetCollector(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductDotNet.TYPE_COLLECTOR.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, ".Net Collector upgrade starting");

        // The collector's init file is updated before the instrumentation package is extracted.
        updateDotnetCollectorInitFile(interfaceUpdateClassUtilities);

        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psdn_instr_WIN.zip", true);

        // add action item to restart all running applications
        UiMessage uiMessage = new UiMessage(11330, "restart applications");

        // The restart action item includes the server installation folder as its root.
        uiMessage.setParameter("root", installedServer.getInstallationFolder());
        interfaceUpdateClassUtilities.actionItemCreateForCurrentServer(RegisteredProductDotNet.PRODUCT_CODE.getCode(), RegisteredProductDotNet.INSTALLATION_COLLECTOR.getCode(), uiMessage);
    }

    /**
     * This method updates the init script and make it run under a different class and jvm parameters.
     *
     * @param interfaceUpdateClassUtilities
     *         - utilities object
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void updateDotnetCollectorInitFile(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        String initZipName = "psdn_collector_WIN.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        String serviceInitFileName = "products/dotnet/bin/psdn_sts_init.xml";
        String prevClassPath = "<class-path></class-path>";
        String prevJvmOptions = "<jvm-options></jvm-options>";

        // The .Net service init is rewritten only when the file exists, so a server without it is
        // left unchanged.
        if (interfaceUpdateClassUtilities.isFileExistOnCurrentServer(serviceInitFileName)) {
            interfaceUpdateClassUtilities.serviceUpdateInit(serviceInitFileName, initZipName, prevClassPath, prevJvmOptions);
        }
    }

    /**
     * Handles j2ee Collector upgrade.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         If an error occurred
     */
    private static void handleJ2eeCollector(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        if (!RegisteredProductJ2ee.TYPE_COLLECTOR.isInstalled(installedServer, false)) {
            return;
        }

        updateDescription(interfaceUpdateClassUtilities, "J2EE Collector upgrade starting");

        String j2eeInstallationFolder = "products/j2ee/";

        // back up customized files
        interfaceUpdateClassUtilities.backupCreateOnCurrentServer("j2ee_backup_01", false,
                                                                  j2eeInstallationFolder + "etc/metrics/OTHER/1.5/measurements.xml",
                                                                  j2eeInstallationFolder + "config/instrumenter/EJB.xml",
                                                                  j2eeInstallationFolder + "config/instrumenter/JCO_AOP.xml",
                                                                  j2eeInstallationFolder + "config/instrumenter/HttpClients.xml",
                                                                  j2eeInstallationFolder + "config/instrumenter/JCO_AOP.xml",
                                                                  j2eeInstallationFolder + "config/instrumenter/RESTJerseyExitPoints.xml",
                                                                  j2eeInstallationFolder + "config/instrumenter/WebService_JAXWS_AOP.xml");

        updateJ2eeCollectorInitFile(interfaceUpdateClassUtilities);

        // extract the file of agent resources
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psje_resources_ALL.zip", true);

        // After the files are updated, applications have to be restarted and a script run by hand,
        // so an action item is queued for that.
        interfaceUpdateClassUtilities.actionItemCreateForCurrentServer(RegisteredProductJ2ee.PRODUCT_CODE.getCode(), RegisteredProductJ2ee.INSTALLATION_COLLECTOR.getCode(), new UiMessage(4551, "restart applications, and run script"));
    }

    /**
     * This method updates the init script and make it run under a different class and jvm parameters.
     *
     * @param interfaceUpdateClassUtilities
     *         - utilities object
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void updateJ2eeCollectorInitFile(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // need to extract the init file
        String initZipName = "psje_ba_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType() + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        String serviceInitFileName = "products/j2ee/bin/psje_j2c_init.xml";
        String prevClassPath = "<class-path></class-path>";
        String prevJvmOptions = "<jvm-options></jvm-options>";

        // Unlike the .Net collector, this rewrites the J2EE init file without checking that the
        // file exists first.
        interfaceUpdateClassUtilities.serviceUpdateInit(serviceInitFileName, initZipName, prevClassPath, prevJvmOptions);
    }

    /**
     * Handles the Precise Metrics DB FocalPoint upgrade. Includes extract over upgrade, schema upgrade and update service XML
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installedserver
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handlePw(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        // Only a server with the PW FocalPoint gets the PMDB package, the schema changes and the
        // dependent product schema upgrades.
        if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        // extract the package
        updateDescription(interfaceUpdateClassUtilities, "Precise PMDB upgrade starting");
        String initZipName = "pspw_pwfp_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        // update the service manually
        String prevClassPath = "<class-path>java\\lib\\pspw*.jar;java\\3rd_party\\jtds.jar;java\\3rd_party\\concurrent_comp.jar;java\\lib\\pspu_PulsePointInfra.jar;java\\lib\\pspu_PulsePoint.jar</class-path>";
        String prevJvmOptions = "<jvm-options> <option>-Xmx512m</option> <option>-Dwinnt.systemdrive=%SystemDrive%</option> <option>-Dwinnt.systemroot=%SystemRoot%</option> </jvm-options>";
        // The last argument, true, is passed only by the PW, Foresight and Alerts service updates.
        // The old class path and JVM options given here must match what the existing init file
        // contains.
        interfaceUpdateClassUtilities.serviceUpdateInit("products/pw/bin/pspw_focal_init.xml", initZipName, prevClassPath, prevJvmOptions, true);

        handlePwSchema(interfaceUpdateClassUtilities);

        upgradeSchemaIfInstalled(interfaceUpdateClassUtilities, RegisteredProductTpm.PRODUCT_CODE);
        upgradeSchemaIfInstalled(interfaceUpdateClassUtilities, RegisteredProductInsight.PRODUCT_CODE);
        upgradeSchemaIfInstalled(interfaceUpdateClassUtilities, RegisteredProductOracle.PRODUCT_CODE);
    }

    /**
     * Updates the PMDB load and instance parameter rows and upgrades the PMDB schema.
     *
     * @param interfaceUpdateClassUtilities
     *         is the utilities of the schema
     *
     * @throws PssInternalException
     *         when some queries fail but none are expected to fail.
     */
    private static void handlePwSchema(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // replace the WWREM load entry
        interfaceUpdateClassUtilities.queryPwFree("delete from PS_INPL_PWH_LOAD where INPL_INIT_CODE = 'WWREM'");

        // The delete just before this insert makes the insert repeatable: it replaces the WWREM
        // row instead of adding a duplicate when the step runs again.
        interfaceUpdateClassUtilities.queryPwFree("INSERT INTO PS_INPL_PWH_LOAD VALUES('WWREM','WW','T', 'F')");

        // This removes the instance parameters for service id 34.
        interfaceUpdateClassUtilities.queryPwFree("delete from PW_PWIP_INSTANCE_PARAM where PWIP_PWSE_ID = 34");

        upgradeSchemaIfInstalled(interfaceUpdateClassUtilities, RegisteredProductPw.PRODUCT_CODE);
    }

    /**
     * Upgrades the schema after the ddml files were extracted only if the 2 conditions are met. 1. The FocalPoint of the product is installed in the current node. 2. The PMDB is not SQL Server standard.
     *
     * @param interfaceUpdateClassUtilities
     *         is the utilities of the schema
     * @param product
     *         is the product information
     *
     * @throws PssInternalException
     *         when some queries fail but none are expected to fail.
     */
    private static void upgradeSchemaIfInstalled(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final ProductCode product)
    throws PssInternalException {
        String productCode = product.getCode();
        // This check is made per product. upgradeSchemaIfInstalled does nothing for a product
        // whose FocalPoint is not installed on this node.
        if (!interfaceUpdateClassUtilities.isFocalInstalledInCurrentNode(productCode)) {
            return;
        }

        // check if the environment is SQL SERVER standard
        DbProxy proxy = DbProxy.loadById(interfaceUpdateClassUtilities.getCurrentServerProxyId(), true);
        // Schemas are not upgraded automatically on a SQL Server Standard PMDB, so the method
        // returns here for that case.
        if (SchemaUpgrade.isSqlServerStandard(proxy)) {
            return;
        }

        // the standard way : upgrade the schema based on the name of the ddml file
        String ddmlFile = "ps" + EnhancedString.lower(productCode) + "_ddmls_ALL.zip";
        // The PMDB has no separate ddmls package; its DDML files come from the FocalPoint package
        // that handlePw has already extracted.
        if (RegisteredProductPw.PRODUCT_CODE.equals(product)) { // the PMDB ddmls are in its FocalPoint package
            ddmlFile = "pspw_pwfp_ALL.zip";
        }

        interfaceUpdateClassUtilities.schemaPwUpdate(ddmlFile, true, productCode);
    }

    /**
     * Handles the Reports FocalPoint upgrade: extracts the package, updates the service file and removes the citrix reports.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     * @param installedServer
     *         installed server
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void handleForesight(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        // exit if the Reports FocalPoint is not installed on the server.
        if (!RegisteredProductForesight.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        // extract package
        updateDescription(interfaceUpdateClassUtilities, "Reports FocalPoint upgrade starting");
        String initZipName = "psfs_focal_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        // update the service manually
        String prevClassPath = "<class-path>java\\lib\\psfs*.jar;java\\3rd_party\\jasperreports.jar;java\\3rd_party\\jfreechart.jar;java\\3rd_party\\jcommon.jar;java\\3rd_party\\itext.jar;java\\3rd_party\\iTextAsian.jar;java\\3rd_party\\commons-collections.jar;java\\3rd_party\\commons-dbcp.jar;java\\3rd_party\\commons-pool.jar;java\\3rd_party\\log4j.jar;java\\3rd_party\\servlet.jar;java\\3rd_party\\velocity.jar;java\\3rd_party\\mail.jar;java\\3rd_party\\concurrent_comp.jar;java\\3rd_party\\openmap.jar</class-path>";
        String prevJvmOptions = "<jvm-options> <option>-Xmx320m</option> <option>-Djava.awt.headless=true</option> </jvm-options>";
        interfaceUpdateClassUtilities.serviceUpdateInit("products/foresight/bin/psfs_focal_init.xml", initZipName, prevClassPath, prevJvmOptions, true);

        removeCitrixReports(interfaceUpdateClassUtilities);
    }

    /**
     * This method cleans up foresight from the citrix reports and their profile and exception files.
     *
     * @param interfaceUpdateClassUtilities
     *         utilities object
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void removeCitrixReports(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // cleanup the 8 citrix report ids including from all other related report tables (related tiers, parameters, groups and categories).
        String query;
        // This one id list drives the deletes from all five report tables below, so each table
        // loses exactly the same eight reports (814 through 821).
        String ids = " in (814,815,816,817,818,819,820,821)";

        // The parent report rows are deleted first, before the related rows in the tier,
        // parameter, group and category tables.
        query = "delete from PS_FSRP_REPORTS where FSRP_ID " + ids;
        interfaceUpdateClassUtilities.queryPwFree(query);

        query = "delete from PS_FSRT_REPORT_APP_TIERS where FSRT_FSRP_ID " + ids;
        interfaceUpdateClassUtilities.queryPwFree(query);

        query = "delete from PS_FSPV_PARAMETER_VALUES where FSPV_FSRP_ID " + ids;
        interfaceUpdateClassUtilities.queryPwFree(query);

        query = "delete from PS_FSRG_REPORT_PARAM_GROUPS where FSRG_FSRP_ID " + ids;
        interfaceUpdateClassUtilities.queryPwFree(query);

        query = "delete from PS_FSRC_REPORT_CATEGORIES where FSRC_FSRP_ID " + ids;
        interfaceUpdateClassUtilities.queryPwFree(query);

        String fileName;
        fileName = "products/foresight/etc/ctProfile.vm";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "products/foresight/etc/ctException.vm";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
    }

    /**
     * This method handles the upgrade of the Alerts FocalPoint.
     *
     * @param interfaceUpdateClassUtilities
     *         The added parameters.
     * @param installedServer
     *         The server the update performed on.
     *
     * @throws PssInternalException
     *         Thrown in case of an error.
     */
    private static void handleAlertsFocal(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        // exit if the Alerts FocalPoint is not installed on the server.
        if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(installedServer, false)) {
            return;
        }

        // Extract the OS specific package
        updateDescription(interfaceUpdateClassUtilities, "Alerts FocalPoint upgrade starting");
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pspf_focal_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);

        // Extract the common package
        String initZipName = "pspf_focal_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        // update the service manually
        String prevClassPath = "<class-path>.;.\\java\\lib\\pspu_PulseFocal.jar;.\\java\\lib\\pspu_PulseFocalInfra.jar;.\\java\\3rd_party\\concurrent_comp.jar;.\\java\\3rd_party\\snmp.jar;.\\java\\3rd_party\\jndi.jar;.\\java\\3rd_party\\mail.jar;.\\java\\3rd_party\\jnet.jar;.\\java\\3rd_party\\xmlparserv2.jar;.\\java\\lib\\psai*.jar;.\\java\\3rd_party\\axis.jar;.\\java\\3rd_party\\wsdl4j-1.5.1.jar;.\\java\\3rd_party\\jaxrpc.jar;.\\java\\3rd_party\\pu_mcf.jar</class-path>";
        String prevJvmOptions = "<jvm-options> <option>-Xmx128m</option> <option>-Daxis.ClientConfigFile=./products/pulse/pulsefocal/etc/mom-client-config.wsdd</option> </jvm-options>";
        interfaceUpdateClassUtilities.serviceUpdateInit("products/pulse/bin/pspf_focal_init.xml", initZipName, prevClassPath, prevJvmOptions, true);

        // set the command timeout when it is missing
        String keyPulsePoint = "/registry/products/alerts/pulsefocal/pulsepoint/";
        String oldValue;
        oldValue = QuickRegistry.getValueIgnoreNotFound(keyPulsePoint + "command-timeout");
        // The command timeout is written only when the key is missing, so a value already set is
        // kept. The default is 300000 ms.
        if (oldValue == null) {
            QuickRegistry.setValue(keyPulsePoint + "command-timeout", "300000");
        }
    }

    /**
     * This method handles the upgrade of the Alerts point.
     *
     * @param interfaceUpdateClassUtilities
     *         The added parameters.
     * @param installedServer
     *         The server the update performed on.
     *
     * @throws PssInternalException
     *         Thrown in case of an error.
     */
    private static void handleAlertsPoint(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities, final DbServer installedServer)
    throws PssInternalException {
        // Unlike the other handlers, this one has no install check: the Alerts Point upgrade runs
        // on every server, and installedServer is not used.
        updateDescription(interfaceUpdateClassUtilities, "Alerts Point upgrade starting");

        // extract the alerts platform specific zip
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pspu_point_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);

        // extract the init file
        String initZipName = "pspu_point_ALL.zip";
        String serviceInitFileName = "products/pulse/bin/pspu_point_init.xml";
        // When the point init file already exists, the package is extracted as an update and the
        // service init is rewritten from the old class path and JVM options. When it does not
        // exist, the same package is extracted with the INSTALL event type, which creates the init
        // file.
        if (interfaceUpdateClassUtilities.isFileExistOnCurrentServer(serviceInitFileName)) {
            // Update service
            interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

            String prevClassPath = "<class-path>.;.\\java\\lib\\pspu_PulsePoint.jar;.\\java\\lib\\pspu_PulsePointInfra.jar;.\\java\\3rd_party\\concurrent_comp.jar;</class-path>";
            String prevJvmOptions = "<jvm-options> <option>-Xmx128m</option> </jvm-options>";
            interfaceUpdateClassUtilities.serviceUpdateInit(serviceInitFileName, initZipName, prevClassPath, prevJvmOptions, true);
        } else {
            // No service init file yet, so extract the package as an install.
            interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true, FileExtractEventType.INSTALL);
        }
    }

    /**
     * Handles BA Upgrade: deletes old files and extracts the BA packages of the products.
     *
     * @param interfaceUpdateClassUtilities
     *         update environment
     *
     * @throws PssInternalException
     *         in case of errors
     */
    public static void handleBa(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // Old files are deleted before any package is extracted, so a file that is removed and
        // also shipped again ends up as the new copy.
        deleteOldFiles(interfaceUpdateClassUtilities);
        String os = interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType();
        String initZipName;

        initZipName = "psdn_ba_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psis_ba_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psis_resources_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psis_ba_" + os + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psor_ba_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "pssp_ba_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psww_ba_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psud_ba_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "pssq_ba_ALL.zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        initZipName = "psud_ba_" + os + ".zip";
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);

        // On Windows the Windows packages are extracted. On other types the DB2 package for the OS
        // flavour is extracted instead.
        if (os.equals(InterfaceUpdateClass.TYPE_WIN)) {
            initZipName = "pssq_ba_WIN.zip";
            interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);
            initZipName = "psdn_ba_WIN.zip";
            interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);
            initZipName = "psww_ba_WIN.zip";
            interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);
        } else {
            initZipName = "psud_ba_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip";
            interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);
        }

        // extract the j2ee BA package only once
        String commitPoint = "psje_ba_ALL";
        // The J2EE BA package has its own commit point. A rerun of handleBa after a partial
        // failure therefore does not extract psje_ba_ALL.zip again, while the other BA packages
        // are extracted again.
        if (!interfaceUpdateClassUtilities.commitCheckOnCurrentServer(commitPoint)) {
            initZipName = "psje_ba_ALL.zip";
            interfaceUpdateClassUtilities.packageExtractOnCurrentServer(initZipName, true);
            // The commit is created only after the extraction returns. If the extraction throws,
            // the next run tries it again.
            interfaceUpdateClassUtilities.commitCreateForCurrentServer(commitPoint);
        }
    }

    /**
     * Deletes old files from the host.
     *
     * @param interfaceUpdateClassUtilities
     *         update environment
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void deleteOldFiles(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        deleteOldFilesInfra(interfaceUpdateClassUtilities);
        deleteOldFilesI3fp(interfaceUpdateClassUtilities);
        deleteOldFilesProducts(interfaceUpdateClassUtilities);
    }

    /**
     * Deletes old files from product folder that previously existed.
     *
     * @param interfaceUpdateClassUtilities
     *         update environment
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void deleteOldFilesProducts(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        String fileName;

        // API
        fileName = "products/j2ee/lib/i3cache_default/ps/psinSharedDB.jar";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "products/api/city.property";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
        fileName = "products/api/countries.property";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
        fileName = "products/api/ipfulldb.bin";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
        fileName = "products/api/iprangesdb.bin";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
        fileName = "products/api/states.property";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        // resource package
        fileName = "products/foresight/etc/language/en/brand-txtResource.xml";
        // These paths name single files but are removed with the folder delete call.
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);
        fileName = "products/foresight/etc/language/ja/brand-txtResource.xml";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);

        fileName = "java/lib/pspw_dn_sts.jar";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);
        fileName = "java/lib/pspw_ww_sts.jar";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);
    }

    /**
     * Deletes files that were part of the i3fp directory.
     *
     * @param interfaceUpdateClassUtilities
     *         update environment
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void deleteOldFilesI3fp(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        String fileName;

        // 1. Instrument for Focal Point (i3fp) - delete /java/3rd_party/poi-3.0.2-FINAL-20080204.jar
        fileName = "java/3rd_party/poi-3.0.2-FINAL-20080204.jar";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);

        // 2. Instrument for Focal Point (i3fp) - delete /i3fp/install/defaults/dotnet
        fileName = "products/i3fp/install/defaults/dotnet";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);

        // 3. Instrument for Focal Point (i3fp) - delete /i3fp/install/defaults/pw
        fileName = "products/i3fp/install/defaults/pw";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);

        // 4. Instrument for Focal Point (i3fp) - delete /i3fp/install/defaults/smartune
        fileName = "products/i3fp/install/defaults/smartune";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);

        // 5. Instrument for Focal Point (i3fp) folder .../i3fp/install/pw-manual-schemas
        String manualSchema = "products/i3fp/install/pw-manual-schemas/";
        fileName = manualSchema + "MSSQL2005/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2005/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2005/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2005/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2008/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2008/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2008/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2008/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle10g/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle10g/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle10g/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle10g/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle11g/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle11g/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle11g/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle11g/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle8i/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle8i/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle8i/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle8i/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle9i/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle9i/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle9i/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "oracle9i/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB8.1/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB8.1/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB8.1/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB8.1/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.1/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.1/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.1/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.1/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.5/nopartition/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.5/nopartition/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.5/partitioned/DN_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "UDB9.5/partitioned/JE_install_mssql_9.sql";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "MSSQL2000";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "pspw_generate_customer_specific_manual_schema_scripts.bat";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = manualSchema + "pspw_generate_customer_specific_manual_schema_scripts.sh";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "products/i3fp/install/etc";
        interfaceUpdateClassUtilities.folderDeleteOnCurrentServerIfExists(fileName);

        // 6. Instrument for Focal Point (i3fp) -- remove predefined queries
        String queries = "products/dbms/files/predefined_queries/";
        fileName = queries + "in_attach_translation.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_clusters.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_bundle_version.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_bundle_versions.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_environments_connection.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_environments_connections.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_patch.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_patches.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_product_add_on.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_product_add_ons.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_product_technologies.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_product_technology.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_staging_agent.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_staging_agents.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_url_group.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_db_url_groups.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_patch.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_upgrade_servers.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_wizards70.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = queries + "in_sdk_queries.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
    }

    /**
     * Deletes old files from infra folder that previously existed.
     *
     * @param interfaceUpdateClassUtilities
     *         update environment
     *
     * @throws PssInternalException
     *         in case of errors
     */
    private static void deleteOldFilesInfra(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        String fileName;
        DbServer serverBa = DbServer.loadById(interfaceUpdateClassUtilities.getCurrentServerId(), true);
        String scriptExt = serverBa.getOsFlavor().getScriptExtension();

        // These three files are deleted only when the OS flavour is Windows; the remaining
        // deletions run on every OS.
        if (serverBa.getOsFlavor().equals(FactoryOsFlavor.WINDOWS)) {
            // infra folder --> utils folder
            fileName = "infra/utils/Process.exe";
            interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

            // infra folder --> delete manifest file
            fileName = "infra/bin/psin_ivp.exe.manifest";
            interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

            // infra folder --> delete psin_run_install_shield.bat
            fileName = "infra/bin/psin_run_install_shield.bat";
            interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
        }

        // infra folder --> bin folder
        fileName = "infra/bin/psin_start_agents_on_server." + scriptExt;
        // The script extension comes from the server flavour, so only this platform's start-agents
        // script is deleted. Both the .bat and .sh versions of the other scripts are deleted on
        // every OS.
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/bin/create_support.bat";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/bin/create_support.sh";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/bin/test_connection.bat";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/bin/test_connection.sh";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/dotnet/psdn_dataloader.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/dotnet/psdn_focal.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_action_item.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_agent_manager.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_common.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_common_time.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_communication.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_controller.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_downtime.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_eventviewer.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_i3fp.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_infra.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_listener.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_lm.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_main.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_registry_service.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_requests.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_roles.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_sdk.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_sentry.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_service_helper.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_setup.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_shared.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_sync.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_upgrade.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/logger/resources/include/infra/psin_util.ini";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/files/IN_INBA_files.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);

        fileName = "infra/listener/etc/entries/VC.xml";
        interfaceUpdateClassUtilities.fileDeleteOnCurrentServerIfExists(fileName);
    }

    /**
     * Restarts the listener with the upgrade script.
     *
     * @param interfaceUpdateClassUtilities
     *         The environment for the update script.
     *
     * @throws PssInternalException
     *         If any error occurred.
     */
    private void runRestartScript(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // restart the listener and wait for the result file
        final long RESTART_LISTENER_TIMEOUT = 600000L;

        try {
            // The listener is restarted with a ten-minute limit (600000 ms), longer than the
            // five-minute limit used for the J2EE consumer restart, and the outcome is read from
            // the UpgradeBa_01 result file under infra/patch-scripts.
            interfaceUpdateClassUtilities.restartBaOnCurrentServer("stdin", "UpgradeBa", "01", RESTART_LISTENER_TIMEOUT, "./infra/patch-scripts/UpgradeBa_01_result.out");
        } catch (Exception ex) {
            // Any failure of the restart, including a timeout, is wrapped in an InfraException so
            // the caller gets the server name and the update name "UpgradeBa_01" instead of the
            // raw cause.
            InfraException infraException = new InfraException(ex, "Unable to upgrade listener agent");
            // The error number depends on the OS type: 17799 is used when the type equals
            // FLAVOR_WIN and 17800 otherwise.
            if (interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType().equals(InterfaceUpdateClass.FLAVOR_WIN)) {
                infraException.setErrorNumber(17799);
            } else {
                infraException.setErrorNumber(17800);
            }
            infraException.setParameter("server", interfaceUpdateClassUtilities.getCurrentServerName());
            infraException.setParameter("UpdateName", "UpgradeBa_01");
            throw infraException;
        }
    }

    /**
     * Transfer the BA file only to the staging area of the server.
     *
     * @param interfaceUpdateClassUtilities
     *         update environment
     *
     * @throws PssInternalException
     *         in case of error
     */
    private void transferWithoutExtractFiles(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        DbServer thisServerDB = DbServer.loadById(interfaceUpdateClassUtilities.getCurrentServerId(), true);
        FilesHandler filesHandler = new FilesHandler(thisServerDB);
        // The self-extract suffix comes from the server's OS type. The package is copied to
        // staging and then transferred together with its .rsa file.
        String fileToTransfer = "psin_ba_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsType() + thisServerDB.getOsType().getPackageSelfExtractSuffix();
        interfaceUpdateClassUtilities.packageCopyToStaging(fileToTransfer, true);

        transferFileToServer(filesHandler, fileToTransfer);
    }

    /**
     * Extracts the java library and shared db packages on the server.
     *
     * @param interfaceUpdateClassUtilities
     *         update environment
     *
     * @throws PssInternalException
     *         in case of error
     */
    private void transferAndExtractFiles(final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("psin_javalib_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pspw_shared_db_ALL.zip", true);
        interfaceUpdateClassUtilities.packageExtractOnCurrentServer("pspw_shared_db_" + interfaceUpdateClassUtilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true);
    }

    /**
     * Transfer the file and the .rsa to the server.
     *
     * @param filesHandler The file handler of the server.
     * @param fileToTransfer The file to transfer to the server.
     * @throws PssInternalException In case of error.
     */
    private void transferFileToServer(FilesHandler filesHandler,
                                      String fileToTransfer)
    throws PssInternalException {

        filesHandler.transferFileAlways(getLocalFilePath(fileToTransfer), fileToTransfer);
        // The .rsa file is always transferred with the package under the same name plus ".rsa".
        filesHandler.transferFileAlways(getLocalFilePath(fileToTransfer + ".rsa"), fileToTransfer + ".rsa");
    }

    /**
     * Gets the path of the local file that needs to be transfered.
     *
     * @param fileName The file name.
     * @return The file path.
     * @throws PssInternalException In case of error.
     */
    private String getLocalFilePath(String fileName)
    throws PssInternalException {

        // The local path is built by appending the file name directly to the installer folder.
        return DistributionSource.getInstance().getFolderInstaller() + fileName;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#rollback(java.lang.Throwable,
     * com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public void rollback(final Throwable t, final InterfaceUpdateClassUtilities interfaceUpdateClassUtilities)
    throws PssInternalException {
        // No code needed for this update
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#getDiskSpaceRequirements(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public long getDiskSpaceRequirements(final InterfaceUpdateClassUtilities utilities)
    throws PssInternalException {
        // Reports a disk requirement of 1073741824 bytes, which is 1 GiB.
        return 1073741824L;
    }
}
