/*
 * Entry point for the upgrade JVM. main reads the update id and mode from the arguments and starts
 * this Runnable in a logging thread group. run ends the JVM with status 0 or 1. The data upgrade
 * (backup, registry sync, schema and registry upgrades, action items) runs only until a done
 * marker file exists. Starting the FP agent and waiting for its listener happen on every run. A
 * local listener is started before the data steps and stopped after them, and a restart indication
 * file is written at the end.
 */
package com.sydalia.infra.upgrade.v96xToV961;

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

public class UpgradeScriptV961 implements Runnable
{
   /**
    * With a bare version X this yields "VX_UPGRADE"; it is used as the origin id of action items
    * added on main.
    */
   public static final String UPGRADE_ID = new StringBuffer().append("V").append(UpdateConsts.VERSION_BARE).append("_UPGRADE").toString();
   
   /**
    * Set by main when the update id is not the main one.
    */
   public static volatile boolean m_isProxyUpgrade = false;
   
   /**
    * Set at the start of main so other code can tell it is running in the upgrade JVM.
    */
   public static volatile boolean m_isUpgradeScriptJvm = false;
   
   private boolean m_isMain;

   public UpgradeScriptV961 (boolean isMain, boolean runningCliMode)
   {
      m_isMain = isMain;
   }
   
   /**
    * Any Throwable is logged with its stack trace to stdout and the upgrade logger, and turned
    * into exit status 1; success exits with 0.
    */
   public void run ()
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
         UpgradeLogger.getLogger().severe(new PssInternalException(e) );
         System.exit(1);
      }
   }
   
   /**
    * Writes the message to stdout, prefixed by the current time and a space.
    */
   public static void log (String message)
   {
      System.out.println(new StringBuffer().append(new EnhancedTime().getTimeForTextMessage()).append(" ").append(message).toString());
   }

   /**
    * The done marker is written right after doUpgrade, so a rerun skips the data upgrade but still
    * starts the agent and waits for its listener.
    */
   private void doWorkSafe () throws PssInternalException
   {
      doUpgrade();
      
      new EnhancedFile("./products/i3fp/upgrade/done9.6.3.txt").createWithTimestampData();
      
      log("Starting i3fp");
      new I3fpAgentInstallAndStart().doWork();
      
      waitForListener();
   }
   
   /**
    * The order matters: the listener is started and reachable before backup and the data steps,
    * and stopped only after them. The done marker check makes the whole block run once.
    */
   private void doUpgrade () throws PssInternalException
   {
      if (new File("./products/i3fp/upgrade/done9.6.3.txt").exists())
      {
         log("Upgrade already run, skipping");
         return;
      }
      
      
      startLocalListener();
      
      waitForListener();
      
      backup();      
      
      new RegistrySync().sync();
      
      log("Handle sync");
      new HandleSync(m_isMain).doWork();
      
      new DdmlFixer().doWork();
      
      log("Handle schema updates");
      // The proxy passed to the schema upgrade is the one owning the local DB server from the site
      // configuration.
      DbProxy proxy = new SiteConfigParms().getLocalDbServer().getProxy();      
      new SchemaUpgrade(proxy, m_isMain).doWork();
      
      new I3RegistryUpgrade(getDistributionFolder()).doWork();
      
      addActionItems();
      
      removeOldDistributionSourceFolders();
      
      stopLocalListener();
      
      createRestartIndication();
   }

   /**
    * A non-main node uses the relative "distribution" folder. Main uses the configured
    * distribution source location plus "/installer".
    */
   private String getDistributionFolder () throws PssInternalException
   {
      if (!m_isMain)
         return "distribution";

      return new StringBuffer().append(SetupRegistrySettings.getInstance().getSetting("distribution-source-location")).append("/installer").toString();
   }

   /**
    * Main only: deletes, recursively, each folder under the distribution root whose name contains
    * "v950".
    */
   private void removeOldDistributionSourceFolders () throws PssInternalException
   {
      if (!m_isMain)
         return;
      
      for (File oldFolder : new File(DistributionSource.getInstance().getFolderRoot()).listFiles() )
      {
         if (oldFolder.getName().contains("v950") )
            new LocalFilesUtility().deleteFileRecursive(oldFolder.getPath());
      }
   }

   /**
    * Writes an XML file holding only an empty "dummy" element as the restart indication.
    */
   private void createRestartIndication () throws PssInternalException
   {
      Element root = new Element("dummy");
      new XmlPrinter(root).print("./products/i3fp/update/restart/result.xml");
   }
   
   /**
    * Main only; the main-thread flag is set to true before the dormant action item is added.
    */
   private void addActionItems () throws PssInternalException
   {
      if (!m_isMain)
         return;
      
      MainThread.setMainThread(true);
      addDormantActionItem();
   }
   
   /**
    * Adds the recreate-template action item only when the dormant feature is in use.
    */
   private void addDormantActionItem () throws PssInternalException
   {
      if (!DormantActionItem.isDormantUsed() )
         return;
         
      UiMessage uiMessage = new UiMessage(DormantActionItem.RESOURCE_RECREATE_TEMPLATE, "recreate template listener");
      
      addActionItemOnMain(uiMessage);
   }
   private void addActionItemOnMain (UiMessage uiMessage) throws PssInternalException
   {
      ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.UPDATE, UPGRADE_ID, uiMessage, null);
      item.add();
   }
   
   /**
    * Copies the registry into backup_9.6.3/infra_registry; main also copies its proxies registry
    * into main_registry.
    */
   private void backup () throws PssInternalException
   {
      if (m_isMain)
         backupFolder("./products/i3fp/main/registry_proxies", "main_registry");
      
      backupFolder("./products/i3fp/registry", "infra_registry");
   }
   private void backupFolder (String folder, String backupName) throws PssInternalException
   {
      String target = new StringBuffer().append("./products/i3fp/upgrade/backup_9.6.3/").append(backupName).toString();
      new LocalFilesUtility().copyFileRecursive(folder, target, false, false);
   }
   
   /**
    * Retries the listener check every two seconds for up to two minutes, roughly sixty attempts.
    * Each failure is logged with its stack trace. The first failure past the deadline is thrown as
    * a timeout that wraps the last error. Site configuration is re-read on each attempt.
    */
   private void waitForListener () throws PssInternalException
   {
      log("Waiting for listener to start");
      
      long endTime = System.currentTimeMillis() + 120000L ; // Two minutes
      
      for (;;)
      {
         try
         {
            final SiteConfigParms parms = new SiteConfigParms();
            
            new CommunicationVerifier().verifyListener(parms.getI3FPServerAddress(), parms.getI3FPServerPort());

            return;
         }
         catch (final Exception e)
         {
            if (System.currentTimeMillis() > endTime)
            {
               final InfraException setupException = new InfraException(e, "timeout waiting");
               throw setupException;
            }
            
            log(new StringBuffer().append("listener did not start yet, ignoring error, and keep waiting\n").append("Ignored error ===>\n").append(PssInternalException.getMessageStackTrace(e, true)).append("===\n").toString());
            
            EnhancedTime.sleep(2000L);
         }
      }
   }
   
   private void startLocalListener () throws PssInternalException
   {
      log("Starting local listener");
      
      // These static flags are set before the listeners start; inMain is raised only for the main
      // node.
      CommunicationForI3FP.inI3FP = true;
      MainThread.setMainThread(true);
      if (m_isMain)
         CommunicationForI3FP.inMain = true;
      
      String infra = RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
      new PreciseServer(infra).startListeners();
   }
   
   private void stopLocalListener () throws PssInternalException
   {
      log("Stopping local listener");
      
      PreciseServer preciseServer = new PreciseServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
      // The new PreciseServer is attached before stopListeners is called on it.
      preciseServer.attach();
      preciseServer.stopListeners();
      
      CommunicationForI3FP.inI3FP = false;
   }

   /**
    * Expects two arguments. args[0] equal to "UpgradeMain_01" selects main; anything else marks a
    * proxy upgrade. args[1] equal to "CLI" selects CLI mode. main returns after starting the
    * worker thread, and the worker ends the JVM with System.exit.
    */
   public static void main (String[] args) throws Exception
   {
      m_isUpgradeScriptJvm = true;
      
      System.setProperty("logging.uselocal", "true");
      
      ThreadGroup threadGroup = new LogThreadGroupExtension("infra.upgrade_to_" + UpdateConsts.VERSION_BARE, RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode(), null, null);

      Logger.init("infra.i3fp.controller", new I3LoggerWrapper(UpgradeLogger.getLogger()));
      
      String updateId = args[0];
      boolean isMain = false;
      if (updateId.equals("UpgradeMain_01"))
         isMain = true;
      else
         m_isProxyUpgrade = true;
      
      String input = args[1];
      boolean runningCliMode = false;
      if (input.equals("CLI") )
         runningCliMode = true;
      
      new Thread(threadGroup, new UpgradeScriptV961(isMain, runningCliMode)).start();
   }
}
