/*
 * Upgrades the listener agent and every installed product agent on the current server as one step
 * of a larger update run. createPreActionItems adds a manual action item only where the DN/DNCOL
 * installation exists. install stops all agents and then runs upgradeBa. A commit point named
 * after the update id marks success, so a finished run is not repeated. upgradeBa removes obsolete
 * files, extracts and transfers the listener packages, rewrites the listener service init file and
 * restarts the listener, then hands the loaded DbServer to one handler per product. Each handler
 * checks its own installation and then extracts packages, updates init files, runs schema or SQL
 * changes, or queues action items, all through the utilities object.
 */
package com.sydalia.infra.upgrade.v96xToV963.updates;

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
 * Has no instance fields, so every step reads the current server again through the utilities
 * object or DbServer.loadById. handleBa, handleNonInfraAgents and handlePreActionItems are public
 * static and can be called without an instance.
 */
public class UpgradeBa
	implements InterfaceUpdateClass
{

	/**
	 * Previous class-path fragment passed to serviceUpdateInit for the listener init file. Here it
	 * is an empty element.
	 */
	private static final String PREVIOUS_BA_CLASS_PATH = "<class-path></class-path>";
	/**
	 * Previous jvm-options fragment for the same call, holding only a 256 MB maximum heap option.
	 * It pairs with PREVIOUS_BA_CLASS_PATH in one serviceUpdateInit call.
	 */
	private static final String PREVIOUS_BA_JVM_OPTIONS = "<jvm-options>-Xmx256m</jvm-options>";

	/**
	 * Script name shared by runAnotherUpdateScriptOnCurrentServerSetupApi and
	 * restartBaOnCurrentServer. Each call adds a step suffix ("01", "02" or "03"), and the restart
	 * result files are named UpgradeBa_<step>_result.out under infra/patch-scripts.
	 */
	private static final String UPGRADE_BA = "UpgradeBa";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sydalia.shared.util.update.InterfaceUpdateClass#initialize(org.jdom
	 * .Element)
	 */
	@Override
	public void initialize( Element nodInput ) throws PssInternalException
	{}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sydalia.shared.util.update.InterfaceUpdateClass#createPreActionItems
	 * (com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
	 */
	@Override
	public void createPreActionItems( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// Delegates to the static helper so the same check runs whether it is reached through this
		// instance or called statically.
		handlePreActionItems( utilities );
	}

	/**
	 * Queues one "stop applications" action item (message 24900) for the current server. It does
	 * this only when installation DNCOL of product DN is present there. On any other server it
	 * adds nothing.
	 */
	public static void handlePreActionItems( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// Returns early when the installation is absent, so no action item is created and the
		// method has no other effect.
		if ( !utilities.isInstallationOnCurrentServer( "DN", "DNCOL" ) )
		{
			return;
		}

		final UiMessage message = new UiMessage( 24900, "stop applications" );
		utilities.actionItemCreateForCurrentServer( "DN", "DNCOL", message );

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sydalia.shared.util.update.InterfaceUpdateClass#install(com.sydalia.
	 * shared.util.update.InterfaceUpdateClassUtilities)
	 */
	@Override
	public void install( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// Agents are stopped before any package is extracted or file deleted, so nothing running
		// holds the files being replaced. This happens on every call, even when the success commit
		// below already exists.
		utilities.agentsStopAllOnCurrentServer( true, true );

		// The commit key is the update id plus "_success". For update id "U1" it is "U1_success".
		// When that key exists, upgradeBa is skipped entirely. When upgradeBa throws, the key is
		// never written, so the next run repeats the whole upgrade.
		if ( !utilities.commitCheckOnCurrentServer( utilities.getUpdateId() + "_success" ) )
		{
			upgradeBa( utilities );
		}

		// Written on both paths. A run that skipped upgradeBa still re-creates the same key.
		utilities.commitCreateForCurrentServer( utilities.getUpdateId() + "_success" );
	}

	/**
	 * Order matters here. Old files are deleted before new packages are extracted, so a file that
	 * a package supplies again is not removed afterwards. The listener init file is rewritten
	 * before the restart script runs, and product agents are handled only after that restart.
	 */
	private void upgradeBa( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// The package name comes from the OS flavor, for example psin_upgrade_<flavor>.zip. It is
		// extracted with event type UPDATE, unlike the later extractions, which use the
		// two-argument form.
		utilities.packageExtractOnCurrentServer( "psin_upgrade_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true, FileExtractEventType.UPDATE, false );

		if ( utilities.getServerDetailsCurrent().getOsType().equals( FLAVOR_WIN ) )
		{
			// Runs step "02" of UpgradeBa through the setup API, passing the infrastructure
			// product code and its BA installation code, with a timeout argument of 0.
			utilities.runAnotherUpdateScriptOnCurrentServerSetupApi( UPGRADE_BA, "02", "dummy", "dummy", RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), RegisteredProductInfrastructure.INSTALLATION_BA.getCode(), 0 );
		}

		// Shows progress text in the update GUI through updateDescription (message 11100 with a
		// "details" parameter).
		updateDescription( utilities, "Precise Listener upgrade starting" );

		// Deletes obsolete files, then extracts the listener packages of every product family.
		// Extracting the J2EE listener package is guarded by its own commit point.
		handleBa( utilities );

		// Extracts the shared Java library and shared database packages, including the one built
		// from the OS flavor.
		transferAndExtractFiles( utilities );

		// Copies the self-extracting listener package and its .rsa companion to the server without
		// extracting it.
		transferWithoutExtractFiles( utilities );

		// This name uses the OS type, while the upgrade package above uses the OS flavor. For type
		// "<type>" it gives psin_ba_<type>.zip.
		String baPackageName = "psin_ba_" + utilities.getServerDetailsCurrent().getOsType() + ".zip";
		// Updates infra/bin/psin_listener_java_init.xml from the listener package, passing the
		// previous class path and JVM options held in the constants above.
		utilities.serviceUpdateInit( "infra/bin/psin_listener_java_init.xml", baPackageName, PREVIOUS_BA_CLASS_PATH, PREVIOUS_BA_JVM_OPTIONS );

		// Restarts the listener through step "01" and wraps any failure in an InfraException that
		// carries the server name.
		runRestartScript( utilities );

		// Runs only after the restart succeeded, because runRestartScript rethrows on failure and
		// skips everything below it.
		handleNonInfraAgents( utilities );
	}

	/**
	 * Builds message 11100 and puts the free text into its "details" parameter before passing it
	 * to guiUpdateDescription. Every per-product handler calls this first to announce itself.
	 */
	private static void updateDescription( InterfaceUpdateClassUtilities utilities, String text ) throws PssInternalException
	{
		UiMessage message = new UiMessage( 11100 );
		message.setParameter( "details", text );

		utilities.guiUpdateDescription( message );
	}

	/**
	 * Handles all non infrastructure agents
	 * 
	 * @param utilities
	 * @throws PssInternalException
	 */
	public static void handleNonInfraAgents( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// Loaded once and shared by all handlers below. Each handler calls isInstalled(server,
		// false) itself, so any handler can be reordered without changing which products it
		// detects.
		DbServer server = DbServer.loadById( utilities.getCurrentServerId(), true );

		// Reloads the server by itself rather than using the instance above. It does nothing
		// outside Windows.
		updateServices( utilities );

		// Runs first among the product handlers. Besides its own package, it applies the schema
		// updates of the TPM, Insight and Oracle focal products.
		handlePw( utilities, server );

		handleSapFocal( utilities, server );

		handleDb2Focal( utilities, server );

		handleDb2Collector( utilities, server );

		handleSqlServerFocal( utilities, server );

		handleSqlServerCollector( utilities, server );

		handleSybaseFocal( utilities, server );

		handleSybaseCollector( utilities, server );

		handleOracleFocal( utilities, server );

		handleOracleCollector( utilities, server );

		handleStorageCollector( utilities, server );

		handleInsightFocal( utilities, server );

		handleInsightAgent( utilities, server );

		handleForesight( utilities, server );

		handleTpm( utilities, server );

		handleWebFocal( utilities, server );

		handleWebAgent( utilities, server );

		handleAlertsFocal( utilities, server );

		handleAlertsPoint( utilities, server );

		handleDotNetCollector( utilities, server );

		handleJ2eeCollector( utilities, server );

		// Last handler in the chain. Any exception thrown by an earlier handler stops the rest,
		// because none of them catches.
		handleJ2eeConsumer( utilities, server );
	}

	/**
	 * Windows only. It runs UpdatePsinService as a Java script on the current server with a
	 * timeout of 5 * 60 * 1000 = 300000 ms.
	 */
	private static void updateServices( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String osType = utilities.getServerDetailsCurrent().getOsType();

		if ( !osType.equals( TYPE_WIN ) )
		{
			return;
		}

		// The default installation code passed to the script is INBA. It switches to FP when the
		// infrastructure focal type is installed on this server.
		String installationCode = "INBA";
		DbServer server = DbServer.loadById( utilities.getCurrentServerId(), true );

		if ( RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled( server, false ) )
		{
			installationCode = "FP";
		}

		utilities.runJavaScriptOnCurrentServer( UpdatePsinService.class.getName(), "", null, null, "dummy", "dummy", "IN", installationCode, 5 * 60 * 1000 );
	}

	/**
	 * Extracts the common package and the package for the OS type. On the Unix flavor it also
	 * extracts the flavor package and asks for root.sh to be run by hand.
	 */
	private static void handleStorageCollector( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		if ( !RegisteredProductStorage.TYPE_COLLECTOR.isInstalled( server, false ) )
		{
			return;
		}

		updateDescription( utilities, "Sorage Collector upgrade starting" );

		String osType = utilities.getServerDetailsCurrent().getOsType();
		String osFlavor = utilities.getServerDetailsCurrent().getOsFlavor();

		utilities.packageExtractOnCurrentServer( "psst_collector_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psst_collector_" + osType + ".zip", true );

		// Non-Unix flavors return here, so neither the flavor-specific package nor the root.sh
		// action item is produced for them.
		if ( !osFlavor.equals( InterfaceUpdateClass.FLAVOR_UNIX ) )
		{
			return;
		}

		utilities.packageExtractOnCurrentServer( "psst_collector_" + osFlavor + ".zip", true );

		String folder = utilities.getServerDetailsCurrent().getInstallationFolder();

		UiMessage message = new UiMessage( 799, "run root.sh" );
		// The path is the installation folder plus a fixed suffix. For folder "/opt/inst" this
		// gives "/opt/inst/products/storage/install/root.sh".
		message.setParameter( "file", folder + "/products/storage/install/root.sh" );
		message.setParameter( "host", utilities.getCurrentServerName() );

		// The action item is filed under the storage product and its mapping installation code,
		// together with the host name set above.
		utilities.actionItemCreateForCurrentServer( RegisteredProductStorage.PRODUCT_CODE.getCode(), RegisteredProductStorage.INSTALLATION_MAPPING.getCode(), message );
	}

	/**
	 * Same package sequence as the storage collector: the ALL package, then the OS type package,
	 * then, on the Unix flavor only, the flavor package. No action item is created.
	 */
	private static void handleDb2Collector( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		if ( !RegisteredProductDb2.TYPE_COLLECTOR.isInstalled( server, false ) )
		{
			return;
		}

		updateDescription( utilities, "DB2 Collector upgrade starting" );

		String osType = utilities.getServerDetailsCurrent().getOsType();
		String osFlavor = utilities.getServerDetailsCurrent().getOsFlavor();

		utilities.packageExtractOnCurrentServer( "psud_collector_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psud_collector_" + osType + ".zip", true );

		if ( !osFlavor.equals( InterfaceUpdateClass.FLAVOR_UNIX ) )
		{
			return;
		}

		utilities.packageExtractOnCurrentServer( "psud_collector_" + osFlavor + ".zip", true );
	}

	private static void handleJ2eeConsumer( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		DbInstances instances = server.getInstances( false );
		instances = instances.filterByTechnology( RegisteredProductJ2ee.TECHNOLOGY_J2EE );

		if ( instances.size() > 0 )
		{
			return;
		}

		updateDescription( utilities, "J2EE Consumer upgrade starting" );

		// Restarts the listener again with step "03", a 5 * 60 * 1000 = 300000 ms timeout and its
		// own result file, so its output is kept apart from step "01".
		utilities.restartBaOnCurrentServer( "dummy", UPGRADE_BA, "03", 5 * 60 * 1000, "./infra/patch-scripts/UpgradeBa_03_result.out" );
	}

	/**
	 * Runs when the server has any non-focal Insight installation. It extracts the agent and
	 * common packages once, then lets the network, Tuxedo and OS sub-handlers each check their own
	 * installation.
	 */
	private static void handleInsightAgent( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		if ( !isInsightAgentInstalled( server ) )
		{
			return;
		}

		updateDescription( utilities, "Insight agents upgrade starting" );

		String osType = utilities.getServerDetailsCurrent().getOsType();
		utilities.packageExtractOnCurrentServer( "psis_agent_" + osType + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psis_common_ALL.zip", true );

		handleInsightNetwork( utilities );

		handleInsightTuxedo( utilities );

		handleInsightOs( utilities );
	}

	/**
	 * Walks the server's installations of the Insight product and returns true at the first one
	 * whose type code is not FOCAL. With no Insight installations, or only a focal one, it returns
	 * false. For example, focal plus OS returns true at the OS entry.
	 */
	private static boolean isInsightAgentInstalled( DbServer server ) throws PssInternalException
	{
		final DbInstallations installations = server.getInstallations( false );

		for ( final DbInstallation dbInstallation : installations.filterByProduct( RegisteredProductInsight.PRODUCT_CODE ) )
		{
			if ( !InstallationCode.FOCAL.equals( dbInstallation.getType().getCode() ) )
			{
				return true;
			}
		}

		return false;
	}

	private static void handleInsightOs( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String productCode = RegisteredProductInsight.PRODUCT_CODE.getCode();
		String installationCode = RegisteredProductInsight.INSTALLATION_OS.getCode();

		if ( !utilities.isInstallationOnCurrentServer( productCode, installationCode ) )
		{
			return;
		}

		// The registry path is keyed by host name. For host "h1" it is
		// /registry/products/insight/hosts/h1/os/KM_sec_time_slice. The value "30" is written
		// unconditionally, overwriting any existing setting.
		final String registryPathVersion = "/registry/products/insight/hosts/" + utilities.getServerDetailsCurrent().getName() + "/os/KM_sec_time_slice";
		utilities.registrySetValue( registryPathVersion, "30" );
	}

	private static void handleInsightTuxedo( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String productCode = RegisteredProductInsight.PRODUCT_CODE.getCode();
		String installationCode = RegisteredProductInsight.INSTALLATION_TUXEDO.getCode();

		if ( !utilities.isInstallationOnCurrentServer( productCode, installationCode ) )
		{
			return;
		}

		// The Tuxedo step has nothing to do off the Unix flavor. There it only creates an action
		// item and does not run a script itself.
		if ( !utilities.getServerDetailsCurrent().getOsFlavor().equals( InterfaceUpdateClass.FLAVOR_UNIX ) )
		{
			return;
		}

		// The action item asks root to run ./tuxedo_root.sh from <installation
		// folder>/products/insight/install. The user, action, agent and path parameters fill the
		// message text.
		UiMessage message = new UiMessage( 1664, "run command" );
		message.setParameter( "user", "root" );
		message.setParameter( "action", "./tuxedo_root.sh" );
		message.setParameter( "agent", "Tuxedo Agent" );
		message.setParameter( "path", utilities.getServerDetailsCurrent().getInstallationFolder() + "/products/insight/install" );

		utilities.actionItemCreateForCurrentServer( productCode, installationCode, message );
	}

	private static void handleInsightNetwork( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String productCode = RegisteredProductInsight.PRODUCT_CODE.getCode();
		String installationCode = RegisteredProductInsight.INSTALLATION_NETWORK.getCode();

		if ( !utilities.isInstallationOnCurrentServer( productCode, installationCode ) )
		{
			return;
		}

		String osFlavor = utilities.getServerDetailsCurrent().getOsFlavor();

		// Unix needs a manual root step (./network_root.sh). Other flavors instead run step "01"
		// of update script IS_950_001_5 through the wizard API with a timeout argument of 0.
		if ( osFlavor.equals( InterfaceUpdateClass.FLAVOR_UNIX ) )
		{
			UiMessage message = new UiMessage( 1664, "run command" );
			message.setParameter( "user", "root" );
			message.setParameter( "action", "./network_root.sh" );
			message.setParameter( "agent", "Network Agent" );
			message.setParameter( "path", utilities.getServerDetailsCurrent().getInstallationFolder() + "/products/insight/install" );

			utilities.actionItemCreateForCurrentServer( productCode, installationCode, message );
		}
		else
		{
			utilities.runAnotherUpdateScriptOnCurrentServerWizardApi( "IS_950_001_5", "01", false, "dummy", "dummy", RegisteredProductInsight.PRODUCT_CODE.getCode(), RegisteredProductInsight.INSTALLATION_NETWORK.getCode(), 0 );
		}
	}

	/**
	 * Extracts the TPM focal, its ini package and the shared focal package, all OS-independent ALL
	 * packages.
	 */
	private static void handleTpm( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		if ( !RegisteredProductTpm.TYPE_FOCAL.isInstalled( server, false ) )
		{
			return;
		}

		updateDescription( utilities, "TPM FocalPoint upgrade starting" );

		utilities.packageExtractOnCurrentServer( "pstp_fp_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "pstp_ini_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psje_i3fp_ALL.zip", true );
	}

	/**
	 * Extracts five ALL packages: resources, agents, shared focal, shared and the verification
	 * package.
	 */
	private static void handleWebFocal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductWeb.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "Web FocalPoint upgrade starting" );

		utilities.packageExtractOnCurrentServer( "psww_resources_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psww_agents_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psww_fp_shared_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psww_shared_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psww_ivp_ALL.zip", true );
	}

	/**
	 * Runs when either the dynamic instrumentation or the filters installation is present. After
	 * the packages, it clears the work folders, queues per-instance action items and fixes
	 * registry settings, then runs the web upgrade main class.
	 */
	private static void handleWebAgent( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isDynamicInstrumentation = RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION.isInstalled( server, false );
		boolean isFilters = RegisteredProductWeb.TYPE_FILTERS.isInstalled( server, false );

		if ( !isDynamicInstrumentation && !isFilters )
		{
			return;
		}

		updateDescription( utilities, "Web agents upgrade starting" );

		String osType = utilities.getServerDetailsCurrent().getOsType();

		utilities.packageExtractOnCurrentServer( "psww_resources_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psww_agents_ALL.zip", true );
		// This is the only OS-type-specific package in the web agent set. The others are ALL
		// packages also used by the focal handler.
		utilities.packageExtractOnCurrentServer( "psww_agents_" + osType + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psww_shared_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psww_ivp_ALL.zip", true );

		// delete backup folders
		handleWebAgentDeleteBackup( utilities );

		// Loads the server's instances and keeps only those of the web technology. Each one gets
		// its action items and registry check in the loop below.
		DbInstances instances = DbInstances.loadByServer( server, false );
		instances = instances.filterByTechnology( RegisteredProductWeb.TECHNOLOGY_WEB );

		for ( DbInstance instance : instances )
		{
			handleWebAgentActionItem( utilities, instance );

			handleWebApacheRegistry( utilities, instance );
		}

		// The class path lists two jars separated by ';', relative to the installation. The run
		// has a 5 * 60 * 1000 = 300000 ms timeout and executes after every instance has been
		// handled.
		utilities.runJavaScriptOnCurrentServer( "com.sydalia.ifweb.upgrade.Main", "products/www/lib/psww_upgrade.jar;products/www/lib/psww_shared.jar", null, null, "none", "none", "WW", "WWWEB", 5 * 60 * 1000 );
	}

	/**
	 * Only local instances whose web-server-type registry value equals the APACHE code and that
	 * carry a dynamic instrumentation installation are touched. The agent-location value is set to
	 * "/" only when it has no value yet, so repeated runs keep an existing setting.
	 */
	private static void handleWebApacheRegistry( InterfaceUpdateClassUtilities utilities, DbInstance instance ) throws PssInternalException
	{
		if ( ThinInstance.isRemote( instance ) )
		{
			return;
		}

		DbProxy proxy = instance.getProxy();
		WebRegistry registry = new WebRegistry( instance );
		String webTypePath = registry.getPathGeneral( true ) + "general/web-server-type";
		String type = QuickRegistry.getValue( webTypePath, proxy );

		if ( !WebServerTypeCode.APACHE.equals( type ) )
		{
			return;
		}

		DbInstallations installations = instance.getInstanceInstallations( false ).getInstallations();
		installations = installations.filterByInstallationType( RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION );

		if ( installations.isEmpty() )
		{
			return;
		}

		String agentLocationPath = registry.getPathGeneral( false ) + "instrument/dynamic-inst/agent-location";
		// Reads with a null default, so a missing key reads as null instead of raising an error. A
		// null value is what lets the write below happen.
		String value = QuickRegistry.getValueWithDefault( agentLocationPath, proxy.getId(), null );

		if ( value != null )
		{
			return;
		}

		// Writes the value and then syncs the instance registry file to the proxy, so the agent
		// side sees the new value.
		QuickRegistry.setValue( agentLocationPath, "/", proxy );

		String instancePath = registry.getPathInstance( true );
		QuickRegistryFileSync.syncFileToProxyByPath( instancePath, proxy.getId(), false );
	}

	/**
	 * Builds the ordered action-item sequence for one local instance. First comes stop (skipped
	 * for SAP_WAS_J2EE), then the per-instance upgrade script. Next come either the SAP_WAS_J2EE
	 * items or a start item, then a server agent start when filters are installed and a client
	 * agent start when dynamic instrumentation is installed.
	 */
	private static void handleWebAgentActionItem( InterfaceUpdateClassUtilities utilities, DbInstance instance ) throws PssInternalException
	{
		if ( ThinInstance.isRemote( instance ) )
		{
			return;
		}

		WebRegistry registry = new WebRegistry( instance );
		String webTypePath = registry.getPathGeneral( true ) + "general/web-server-type";
		String type = QuickRegistry.getValue( webTypePath, instance.getProxy() );

		if ( !WebServerTypeCode.SAP_WAS_J2EE.equals( type ) )
		{
			handleWebAgentAddActionItem( utilities, instance, new UiMessage( 3650, "stop instance" ) );
		}

		OsFlavor flavor = instance.getServer().getOsFlavor();
		// Built from the flavor's separator and script extension. If the flavor gives "/" and
		// "sh", instance "inst1" yields products/www/upgrade/upgrade_inst1.sh.
		String scriptName = "products" + flavor.getPathSeparator() + "www" + flavor.getPathSeparator() + "upgrade" + flavor.getPathSeparator() + "upgrade_" + instance.getName() + "." + flavor.getScriptExtension();

		UiMessage message = new UiMessage( 3651, "run script" );
		message.setParameter( "SCRIPT_NAME", scriptName );
		handleWebAgentAddActionItem( utilities, instance, message );

		// SAP_WAS_J2EE instances get the filter-deployment and restart items in place of the plain
		// start item. Other instances got a stop item earlier and get the start item here.
		if ( WebServerTypeCode.SAP_WAS_J2EE.equals( type ) )
		{
			handleWebAgentSapActionItems( utilities, instance );
		}
		else
		{
			handleWebAgentAddActionItem( utilities, instance, new UiMessage( 3652, "start instance" ) );
		}

		DbInstallations installations = instance.getInstanceInstallations( false ).getInstallations();
		// Narrowed to web product installations so the two checks below look only at the filters
		// and dynamic instrumentation types of this instance.
		installations = installations.filterByProduct( RegisteredProductWeb.PRODUCT_CODE );

		if ( installations.filterByInstallationType( RegisteredProductWeb.INSTALLATION_FILTERS ).size() > 0 )
		{
			handleWebAgentAddActionItem( utilities, instance, new UiMessage( 3653, "start server agent" ) );
		}

		if ( installations.filterByInstallationType( RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION ).size() > 0 )
		{
			handleWebAgentAddActionItem( utilities, instance, new UiMessage( 3654, "start client agent" ) );
		}
	}

	/**
	 * The folder is products/www/install/sap/j2ee/ joined with the flavor's separator and ending
	 * with one. That lets the script name and file list name be appended directly. The restart
	 * item is added after the filter item, so it comes second in the sequence.
	 */
	private static void handleWebAgentSapActionItems( InterfaceUpdateClassUtilities utilities, DbInstance instance ) throws PssInternalException
	{
		UiMessage message = new UiMessage( 3888, "add filter to sap" );
		OsFlavor flavor = instance.getServer().getOsFlavor();
		String folder = "products" + flavor.getPathSeparator() + "www" + flavor.getPathSeparator() + "install" + flavor.getPathSeparator() + "sap" + flavor.getPathSeparator() + "j2ee" + flavor.getPathSeparator();

		message.setParameter( "SEP", flavor.getPathSeparator() );
		message.setParameter( "SCRIPT_TO_RUN", folder + "psww_install_sda." + flavor.getScriptExtension() );
		message.setParameter( "SAP_SDA_FILE_LIST", folder + "sda-install-list.txt" );

		handleWebAgentAddActionItem( utilities, instance, message );

		handleWebAgentAddActionItem( utilities, instance, new UiMessage( 3899, "restart SAP" ) );
	}

	/**
	 * Every web action item gets the INSTANCE_NAME parameter. It is filed under the installation
	 * code of the first web installation of the instance, together with the web technology, server
	 * name and instance name. With both filters and dynamic instrumentation present, the
	 * installation order decides which code is used.
	 */
	private static void handleWebAgentAddActionItem( InterfaceUpdateClassUtilities utilities, DbInstance instance, UiMessage message ) throws PssInternalException
	{
		message.setParameter( "INSTANCE_NAME", instance.getName() );

		final DbInstallations installations = instance.getInstanceInstallations( false ).getInstallations().filterByProduct( RegisteredProductWeb.PRODUCT_CODE );
		InstallationCode installation = installations.getFirst().getType().getInstallationCode();

		utilities.actionItemCreateForCurrentServerPerInstance( RegisteredProductWeb.PRODUCT_CODE.getCode(), installation.getCode(), RegisteredProductWeb.TECHNOLOGY_WEB.getCode(), instance.getServer().getName(), instance.getName(), message );
	}

	/**
	 * Deletes and then recreates backup, url/proc and page/proc under products/www/data/. Each one
	 * ends up existing and empty whether or not it existed before.
	 */
	private static void handleWebAgentDeleteBackup( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String root = "products/www/data/";
		String folder = root + "backup";

		utilities.folderDeleteOnCurrentServerIfExists( folder );
		utilities.folderCreateOnCurrentServer( folder );

		folder = root + "url/proc";

		utilities.folderDeleteOnCurrentServerIfExists( folder );
		utilities.folderCreateOnCurrentServer( folder );

		folder = root + "page/proc";

		utilities.folderDeleteOnCurrentServerIfExists( folder );
		utilities.folderCreateOnCurrentServer( folder );
	}

	/**
	 * The tuner and i4o packages are chosen by OS flavor. The focal and resources packages are ALL
	 * packages.
	 */
	private static void handleOracleFocal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductOracle.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "Oracle FocalPoint upgrade starting" );

		String osFlavor = utilities.getServerDetailsCurrent().getOsFlavor();

		utilities.packageExtractOnCurrentServer( "psor_tuner_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psor_tuner_" + osFlavor + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psor_i4o_" + osFlavor + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psor_fp_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psor_resources_ALL.zip", true );
	}

	/**
	 * Package names are fixed to WIN, and the OS is not checked before extracting.
	 */
	private static void handleSqlServerFocal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductSqlServer.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "SQL Server FocalPoint upgrade starting" );

		utilities.packageExtractOnCurrentServer( "pssq_fp_WIN.zip", true );
		utilities.packageExtractOnCurrentServer( "pssq_smartune_ALL.zip", true );
	}

	/**
	 * Like the focal handler, it extracts fixed WIN packages: the collector and the shared
	 * package.
	 */
	private static void handleSqlServerCollector( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isCollector = RegisteredProductSqlServer.TYPE_COLLECTOR.isInstalled( server, false );

		if ( !isCollector )
		{
			return;
		}

		updateDescription( utilities, "SQL Server Collector upgrade starting" );

		utilities.packageExtractOnCurrentServer( "pssq_collector_WIN.zip", true );
		utilities.packageExtractOnCurrentServer( "pssq_shared_WIN.zip", true );
	}

	/**
	 * Extracts the fixed WIN focal package and the shared package.
	 */
	private static void handleSybaseFocal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductSybase.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "Sybase FocalPoint upgrade starting" );

		utilities.packageExtractOnCurrentServer( "pssy_fp_WIN.zip", true );
		utilities.packageExtractOnCurrentServer( "pssy_shared_WIN.zip", true );
	}

	/**
	 * Extracts the fixed WIN collector package and the same shared package used by the focal
	 * handler. Extraction is called twice when both are installed.
	 */
	private static void handleSybaseCollector( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isCollector = RegisteredProductSybase.TYPE_COLLECTOR.isInstalled( server, false );

		if ( !isCollector )
		{
			return;
		}

		updateDescription( utilities, "Sybase Collector Point upgrade starting" );

		utilities.packageExtractOnCurrentServer( "pssy_collector_WIN.zip", true );
		utilities.packageExtractOnCurrentServer( "pssy_shared_WIN.zip", true );
	}

	/**
	 * Extracts a single ALL focal package.
	 */
	private static void handleDb2Focal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductDb2.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "DB2 FocalPoint upgrade starting" );

		utilities.packageExtractOnCurrentServer( "psud_fp_ALL.zip", true );
	}

	/**
	 * Extracts five packages, all either ALL or fixed WIN names, with no OS check.
	 */
	private static void handleSapFocal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductSap.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "SAP FocalPoint upgrade starting" );

		utilities.packageExtractOnCurrentServer( "pssp_resources_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "pssp_focal_WIN.zip", true );
		utilities.packageExtractOnCurrentServer( "pssp_resources_bi_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "pssp_focal_bi_WIN.zip", true );
		utilities.packageExtractOnCurrentServer( "pssp_collector_WIN.zip", true );
	}

	/**
	 * Mixes flavor-specific and type-specific packages: i4o and collector by flavor, a second
	 * collector package by type. The root.sh action item is added only when the OS type is Linux.
	 */
	private static void handleOracleCollector( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isCollector = RegisteredProductOracle.TYPE_COLLECTOR.isInstalled( server, false );

		if ( !isCollector )
		{
			return;
		}

		updateDescription( utilities, "Oracle Collector upgrade starting" );

		String osType = utilities.getServerDetailsCurrent().getOsType();
		String osFlavor = utilities.getServerDetailsCurrent().getOsFlavor();

		utilities.packageExtractOnCurrentServer( "psor_i4o_" + osFlavor + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psor_collector_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psor_collector_" + osFlavor + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psor_collector_" + osType + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psor_resources_ALL.zip", true );

		if ( !osType.equals( InterfaceUpdateClass.TYPE_LINUX ) )
		{
			return;
		}

		UiMessage message = new UiMessage( 103, "run root.sh" );
		message.setParameter( "host", utilities.getServerDetailsCurrent().getName() );
		// The path is the installation folder plus /products/oracle/install/root.sh. For folder
		// "/opt/inst" it becomes "/opt/inst/products/oracle/install/root.sh".
		message.setParameter( "file", utilities.getServerDetailsCurrent().getInstallationFolder() + "/products/oracle/install/root.sh" );

		utilities.actionItemCreateForCurrentServer( RegisteredProductOracle.PRODUCT_CODE.getCode(), RegisteredProductOracle.INSTALLATION_COLLECTOR.getCode(), message );
	}

	/**
	 * Extracts the flavor-specific focal package first, then the ALL focal, SDK shared and common
	 * packages.
	 */
	private static void handleInsightFocal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductInsight.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "Insight FocalPoint upgrade starting" );

		String osFlavor = utilities.getServerDetailsCurrent().getOsFlavor();

		utilities.packageExtractOnCurrentServer( "psis_fp_" + osFlavor + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psis_fp_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psis_sdk_shared_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psis_common_ALL.zip", true );
	}

	/**
	 * Updates the collector init file, which also extracts the collector package, before the
	 * instrumentation package. It then asks for a restart, passing the server installation folder
	 * as the "root" parameter.
	 */
	private static void handleDotNetCollector( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isCollector = RegisteredProductDotNet.TYPE_COLLECTOR.isInstalled( server, false );

		if ( !isCollector )
		{
			return;
		}

		updateDescription( utilities, ".Net Collector upgrade starting" );

		updateDotnetCollectorInitFile( utilities );

		utilities.packageExtractOnCurrentServer( "psdn_instr_WIN.zip", true );

		UiMessage message = new UiMessage( 11330, "restart applications" );
		message.setParameter( "root", server.getInstallationFolder() );

		utilities.actionItemCreateForCurrentServer( RegisteredProductDotNet.PRODUCT_CODE.getCode(), RegisteredProductDotNet.INSTALLATION_COLLECTOR.getCode(), message );
	}

	/**
	 * Extracts psdn_collector_WIN.zip, then rewrites psdn_sts_init.xml only if that file already
	 * exists. The previous class path and JVM options passed are both empty elements.
	 */
	private static void updateDotnetCollectorInitFile( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String packageName = "psdn_collector_WIN.zip";

		utilities.packageExtractOnCurrentServer( packageName, true );

		String fileName = "products/dotnet/bin/psdn_sts_init.xml";
		final String previousClassPath = "<class-path></class-path>";
		final String previousJvmOptions = "<jvm-options></jvm-options>";

		if ( utilities.isFileExistOnCurrentServer( fileName ) )
		{
			utilities.serviceUpdateInit( fileName, packageName, previousClassPath, previousJvmOptions );
		}
	}

	/**
	 * Backs up a list of instrumenter and metrics configuration files under backup name
	 * j2ee_backup_01. It does this before the init file update and before psje_resources_ALL.zip
	 * is extracted, so their current contents are kept.
	 */
	private static void handleJ2eeCollector( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isCollector = RegisteredProductJ2ee.TYPE_COLLECTOR.isInstalled( server, false );

		if ( !isCollector )
		{
			return;
		}

		updateDescription( utilities, "J2EE Collector upgrade starting" );

		String folder = "products/j2ee/";
		utilities.backupCreateOnCurrentServer( "j2ee_backup_01", false, folder + "etc/metrics/OTHER/1.5/measurements.xml", folder + "config/instrumenter/EJB.xml", folder + "config/instrumenter/JCO_AOP.xml", folder + "config/instrumenter/HttpClients.xml", folder + "config/instrumenter/JCO_AOP.xml", folder + "config/instrumenter/RESTJerseyExitPoints.xml", folder + "config/instrumenter/WebService_JAXWS_AOP.xml" );

		updateJ2eeCollectorInitFile( utilities );

		utilities.packageExtractOnCurrentServer( "psje_resources_ALL.zip", true );

		utilities.actionItemCreateForCurrentServer( RegisteredProductJ2ee.PRODUCT_CODE.getCode(), RegisteredProductJ2ee.INSTALLATION_COLLECTOR.getCode(), new UiMessage( 4551, "restart applications, and run script" ) );
	}

	/**
	 * The package name depends on the OS type, for example psje_ba_<type>.zip. Unlike the dotnet
	 * variant, the init file update runs without checking that the file exists.
	 */
	private static void updateJ2eeCollectorInitFile( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String packageName = "psje_ba_" + utilities.getServerDetailsCurrent().getOsType() + ".zip";

		utilities.packageExtractOnCurrentServer( packageName, true );

		String fileName = "products/j2ee/bin/psje_j2c_init.xml";
		String previousClassPath = "<class-path></class-path>";
		String previousJvmOptions = "<jvm-options></jvm-options>";

		utilities.serviceUpdateInit( fileName, packageName, previousClassPath, previousJvmOptions );
	}

	/**
	 * Extracts the PW focal package and rewrites its service init file from it. It then runs the
	 * PW schema changes followed by the TPM, Insight and Oracle schema updates. Each schema update
	 * runs only where that product's focal is installed on this node.
	 */
	private static void handlePw( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductPw.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "Precise PMDB upgrade starting" );

		String packageName = "pspw_pwfp_ALL.zip";

		utilities.packageExtractOnCurrentServer( packageName, true );

		// Previous values passed to serviceUpdateInit, as Windows-style relative paths separated
		// by ';'. The JVM options include a 512 MB maximum heap.
		String previousClassPath = "<class-path>java\\lib\\pspw*.jar;java\\3rd_party\\jtds.jar;java\\3rd_party\\concurrent_comp.jar;java\\lib\\pspu_PulsePointInfra.jar;java\\lib\\pspu_PulsePoint.jar</class-path>";
		String previousJvmOptions = "<jvm-options> <option>-Xmx512m</option> <option>-Dwinnt.systemdrive=%SystemDrive%</option> <option>-Dwinnt.systemroot=%SystemRoot%</option> </jvm-options>";

		utilities.serviceUpdateInit( "products/pw/bin/pspw_focal_init.xml", packageName, previousClassPath, previousJvmOptions, true );

		handlePwSchema( utilities );

		upgradeSchemaIfInstalled( utilities, RegisteredProductTpm.PRODUCT_CODE );

		upgradeSchemaIfInstalled( utilities, RegisteredProductInsight.PRODUCT_CODE );

		upgradeSchemaIfInstalled( utilities, RegisteredProductOracle.PRODUCT_CODE );
	}

	private static void handlePwSchema( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// Deletes the WWREM row before inserting it, so running this again leaves one WWREM row
		// instead of failing or adding a copy.
		utilities.queryPwFree( "delete from PS_INPL_PWH_LOAD where INPL_INIT_CODE = 'WWREM'" );
		utilities.queryPwFree( "INSERT INTO PS_INPL_PWH_LOAD VALUES('WWREM','WW','T', 'F')" );

		// Removes the instance parameter rows tied to service id 34 before the PW schema update
		// runs.
		utilities.queryPwFree( "delete from PW_PWIP_INSTANCE_PARAM where PWIP_PWSE_ID = 34" );

		upgradeSchemaIfInstalled( utilities, RegisteredProductPw.PRODUCT_CODE );
	}

	/**
	 * Does nothing unless the product's focal is installed on the current node. The schema package
	 * name is "ps" + lowercased code + "_ddmls_ALL.zip", so code "XY" gives psxy_ddmls_ALL.zip.
	 * The PW product is the one exception and uses pspw_pwfp_ALL.zip.
	 */
	private static void upgradeSchemaIfInstalled( InterfaceUpdateClassUtilities utilities, ProductCode productCode ) throws PssInternalException
	{
		String code = productCode.getCode();

		if ( !utilities.isFocalInstalledInCurrentNode( code ) )
		{
			return;
		}

		DbProxy.loadById( utilities.getCurrentServerProxyId(), true );
		String ddmls = "ps" + EnhancedString.lower( code ) + "_ddmls_ALL.zip";

		if ( RegisteredProductPw.PRODUCT_CODE.equals( productCode ) )
		{
			ddmls = "pspw_pwfp_ALL.zip";
		}

		utilities.schemaPwUpdate( ddmls, true, code );
	}

	/**
	 * Extracts the focal package, rewrites its service init file with the previous class path and
	 * JVM options, then removes a fixed set of reports and their template files.
	 */
	private static void handleForesight( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductForesight.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "Reports FocalPoint upgrade starting" );

		String packageName = "psfs_focal_ALL.zip";

		utilities.packageExtractOnCurrentServer( packageName, true );

		String previousClassPath = "<class-path>java\\lib\\psfs*.jar;java\\3rd_party\\jasperreports.jar;java\\3rd_party\\jfreechart.jar;java\\3rd_party\\jcommon.jar;java\\3rd_party\\itext.jar;java\\3rd_party\\iTextAsian.jar;java\\3rd_party\\commons-collections.jar;java\\3rd_party\\commons-dbcp.jar;java\\3rd_party\\commons-pool.jar;java\\3rd_party\\log4j.jar;java\\3rd_party\\servlet.jar;java\\3rd_party\\velocity.jar;java\\3rd_party\\mail.jar;java\\3rd_party\\concurrent_comp.jar;java\\3rd_party\\openmap.jar</class-path>";
		// The previous JVM options include a 320 MB maximum heap and headless AWT mode.
		String previousJvmOptions = "<jvm-options> <option>-Xmx320m</option> <option>-Djava.awt.headless=true</option> </jvm-options>";

		utilities.serviceUpdateInit( "products/foresight/bin/psfs_focal_init.xml", packageName, previousClassPath, previousJvmOptions, true );

		removeCitrixReports( utilities );

	}

	/**
	 * Deletes report ids 814 to 821 from the reports table and four tables keyed by report id,
	 * then removes two template files. All of these deletes run on every call, so a second run
	 * finds nothing more to remove.
	 */
	private static void removeCitrixReports( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		String ids = " in (814,815,816,817,818,819,820,821)";

		utilities.queryPwFree( "delete from PS_FSRP_REPORTS where FSRP_ID " + ids );
		utilities.queryPwFree( "delete from PS_FSRT_REPORT_APP_TIERS where FSRT_FSRP_ID " + ids );
		utilities.queryPwFree( "delete from PS_FSPV_PARAMETER_VALUES where FSPV_FSRP_ID " + ids );
		utilities.queryPwFree( "delete from PS_FSRG_REPORT_PARAM_GROUPS where FSRG_FSRP_ID " + ids );
		utilities.queryPwFree( "delete from PS_FSRC_REPORT_CATEGORIES where FSRC_FSRP_ID " + ids );

		utilities.fileDeleteOnCurrentServerIfExists( "products/foresight/etc/ctProfile.vm" );
		utilities.fileDeleteOnCurrentServerIfExists( "products/foresight/etc/ctException.vm" );
	}

	private static void handleAlertsFocal( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		boolean isFocal = RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled( server, false );

		if ( !isFocal )
		{
			return;
		}

		updateDescription( utilities, "Alerts FocalPoint upgrade starting" );

		// The flavor-specific focal package is extracted before the ALL package, which is then
		// used for the service init update.
		utilities.packageExtractOnCurrentServer( "pspf_focal_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true );

		String packageName = "pspf_focal_ALL.zip";

		utilities.packageExtractOnCurrentServer( packageName, true );

		String previousClassPath = "<class-path>.;.\\java\\lib\\pspu_PulseFocal.jar;.\\java\\lib\\pspu_PulseFocalInfra.jar;.\\java\\3rd_party\\concurrent_comp.jar;.\\java\\3rd_party\\snmp.jar;.\\java\\3rd_party\\jndi.jar;.\\java\\3rd_party\\mail.jar;.\\java\\3rd_party\\jnet.jar;.\\java\\3rd_party\\xmlparserv2.jar;.\\java\\lib\\psai*.jar;.\\java\\3rd_party\\axis.jar;.\\java\\3rd_party\\wsdl4j-1.5.1.jar;.\\java\\3rd_party\\jaxrpc.jar;.\\java\\3rd_party\\pu_mcf.jar</class-path>";
		String previousJvmOptions = "<jvm-options> <option>-Xmx128m</option> <option>-Daxis.ClientConfigFile=./products/pulse/pulsefocal/etc/mom-client-config.wsdd</option> </jvm-options>";

		utilities.serviceUpdateInit( "products/pulse/bin/pspf_focal_init.xml", packageName, previousClassPath, previousJvmOptions, true );

		// The command-timeout default of "300000" is written only when the key is missing. A value
		// already set on the server is left unchanged.
		String timeout = QuickRegistry.getValueIgnoreNotFound( "/registry/products/alerts/pulsefocal/pulsepoint/command-timeout" );

		if ( timeout == null )
		{
			QuickRegistry.setValue( "/registry/products/alerts/pulsefocal/pulsepoint/command-timeout", "300000" );
		}
	}

	/**
	 * Always extracts the flavor-specific point package. When pspu_point_init.xml exists, it
	 * extracts the ALL package and rewrites that service init file. Otherwise it extracts the ALL
	 * package with the INSTALL event type.
	 */
	private static void handleAlertsPoint( InterfaceUpdateClassUtilities utilities, DbServer server ) throws PssInternalException
	{
		updateDescription( utilities, "Alerts Point upgrade starting" );

		utilities.packageExtractOnCurrentServer( "pspu_point_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true );

		String packageName = "pspu_point_ALL.zip";
		String serviceInit = "products/pulse/bin/pspu_point_init.xml";

		if ( utilities.isFileExistOnCurrentServer( serviceInit ) )
		{
			utilities.packageExtractOnCurrentServer( packageName, true );

			String previousClassPath = "<class-path>.;.\\java\\lib\\pspu_PulsePoint.jar;.\\java\\lib\\pspu_PulsePointInfra.jar;.\\java\\3rd_party\\concurrent_comp.jar;</class-path>";
			String previousJvmOptions = "<jvm-options> <option>-Xmx128m</option> </jvm-options>";

			utilities.serviceUpdateInit( serviceInit, packageName, previousClassPath, previousJvmOptions, true );
		}
		else
		{
			// not installed in a service, just extract the package
			utilities.packageExtractOnCurrentServer( packageName, true, FileExtractEventType.INSTALL );
		}
	}

	/**
	 * Deletes obsolete files first, then extracts the listener packages of each product family, in
	 * ALL and OS-type forms. Windows gets three extra WIN packages, and other systems get the
	 * flavor-specific package.
	 */
	public static void handleBa( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		deleteOldFiles( utilities );

		String osType = utilities.getServerDetailsCurrent().getOsType();

		// extract all files

		utilities.packageExtractOnCurrentServer( "psdn_ba_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psis_ba_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psis_resources_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psis_ba_" + osType + ".zip", true );
		utilities.packageExtractOnCurrentServer( "psor_ba_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "pssp_ba_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psww_ba_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psud_ba_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "pssq_ba_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "psud_ba_" + osType + ".zip", true );

		if ( osType.equals( InterfaceUpdateClass.TYPE_WIN ) )
		{
			utilities.packageExtractOnCurrentServer( "pssq_ba_WIN.zip", true );
			utilities.packageExtractOnCurrentServer( "psdn_ba_WIN.zip", true );
			utilities.packageExtractOnCurrentServer( "psww_ba_WIN.zip", true );
		}
		else
		{
			// UNIX
			utilities.packageExtractOnCurrentServer( "psud_ba_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true );
		}

		// j2ee BA is extracted only once per server, guarded by a commit point
		String commitPoint = "psje_ba_ALL";

		// The J2EE listener package uses the fixed commit point psje_ba_ALL instead of the update
		// id. Once extracted and committed on a server, later runs of any update that calls
		// handleBa skip it.
		if ( !utilities.commitCheckOnCurrentServer( commitPoint ) )
		{
			utilities.packageExtractOnCurrentServer( "psje_ba_ALL.zip", true );
			utilities.commitCreateForCurrentServer( commitPoint );
		}
	}

	/**
	 * Runs infrastructure deletions, then i3fp deletions, then product deletions. Each uses the
	 * delete-if-exists calls, so files that are already missing are passed over.
	 */
	private static void deleteOldFiles( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		deleteOldFilesInfra( utilities );
		deleteOldFilesI3fp( utilities );
		deleteOldFilesProducts( utilities );
	}

	/**
	 * Some paths here are single files removed with the folder delete call. Both calls are the
	 * if-exists variants, so a missing path is fine.
	 */
	private static void deleteOldFilesProducts( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		utilities.fileDeleteOnCurrentServerIfExists( "products/j2ee/lib/i3cache_default/ps/psinSharedDB.jar" );
		utilities.fileDeleteOnCurrentServerIfExists( "products/api/city.property" );
		utilities.fileDeleteOnCurrentServerIfExists( "products/api/countries.property" );
		utilities.fileDeleteOnCurrentServerIfExists( "products/api/ipfulldb.bin" );
		utilities.fileDeleteOnCurrentServerIfExists( "products/api/iprangesdb.bin" );
		utilities.fileDeleteOnCurrentServerIfExists( "products/api/states.property" );
		utilities.folderDeleteOnCurrentServerIfExists( "products/foresight/etc/language/en/brand-txtResource.xml" );
		utilities.folderDeleteOnCurrentServerIfExists( "products/foresight/etc/language/ja/brand-txtResource.xml" );
		utilities.folderDeleteOnCurrentServerIfExists( "java/lib/pspw_dn_sts.jar" );
		utilities.folderDeleteOnCurrentServerIfExists( "java/lib/pspw_ww_sts.jar" );
	}

	private static void deleteOldFilesI3fp( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// Removes one third-party jar, old default folders and manual schema scripts. The same two
		// script names are deleted under each database version folder, in both the nopartition and
		// partitioned trees.
		utilities.folderDeleteOnCurrentServerIfExists( "java/3rd_party/poi-3.0.2-FINAL-20080204.jar" );

		// delete defaults
		utilities.folderDeleteOnCurrentServerIfExists( "products/i3fp/install/defaults/dotnet" );
		utilities.folderDeleteOnCurrentServerIfExists( "products/i3fp/install/defaults/pw" );
		utilities.folderDeleteOnCurrentServerIfExists( "products/i3fp/install/defaults/smartune" );

		String manualSchema = "products/i3fp/install/pw-manual-schemas/";
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2005/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2005/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2005/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2005/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2008/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2008/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2008/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2008/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle10g/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle10g/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle10g/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle10g/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle11g/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle11g/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle11g/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle11g/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle8i/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle8i/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle8i/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle8i/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle9i/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle9i/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle9i/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "oracle9i/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB8.1/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB8.1/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB8.1/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB8.1/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.1/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.1/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.1/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.1/partitioned/JE_install_mssql_9.sql" );

		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.5/nopartition/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.5/nopartition/JE_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.5/partitioned/DN_install_mssql_9.sql" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "UDB9.5/partitioned/JE_install_mssql_9.sql" );

		// The MSSQL2000 tree is removed as a whole folder, not file by file.
		utilities.folderDeleteOnCurrentServerIfExists( manualSchema + "MSSQL2000" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "pspw_generate_customer_specific_manual_schema_scripts.bat" );
		utilities.fileDeleteOnCurrentServerIfExists( manualSchema + "pspw_generate_customer_specific_manual_schema_scripts.sh" );

		// delete etc folder
		utilities.folderDeleteOnCurrentServerIfExists( "products/i3fp/install/etc" );

		// Removes a fixed list of predefined query XML files from
		// products/dbms/files/predefined_queries/.
		String queries = "products/dbms/files/predefined_queries/";
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_attach_translation.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_clusters.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_bundle_version.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_bundle_versions.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_environments_connection.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_environments_connections.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_patch.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_patches.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_product_add_on.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_product_add_ons.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_product_technologies.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_product_technology.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_staging_agent.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_staging_agents.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_url_group.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_db_url_groups.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_patch.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_upgrade_servers.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_wizards70.xml" );
		utilities.fileDeleteOnCurrentServerIfExists( queries + "in_sdk_queries.xml" );

	}

	/**
	 * Reloads the server to get its OS flavor. The flavor's script extension picks which
	 * psin_start_agents_on_server script is deleted, and three more files are removed only on
	 * WINDOWS.
	 */
	private static void deleteOldFilesInfra( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		DbServer server = DbServer.loadById( utilities.getCurrentServerId(), true );
		String script = server.getOsFlavor().getScriptExtension();

		// windows special
		if ( server.getOsFlavor().equals( FactoryOsFlavor.WINDOWS ) )
		{
			utilities.fileDeleteOnCurrentServerIfExists( "infra/utils/Process.exe" );
			utilities.fileDeleteOnCurrentServerIfExists( "infra/bin/psin_ivp.exe.manifest" );
			utilities.fileDeleteOnCurrentServerIfExists( "infra/bin/psin_run_install_shield.bat" );
		}

		// With extension "bat" this deletes infra/bin/psin_start_agents_on_server.bat. The .bat
		// and .sh pairs below are deleted explicitly whatever the OS.
		utilities.fileDeleteOnCurrentServerIfExists( "infra/bin/psin_start_agents_on_server." + script );

		utilities.fileDeleteOnCurrentServerIfExists( "infra/bin/create_support.bat" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/bin/create_support.sh" );

		utilities.fileDeleteOnCurrentServerIfExists( "infra/bin/test_connection.bat" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/bin/test_connection.sh" );

		// Removes the old per-component logger include files under infra/logger/resources/include.
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/dotnet/psdn_dataloader.ini" );

		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/dotnet/psdn_focal.ini" );

		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_action_item.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_agent_manager.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_common.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_common_time.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_communication.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_controller.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_downtime.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_eventviewer.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_i3fp.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_infra.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_listener.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_lm.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_main.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_registry_service.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_requests.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_roles.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_sdk.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_sentry.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_service_helper.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_setup.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_shared.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_sync.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_upgrade.ini" );
		utilities.fileDeleteOnCurrentServerIfExists( "infra/logger/resources/include/infra/psin_util.ini" );

		utilities.fileDeleteOnCurrentServerIfExists( "infra/files/IN_INBA_files.xml" );

		utilities.fileDeleteOnCurrentServerIfExists( "infra/listener/etc/entries/VC.xml" );

	}

	/**
	 * The timeout is 10 * 60 * 1000 = 600000 ms. Any exception from the restart, checked or not,
	 * is rethrown as an InfraException that carries the server name and UpdateName "UpgradeBa_01".
	 * The original exception is kept as its cause.
	 */
	private void runRestartScript( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		long timeout = 10 * 60 * 1000;

		try
		{
			// Restart step "01" receives "stdin" as its first argument, and its output goes to
			// UpgradeBa_01_result.out under infra/patch-scripts.
			utilities.restartBaOnCurrentServer( "stdin", UPGRADE_BA, "01", timeout, "./infra/patch-scripts/UpgradeBa_01_result.out" );
		}
		catch ( Exception e )
		{
			InfraException ex = new InfraException( e, "Unable to upgrade listener agent" );

			if ( utilities.getServerDetailsCurrent().getOsType().equals( FLAVOR_WIN ) )
			{
				ex.setErrorNumber( 17799 );
			}
			else
			{
				ex.setErrorNumber( 17800 );
			}

			ex.setParameter( "server", utilities.getCurrentServerName() );
			ex.setParameter( "UpdateName", "UpgradeBa_01" );
			throw ex;
		}
	}

	/**
	 * The file name joins psin_ba_, the OS type and the server OS type's self-extract suffix. The
	 * file is copied to staging, then sent to the server together with its .rsa companion.
	 */
	private void transferWithoutExtractFiles( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		DbServer dbServer = DbServer.loadById( utilities.getCurrentServerId(), true );
		FilesHandler filesHandler = new FilesHandler( dbServer );

		String baFile = "psin_ba_" + utilities.getServerDetailsCurrent().getOsType() + dbServer.getOsType().getPackageSelfExtractSuffix();
		utilities.packageCopyToStaging( baFile, true );
		transferFileToServer( filesHandler, baFile );
	}

	private void transferAndExtractFiles( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		// Each of these packages is extracted on the current server during upgradeBa, before the
		// listener package transfer and the service init update.
		utilities.packageExtractOnCurrentServer( "psin_javalib_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "pspw_shared_db_ALL.zip", true );
		utilities.packageExtractOnCurrentServer( "pspw_shared_db_" + utilities.getServerDetailsCurrent().getOsFlavor() + ".zip", true );
	}

	/**
	 * Sends the file and then file + ".rsa", each with transferFileAlways, using the installer
	 * folder as the local source.
	 */
	private void transferFileToServer( FilesHandler filesHandler, String file ) throws PssInternalException
	{
		filesHandler.transferFileAlways( getLocalFilePath( file ), file );
		filesHandler.transferFileAlways( getLocalFilePath( file + ".rsa" ), file + ".rsa" );
	}

	private String getLocalFilePath( String file ) throws PssInternalException
	{
		// Concatenates the installer folder and the file name without adding a separator, so the
		// folder value returned must end with one.
		return DistributionSource.getInstance().getFolderInstaller() + file;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sydalia.shared.util.update.InterfaceUpdateClass#rollback(java.lang
	 * .Throwable, com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
	 */
	@Override
	public void rollback( Throwable thrown, InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
	}

	/**
	 * The 1L literal makes the product long arithmetic. The result is 1 * 1024 * 1024 * 1024 =
	 * 1073741824 bytes.
	 */
	@Override
	public long getDiskSpaceRequirements( InterfaceUpdateClassUtilities utilities ) throws PssInternalException
	{
		return 1L * 1024L * 1024L * 1024L;
	}

}
