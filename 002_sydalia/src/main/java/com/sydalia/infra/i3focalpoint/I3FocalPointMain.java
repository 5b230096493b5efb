/*
 * Starts the focal point JVM. main sets a JVM property and calls invoke. invoke sets the out log,
 * switches communication encryption on first start, flags the communication layer, loads logging,
 * writes the site and brand settings, and then runs startWrapped. startWrapped brings components
 * up in a fixed order: password key, listener, PMDB registration, controller, schedulers,
 * selectors, shutdown hook, sentry indication, then background threads and cleanup. The static
 * m_logger is shared by every method and replaced twice during invoke. Several steps mark the
 * current thread as main only while writing registry data, and restore the saved flag in a finally
 * block.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;
import com.sydalia.api.retriever.FocalPoint.ISLogger;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.loggerimp.I3LoggerWrapper;
import com.sydalia.autodiscovery.client.ADSessionFactory;
import com.sydalia.infra.agents.core.tasks.AgentsTaskStatus;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptUpdate;
import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.communication.core.streams.crypt.install.KeyDistribution;
import com.sydalia.infra.communication.relay.i3fp.I3FPProxiesSelector;
import com.sydalia.infra.communication.relay.i3fp.I3FPServersSelector;
import com.sydalia.infra.communication.relay.remote.RemoteController;
import com.sydalia.infra.communication.relay.remote.RemoteRelay;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.thin.core.server.ThinServerStarter;
import com.sydalia.infra.thin.core.server.consumer.ThinConsumerThread;
import com.sydalia.infra.time.core.CheckTimeLeap;
import com.sydalia.shared.util.agents.JvmUtil;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogContext;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.logger.ProductJavaLog;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.scheduler.SchedulerManager;
import com.sydalia.shared.util.sentry.SentryIndication;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.File;

import org.jdom.Element;

/**
 * Entry point for the i3 focal point
 */
public class I3FocalPointMain
{

	/**
	 * The name of agent for the software versions program
	 */
	public static final String MY_AGENT_NAME = "Precise FocalPoint";

    /**
     * The logger
     */
    public static Logger m_logger = null;
    
    /**
     * Entry point
     */
    public static void main(String[] args) throws Exception
    {        
        // Set before any startup step, so every later step runs with the property already present.
        System.setProperty("PRECISE_JVM", "i3fp");
        I3FocalPointMain i3fp = new I3FocalPointMain();
        i3fp.invoke();        
    }

    /**
     * Wrapper of main()
     */
    private void invoke() throws Exception
    {
        // initialize out log
        ProductJavaLog.setOutLogPath("logs/infra.i3fp.out");
        
        // Runs before anything that starts the listener, so the listener picks up the key chosen
        // here.
        handleCommunicationEncryption();
        
		// set Coms here before creating the relay
		CommunicationForI3FP.inI3FP = true;
		// Records whether this JVM is the main one; startAutoDiscovery checks the same condition
		// later.
		CommunicationForI3FP.inMain = MainThread.isMainJvm();

        // Loads a first logger with no server address, so the steps below can log before the site
        // configuration is read.
        loadLogger();
       
        // createI3fpXml runs before the logger on the next lines is replaced, because that logger
        // reads the focal point server address from SiteConfigParms.
        SiteConfiguration.createI3fpXml();
        updateBrand();
        m_logger = LogService.loadLogger("com.sydalia.i3fp.load", new SiteConfigParms().getI3FPServerAddress(), "IN", "FP", null, null, false,
            null);
        try
        {
            // Any Throwable, errors included, is logged and ends the JVM with exit status 1.
            startWrapped();
        }
        catch (Throwable e)
        {
            m_logger.log(Level.SEVERE, "1002813", "start failed", null, e);
            System.exit(1);
        }
        
    }

    /**
     * Start the i3 focal point
     * 
     * @throws PssInternalException
     */
    private void startWrapped() throws PssInternalException
    {

        // On failure, handleEncryption and startListener each remove the sentry indication and
        // exit the JVM themselves. For those two steps the catch in invoke is never reached.
        handleEncryption();
        // The listener is up before PMDB registration and the controller start.
        startListener();

        // Returns at once when PmdbManager reports it is not ready. Otherwise it blocks until the
        // PMDB answers.
        handleDbConfiguration();

        // Controller failures are only logged, so startup continues without it.
        startController();

        // the installer
        SchedulerManager.startScheduler(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
        // A second scheduler is started under the installation product code, next to the
        // infrastructure one.
        SchedulerManager.startScheduler(RegisteredProductInfrastructure.INSTALLATION_BA.getCode());

        I3FPServersSelector.invoke();
        // The hook is registered only after the listener and the server selectors are running.
        // Exits before this point do not run I3FocalPointShut, so no queue backup and no down
        // announcement happen.
        Runtime.getRuntime().addShutdownHook(new I3FocalPointShut());

        // remove the broken_by_sentry indication - in case of restart after sentry.
        handleBrokenIndication("FP");
        // The broken indication is cleared first, and then the sentry indication is created to
        // mark this JVM as running.
        sentry(true);

        // The JVM is announced up only after the sentry indication exists.
        JvmUtil.announceJVMUp(MY_AGENT_NAME);
        MainStartup.start();
        I3FPProxiesSelector.invoke();

        // Start the auto-discovery
        startAutoDiscovery();
        initializeApiRetriever();

        // The agent task status runs on its own new thread and does not block the rest of startup.
        new Thread(new AgentsTaskStatus()).start();
        deleteUpdatesTemp();
        deleteBaPackage();
        CheckTimeLeap.startThread();
        // Runs late in startup, after the PMDB step, because it writes through the local DB server
        // proxy.
        setHashToRegistry();
        ThinServerStarter.start();
        ThinConsumerThread.startIfRequired();
    }

    /**
     * Set the hash value to the registry
     * 
     * @throws PssInternalException
     */
    private void setHashToRegistry() throws PssInternalException
    {
        // The cache is cleared so that the hash compared below comes from the current site
        // configuration.
        SiteConfigParms.clearCache();
        SiteConfigParms configuration = new SiteConfigParms();

        Element registryHash = QuickRegistry.getTree("/registry/products/infrastructure/setup/installation-hash/hash-value", false);
        // Nothing is written when the registry already holds the same hash. A missing registry
        // entry (null) or different text goes on to rewrite the value.
        if (registryHash != null && registryHash.getText().equals(configuration.getI3FPHash()))
            return;
        DbProxy dbProxy = configuration.getLocalDbServer().getProxy();
        // The directory is created before the value is set under it.
        QuickRegistry.createDir("/registry/products/infrastructure/setup/installation-hash/", dbProxy);
        // After the write, the directory is synced to the local proxies, so they see the same
        // hash.
        QuickRegistry.setValue("/registry/products/infrastructure/setup/installation-hash/hash-value", configuration.getI3FPHash(), dbProxy);
        // sync to all local proxies.
        QuickRegistryFileSync.syncFileToProxyByPath("/registry/products/infrastructure/setup/installation-hash/", dbProxy.getId(), false);
    }
    /**
     * delete the ba package in case its already exists from old installation and it is no in use
     * @throws PssInternalException 
     */
    private void deleteBaPackage() throws PssInternalException
    {
        // The name is relative to the working directory and depends on the OS package name.
        String baFileName = "psin_ba_" + (new LocalOsDetails()).getOsType().getPackageName();
        File fileBA = new File(baFileName);
        // The result of delete is ignored, so a file that cannot be removed stays without any
        // error.
        if (fileBA.exists())
            fileBA.delete();
    }

    /**
     * Delete files and dirs that were created and no longer in use
     * @throws PssInternalException 
     */
    private void deleteUpdatesTemp() throws PssInternalException
    {
        LocalFilesUtility fileUtility = new LocalFilesUtility();
        // Removes the update temp folder and everything under it.
        fileUtility.deleteFileRecursive ("./products/i3fp/update/temp", true);        
    }
    /**
     * On the first start, switch the local communication encryption to aes unless it is already aes.
     * The aes crypt folder is copied, which may overwrite user customization.
     */
    private void handleCommunicationEncryption() throws PssInternalException
    {
        // The marker file makes this switch happen once per installation.
        File firstStart = new File("./products/i3fp/security/etc/first_start_communication");
        if (firstStart.exists())
            return;
        String currentCryptType = CryptStreamFactory.getInstance().getType();
        // When the type is already aes, the method returns without creating the marker, so this
        // check runs again on every start.
        if (currentCryptType.equals("aes"))
            return;

        // The marker is created only after the key update and cache clear succeed. If
        // updateLocalCryptFolder throws, the next start tries again.
        KeyDistribution.updateLocalCryptFolder("aes", true);
        // The simple crypt read above stays cached otherwise, and the listener would not use the new key.
        CryptStreamFactory.clearCache();
        new EnhancedFile("./products/i3fp/security/etc/first_start_communication").createWithTimestampData();
    }

    /**
	 * Initialize the API Retriever infrastructure.
	 * @throws PssInternalException 
	 */
    private void initializeApiRetriever() throws PssInternalException 
    {
        try
        {
            // The path is built relative to the working directory, ending in a separator.
            String separator = System.getProperty("file.separator");
            FocalPointConfig.initialize("." + separator + "products" + separator + "i3fp" + separator + "apiretriever" + separator);
            ISLogger.initialize();
        }
        catch( Exception e )
        {
            // Failures are logged and startup continues without the API retriever.
            m_logger.severe("1000119", e);
        }
    }
    
	/**
     * Load the logger
     */
    public static void loadLogger()
    {
        // bind default login context to receive logs to OutLogger.
        LogContext.bindDefaultLogContext("infra.i3fp", "IN", "FP", null, null);
        // Passed a null server address; invoke later reloads the logger with the focal point
        // address. The controller logger below wraps whichever logger is loaded here.
        m_logger = LogService.loadLogger("com.sydalia.i3fp.load", null, "IN", "FP", null, null, false,
            "infra.i3fp");
        // prepare controller logger.
        com.sydalia.api.sharedutil.utilities.Logger.init("infra.i3fp.controller", new I3LoggerWrapper(m_logger));
    }

    /**
     * Update the brand
     * 
     * @throws PssInternalException
     */
    public static synchronized void updateBrand() throws PssInternalException
    {
        // The caller's main-thread flag is saved here, because the worker sets it to true and then
        // to false. The finally block restores the original value, even if the worker throws.
        boolean isMain = MainThread.isMainThread();
        try
        {
            // The method is synchronized and static, so only one thread at a time can update the
            // brand.
            updateBrandWorker();
        }
        finally
        {
            MainThread.setMainThread(isMain);
        }
    }

    /**
     * Update the brand
     * 
     * @throws PssInternalException
     */
    private static void updateBrandWorker() throws PssInternalException
    {
        // The cache is cleared so the BRAND check below sees current values.
        UiMessageConstants.clearCache();

        UiMessageConstants constants = new UiMessageConstants();

        // A brand that is already set means there is nothing to do. This makes repeated calls
        // cheap.
        if (constants.getConstant("BRAND") != null)
            return;

        SetupFileI3fp setup = new SetupFileI3fp(true);
        String logoOut = setup.getBrand();
        // A setup file with no brand stops startup through the exception that invoke catches.
        if (logoOut == null)
            throw new InfraException(null, "missing brand in setup.xml");

        // The registry values are written while the thread is marked as main.
        MainThread.setMainThread(true);

        QuickRegistry.setValue("/registry/products/infrastructure/logger/settings/consts/expand-string/BRAND", logoOut);
        QuickRegistry.setValue("/registry/products/infrastructure/logger/settings/consts/expand-string/company", logoOut);

        // The thread is marked non-main again before the per-language writes to the local proxy.
        MainThread.setMainThread(false);
        // The same brand is stored as a constant for every UI language.
        for (UiLanguage language : UiLanguage.getLanguages())
        {
            UiMessageConstants objUiMessageConstants = new UiMessageConstants(language);
            objUiMessageConstants.setConstantOnLocalProxy("IN", "BRAND", logoOut);
        }
    }

    /**
     * create a hidden file to verify that the password encryption is done only on the first invocation of the jvm.
     */
    private void handleEncryption() throws PssInternalException
    {
        try
        {
            File firstStarterIndication = new File("./products/i3fp/security/etc/first_start");

            // The marker means the password key was already created on an earlier start.
            if (firstStarterIndication.exists())
            {
                // starter was invoked before
                m_logger.fine(firstStarterIndication.getPath() + " exists");
                return;
            }
            // The key is created before the marker. If it fails, no marker exists and the JVM
            // exits.
            createPasswordEncryptionKey();
            m_logger.fine("Creating " + firstStarterIndication.getPath());
            File firstStartIndocationPath = new File("products" + File.separator + "i3fp" + File.separator + "security" + File.separator
                + "etc" + File.separator);
            // The directories are created first, because createNewFile fails when the parent
            // folder is missing.
            firstStartIndocationPath.mkdirs();
            firstStarterIndication.createNewFile();
        }
        catch (Exception e)
        {
            // Any failure, including a marker that cannot be created, removes the sentry
            // indication and ends the JVM with status 1.
            m_logger.log(Level.SEVERE, "1002023", null, null, e);
            sentry(false);
            System.exit(1);
        }
    }

    /**
     * Create encryption key for the infrastructure passwords
     * 
     * @throws PssInternalException
     */
    private void createPasswordEncryptionKey() throws PssInternalException
    {
        try
        {
            EncryptionSettings compatibilityTable = new EncryptionSettings();
            String passwordEncryptionType = compatibilityTable.getCurrentEncryption();
            FactoryEncryptionHandler factory = new FactoryEncryptionHandler();
            // The handler type depends on the encryption currently configured. Only the internal
            // handler leads to a new key.
            EncryptionHandler handler = factory.produceHandler(passwordEncryptionType);
			// only update password encryption key if internal encryption is used.
            if (handler instanceof EncryptionHandlerI3Internal)
            {
                // Create key for passwords encryption
                DriverEncryptUpdate passwordUpdate = new DriverEncryptUpdate();
                passwordUpdate.setInternalUse(true);
                // The arguments are the same ones a command-line call would pass to request a new
                // aes key.
                Arguments requestArguments = new Arguments(new String[]
                { "-type", "aes-key" });
                passwordUpdate.setArguments(requestArguments);
                // The listener is not up yet, so the registry is written as the main, as updateBrand does.
                boolean isMain = MainThread.isMainThread();
                // The caller's flag is restored in finally, just as updateBrand does.
                MainThread.setMainThread(true);
                try
                {
                    passwordUpdate.updateEncryption(true);
                }
                finally
                {
                    MainThread.setMainThread(isMain);
                }
            }
        }
        catch (InfraException e)
        {
            // Wraps only InfraException. Other PssInternalException types reach handleEncryption
            // unchanged.
            throw new InfraException(e, "failed updating encryption settings");

        }

    }

    /**
     * Handle the server listener startup
     */
    private void startListener() throws PssInternalException
    {
        try
        {
            // relay mode
            if (QuickRegistry.getValueBoolean("/registry/products/infrastructure/relay/settings/active"))
            {
							// In relay mode, the remote controller is started before the relay
							// server.
							RemoteRelay server = new RemoteRelay();
							RemoteController cont = new RemoteController();
              cont.startRemoteController();
              server.start();
            }
            else
            {
                // Without relay mode, the infrastructure listeners are started, and startup blocks
                // until they are up.
                PreciseServer server = new PreciseServer(CommunicationConsts.PRODUCTCODE_INFRA);
                server.startListeners();
                new ListenerStartupWait(null, true).waitForStartup();
            }
        }
        catch (Exception ex)
        {
            // Any failure to start the listener removes the sentry indication and ends the JVM
            // with status 1.
            m_logger.log(Level.SEVERE, "1000101", null, null, ex);
            sentry(false);
            System.exit(1);
        }
    }

    /**
	 * Make sure the focal point installation is registered in the PMDB.
     * @throws PssInternalException 
     */
    private void handleDbConfiguration() throws PssInternalException
    {
        // When the PMDB is not ready, the method skips both the wait and the registration.
        if (!PmdbManager.getInstance().isReady())
        {
            // upgrading
            return;
        }
        waitForPmdb();
        handleDbConfigurationOnDb();

    }

    /**
     * Wait for the infrapmdb to be ready for querying
     */
    private void waitForPmdb() throws PssInternalException
    {
        while (true)
        {
            try
            {
                // The query serves as a readiness probe; its result is discarded. Returning means
                // the PMDB answered.
                RegisteredProductInfrastructure.TYPE_FOCAL.isInstalledAnywhereInDb();
                return;
            }
            catch (PssInternalException e)
            {
                m_logger.warning("1002814", "waiting for PMDB", null, e);
            }
            // It retries every 5 seconds with no limit, so startup blocks until the PMDB answers.
            EnhancedTime.sleep(5 * 1000);
        }
    }

    /**
     * Recreates the server, DB and focal point installation records, but only when no focal point
     * installation is found in the PMDB.
     */
    private void handleDbConfigurationOnDb() throws PssInternalException
    {
        if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalledAnywhereInDb())
        {
            // normal - installed
            return;
        }

        // restore the installation records of the main focal point server, db and product installation.

        SiteConfigParms parms = new SiteConfigParms();

        // The server entity is built from the local name and the focal point address in the site
        // configuration.
        EntityServer entityServer = new EntityServer(new DbProxy(0, false), parms.getLocalName(),
            parms.getI3FPServerAddress());
        entityServer.setMainThreadOnly(false);
        // Adds the server using the focal point port.
        entityServer.addByGetOs(parms.getI3FPServerPort(), true);

        // The DB server taken from the new server entity is the one the installation record is
        // attached to.
        DbServer fwDbServer = entityServer.getDbServer(false, true);

        EntityInstallation entityInstallation = new EntityInstallation(fwDbServer, RegisteredProductInfrastructure.TYPE_FOCAL);
        entityInstallation.setMainThreadOnly(false);
        // Adds the focal point installation record last, after its server exists.
        entityInstallation.add();

    }

    /**
     * Create or remove sentry indication
     * 
     * @param start
     */
    public static void sentry(boolean start)
    {
        // Each call builds a new indication object. The argument only chooses between create and
        // remove.
        SentryIndication ind = new SentryIndication("i3fp", "IN", "FP");
        ind.useStuckRecovery("psin_i3fp");
        ind.stopOnFault(false);
        // The settings are applied before create or remove.
        ind.sendSentryIndication(true);
        if (start)
            ind.create();
        else
            ind.remove();

    }

    
    /**
     * Handle the "broken by sentry" file indication
     */
    public static void handleBrokenIndication(String installationCode)
    {
        File indicationNotToRemoveBroken = new File("./infra/sentry/broken/infra_started_by_sentry.ind");
        // When the started-by-sentry marker exists, only that marker is deleted and the broken
        // file stays.
        if (indicationNotToRemoveBroken.exists())
        // do not remove broken_by_sentry ind
        {
            indicationNotToRemoveBroken.delete();
            // delete this file indication fron recover helper
            return;
        }
        // remove ind bad by sentry
        File brokenBySentryInd = new File("./infra/sentry/broken/IN_" + installationCode + ".xml");
        // Otherwise the broken file for the given code is deleted; for "FP" that is
        // ./infra/sentry/broken/IN_FP.xml.
        if (brokenBySentryInd.exists())
            brokenBySentryInd.delete();
    }
    
	/**
	 * Starts the auto discovery.
	 */
	public static void startAutoDiscovery()
	{
		try
		{
			// Auto-discovery starts only in the main JVM. Any other JVM returns here.
			if ( !MainThread.isMainJvm() )
				return;

			// Auto-discovery starts only on a main thread: this start thread acts as the main's.
			boolean isMain = MainThread.isMainThread();
			// The thread is marked as main around startAD, and the saved flag is restored in
			// finally.
			MainThread.setMainThread(true);
			try
			{
				ADSessionFactory.startAD();
			}
			finally
			{
				MainThread.setMainThread(isMain);
			}
		}
		catch ( Exception ex )
		{
			// A failure is logged and does not stop the focal point from starting.
			m_logger.log(Level.SEVERE, "1001942", "Unable to start Auto discovery", null, ex);
		}
	}

    /**
     * Initializes the Controller.
     */
    public static void startController()
    {
        try
        {
            // The controller settings are read from this registry path.
            Conf controllerConfiguration = ConfFactory.createI3RegistryConf("/registry/products/infrastructure/controller/settings");
            Controller.getInstance().init(controllerConfiguration);
        }
        catch (Exception ex)
        {
            // Errors are logged with an empty message and startup continues.
            m_logger.log(Level.SEVERE, "11900", "", null, ex);
        }
    }

}
