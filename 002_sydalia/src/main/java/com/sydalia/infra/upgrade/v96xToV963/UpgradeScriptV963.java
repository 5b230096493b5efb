/*
 * Entry point of the separate upgrade JVM. main reads the node role from the arguments, sets
 * static flags and starts this Runnable in a logging thread group; run ends the process with
 * status 0 or 1. The upgrade body is guarded by the done9.6.3.txt marker. It starts and awaits a
 * local listener, backs up the registry folders, runs the sync, DDML, schema and registry steps,
 * adds action items, prunes old distribution folders, stops the listener and writes a restart
 * indication. After the marker is written, the i3fp agent is installed and started and its
 * listener awaited, even when the upgrade itself was skipped. The static log method gives a
 * timestamped stdout line that the other upgrade classes also use.
 */
package com.sydalia.infra.upgrade.v96xToV963;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.loggerimp.I3LoggerWrapper;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.update.UpdateConsts;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

public class UpgradeScriptV963 implements Runnable
{
	/**
	 * Identifier attached to the action items this upgrade creates.
	 */
	public static final String UPGRADE_ID="V"+UpdateConsts.VERSION_BARE+"_UPGRADE";
	/**
	 * Set by main, before the worker thread starts, when the first argument is anything but
	 * UpgradeMain_01.
	 */
	public static volatile boolean m_isProxyUpgrade = false;
	// set when running inside the upgrade script JVM
	public static volatile boolean m_isUpgradeScriptJvm = false;
	private boolean m_isMain;

	public UpgradeScriptV963(boolean isMain, boolean runningCliMode)
	{
		m_isMain = isMain;
	}

	/**
	 * Every outcome ends the JVM. Any Throwable is printed to stdout and logged as severe before
	 * exiting with status 1.
	 */
	public void run()
	{
		try
		{
			log("Starting upgrade script");
			doWorkSafe();
			log("Upgrade script 9.6.3 completed successfully");
			System.exit(0);
		}
		catch (Throwable e)
		{
			log("Upgrade script failed:");
			PssInternalException.printMessageStackTrace(e,System.out);
			UpgradeLogger.getLogger().severe(new PssInternalException(e));
			System.exit(1);
		}
	}

	public static void log(String text)
	{
		System.out.println(new EnhancedTime().getTimeForTextMessage()+" "+text);
	}

	/**
	 * The marker is written only after doUpgrade returns normally, so a failed run leaves no
	 * marker and the next run repeats the upgrade.
	 */
	private void doWorkSafe() throws PssInternalException
	{
		doUpgrade();
		new EnhancedFile("./products/i3fp/upgrade/done9.6.3.txt").createWithTimestampData();
		log("Starting i3fp");
		new I3fpAgentInstallAndStart().doWork();
		waitForListener();
	}

	// skipped when the done marker file already exists
	private void doUpgrade() throws PssInternalException
	{
		// The marker path is relative to the working directory, the same one doWorkSafe writes.
		if (new File("./products/i3fp/upgrade/done9.6.3.txt").exists())
		{
			log("Upgrade already run, skipping");
			return;
		}
		// The listener is started and confirmed reachable before the backup and the upgrade steps
		// run.
		startLocalListener();
		waitForListener();
		// The registry folders are copied before RegistrySync and the later steps run.
		backup();
		new RegistrySync().sync();
		log("Handle sync");
		new HandleSync(m_isMain).doWork();
		new DdmlFixer().doWork();
		log("Handle schema updates");
		// The schema upgrade targets the proxy of the local database server named in the site
		// configuration.
		DbProxy dbProxy = new SiteConfigParms().getLocalDbServer().getProxy();
		new SchemaUpgrade(dbProxy,m_isMain).doWork();
		// prepare i3fp setup
		new I3RegistryUpgrade(getDistributionFolder()).doWork();
		addActionItems();
		// delete old product folders from distribution source
		removeOldDistributionSourceFolders();
		// The listener is stopped before the restart indication is written.
		stopLocalListener();
		createRestartIndication();
	}

	private String getDistributionFolder() throws PssInternalException
	{
		// Non-main nodes use the relative "distribution" folder. The main node appends
		// "/installer" to the registry's distribution-source-location setting.
		if (!m_isMain) return "distribution";
		return SetupRegistrySettings.getInstance().getSetting("distribution-source-location")+"/installer";
	}

	private void removeOldDistributionSourceFolders() throws PssInternalException
	{
		if (!m_isMain) return;
		// Only the main node prunes; each top-level entry of the distribution source root whose
		// name contains "v950" is deleted recursively.
		for (File folder : new File(DistributionSource.getInstance().getFolderRoot()).listFiles())
		{
			if (!folder.getName().contains("v950")) continue;
			new LocalFilesUtility().deleteFileRecursive(folder.getPath());
		}
	}

	private void createRestartIndication() throws PssInternalException
	{
		Element result = new Element("dummy");
		// The file holds just an empty element; its presence serves as the restart indication.
		new XmlPrinter(result).print("./products/i3fp/update/restart/result.xml");
	}

	private void addActionItems() throws PssInternalException
	{
		if (!m_isMain) return;
		// Only on the main node, with the MainThread flag set to true before the action item is
		// stored.
		MainThread.setMainThread(true);
		addDormantActionItem();
	}

	private void addDormantActionItem() throws PssInternalException
	{
		// The recreate-template item is added only when dormant action items are in use.
		if (!DormantActionItem.isDormantUsed()) return;
		UiMessage uiMessage = new UiMessage(DormantActionItem.RESOURCE_RECREATE_TEMPLATE,"recreate template listener");
		addActionItemOnMain(uiMessage);
	}

	private void addActionItemOnMain(UiMessage uiMessage) throws PssInternalException
	{
		// The item is attached to the main infrastructure installation, with origin UPDATE and
		// this upgrade's identifier.
		ActionItem actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(),null,ActionItemOrigin.UPDATE,UPGRADE_ID,uiMessage,null);
		actionItem.add();
	}

	private void backup() throws PssInternalException
	{
		// The main node also saves its registry_proxies folder. Every node saves the infra
		// registry under backup_9.6.3/<name>.
		if (m_isMain) backupFolder("./products/i3fp/main/registry_proxies","main_registry");
		backupFolder("./products/i3fp/registry","infra_registry");
	}

	private void backupFolder(String registryProxiesFolder, String name) throws PssInternalException
	{
		String backupFolderName="./products/i3fp/upgrade/backup_9.6.3/"+name;
		new LocalFilesUtility().copyFileRecursive(registryProxiesFolder, backupFolderName, false, false);
	}

	private void waitForListener() throws PssInternalException
	{
		log("Waiting for listener to start");
		// The deadline is checked only after a failed probe, so a probe that succeeds late still
		// passes. With 2000 ms sleeps between failures, that allows at most about 60 retries.
		final long timeoutTime = System.currentTimeMillis()+ 2*60*1000; //wait max 2 minutes
		for (;;)
		{
			try
			{
				SiteConfigParms siteConfigParms = new SiteConfigParms();
				new CommunicationVerifier().verifyListener(siteConfigParms.getI3FPServerAddress(),siteConfigParms.getI3FPServerPort());
				break;
			}
			catch (Exception exception)
			{
				if (System.currentTimeMillis()>timeoutTime)
				{
					InfraException setupException = new InfraException(exception,"timeout waiting");
					throw setupException;
				}
				log("listener did not start yet, ignoring error, and keep waiting\nIgnored error ===>\n"+PssInternalException.getMessageStackTrace(exception,true)+"===\n");
				EnhancedTime.sleep(2000);
			}
		}
	}

	private void startLocalListener() throws PssInternalException
	{
		log("Starting local listener");
		// Marks the process as running i3fp communication before the listeners start, and also as
		// main on the main node.
		CommunicationForI3FP.inI3FP=true;
		MainThread.setMainThread(true);
		if (m_isMain) CommunicationForI3FP.inMain=true;
		String name = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
		new PreciseServer(name).startListeners();
	}

	private void stopLocalListener() throws PssInternalException
	{
		log("Stopping local listener");
		PreciseServer preciseServer = new PreciseServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
		// Attaches to the running server by the same product-code name before stopping its
		// listeners.
		preciseServer.attach();
		preciseServer.stopListeners();
		CommunicationForI3FP.inI3FP=false;
	}

	public static void main(String[] args) throws Exception
	{
		// main upgrade and proxy upgrade are told apart by the first argument
		m_isUpgradeScriptJvm=true;
		// Local logging is selected before the logger is initialised on the next lines.
		System.setProperty("logging.uselocal", "true");

		ThreadGroup group = new LogThreadGroupExtension("infra.upgrade_to_"+UpdateConsts.VERSION_BARE, RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode(), null, null);
		Logger.init("infra.i3fp.controller",new I3LoggerWrapper(UpgradeLogger.getLogger()));

		// At least two arguments are needed; the second one equal to "CLI" selects CLI mode.
		String arg = args[0];
		boolean isMain=false;
		if (arg.equals("UpgradeMain_01")) isMain=true;
		else m_isProxyUpgrade=true;

		String input = args[1];
		boolean runningCliMode=false;
		if (input.equals("CLI")) runningCliMode=true;

		// main returns right after starting the worker; the worker's System.exit ends the JVM.
		new Thread(group,new UpgradeScriptV963(isMain, runningCliMode)).start();
	}
}
