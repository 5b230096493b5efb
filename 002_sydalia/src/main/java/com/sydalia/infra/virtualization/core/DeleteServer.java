/*
 * Removes a virtual machine's server record, extending ServerOperation with uninstall-mode hooks.
 * invoke first checks the registry setting and any focal installation. If deletion is not allowed,
 * it records an action item asking for leftovers to be removed. A monitored server that is not up
 * to date goes straight to DriverRemoveServerFromDb. Otherwise the base operation runs, using the
 * overrides below for mode, parameters and per-installation processes. After that, the VM instance
 * is removed, the server entity is deleted and the proxy is synced. Any exception in that sequence
 * is logged and turned into an action item.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.cli.drivers.install.clean.DriverRemoveServerFromDb;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.ServerOperation;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.virtualization.VirtualizationLogger;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiMessage;

public class DeleteServer extends ServerOperation 
{
  /**
   * Loaded in the constructor and reloaded by id in deleteServer, where it can become null if the
   * record is already gone.
   */
  private DbServer m_server;
  private DbProxy m_dbProxy;
  private int m_userId;
  
  public DeleteServer(DbProxy dbProxy, String serverName, int adminUserId) throws PssInternalException
  {
    super(dbProxy.getAlias(), serverName, adminUserId);
    this.m_dbProxy = dbProxy;
    m_userId = adminUserId;
    m_server = DbServer.loadByProxyAndName(m_dbProxy, serverName, true, true);
  }
  
  public void invoke() throws PssInternalException
  {
    // This check runs first, so when the setting is off or a focal installation exists, nothing is
    // removed and only an action item is added.
    if (!isDeleteRequired())
    {
      addActionItem();
      return;
    }
    
    // A monitored server that is not up to date is removed directly from the database
    if (m_server.getMonitored() && !isServerUptoDate())
    {
      // Returns without syncing the proxy and without adding an action item.
      DriverRemoveServerFromDb.removeServer(m_server);
      return;
    }
    
    runSetupProcesses();
  }

  private void runSetupProcesses() throws PssInternalException
  {
    // The order matters: the base setup run comes first, then the VM instance, then the server
    // entity (which deleteServer refuses while several installations remain), and the proxy sync
    // comes last. Catching Exception means runtime failures also end as a logged warning plus an
    // action item instead of propagating.
    try
    {
      super.invoke();
      removeVMInstances();
      deleteServer();
      runSync(m_dbProxy);
    }
    catch (Exception e)
    {
      VirtualizationLogger.getLogger().warning("1001343", "delete server failed", new Object[] {m_server.getName()}, e);
      addActionItem();
    }
  }

  private boolean isDeleteRequired() throws PssInternalException
  {
    // A false "auto-remove-instances" registry value keeps every reported server.
    boolean autoRemoveInstances = SetupRegistrySettings.getInstance().getSettingBoolean("auto-remove-instances");
    
    if (!autoRemoveInstances)
    {
      VirtualizationLogger.getLogger().fine(" server " + m_server.getName() + " no deleted due to registry settings");
      return false;
    }
    
    // Even one installation of type FOCAL blocks deletion; for example, a server with one focal
    // and two other installations returns false here.
    if (m_server.getInstallations(true).filterByInstallationType(InstallationCode.FOCAL).size() > 0)
    {
      VirtualizationLogger.getLogger().fine(" server " + m_server.getName() + " no deleted due to focal");
      return false;
    }
    
    return true;
  }
  
  private boolean isServerUptoDate() throws PssInternalException
  {
    return UpdatesCache.getServersVersions(false).isServerUptoDate(m_server);    
  }
  

  /**
   * Overridden as empty, so this operation does not stop any agents.
   */
  @Override
  protected void stopAgents() throws PssInternalException
  {
  }
  

  private void addActionItem() throws PssInternalException
  {
    // The message carries the server name as its "server" parameter.
    UiMessage uiMessage = new UiMessage(17712, "remove server leftovers");
    uiMessage.setParameter("server", m_server.getName());

    // The action item is attached to the server's BA-type installation when one exists, otherwise
    // to the installed main infrastructure installation.
    DbInstallation dbInstallation = DbInstallation.loadByServerAndComponentInstallationType(m_server, RegisteredProductInfrastructure.TYPE_BA, true, false);
    if (dbInstallation == null)
      dbInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
    
    ActionItem actionItem = new ActionItem(dbInstallation, null, ActionItemOrigin.UNINSTALL, null, uiMessage, null);
    actionItem.add();
  }

  
  private void removeVMInstances() throws PssInternalException
  {
    // Finds the instance of VM technology whose name equals the server's own name; none found
    // means nothing to remove.
    DbInstance focalVM = DbInstance.loadByServerTechnologyAndName(m_server, RegisteredProductInsight.TECHNOLOGY_VM, m_server.getName(),  true, false);
    if (focalVM != null)
      deleteInstance(focalVM, false);
  }
  

  
  private void deleteServer() throws PssInternalException
  {
    // Reloaded by id because the preceding steps may have changed or removed the server; a missing
    // record ends quietly.
    m_server = DbServer.loadById(m_server.getId(), false);
    if (m_server == null)
      return;
    
    // Exactly one remaining installation still allows removal; two or more (for example 2) log a
    // message and add an action item instead.
    if (m_server.getInstallations(false).size() > 1)
    {
      VirtualizationLogger.getLogger().fine("Won't delete server with installations. Server name: " + m_server.getName());
      addActionItem();
      return;
    }
    
    EntityServer entityServer = new EntityServer(m_server);
    entityServer.remove(false, true);
  }

 protected static void runSync(DbProxy dbProxy) throws PssInternalException
 {
   // Pushes the changes to the proxy identified by its id.
   SyncProxy.syncToProxyStandard(dbProxy.getId());
 }

 private void deleteInstance(DbInstance dbInstance, boolean autoRemoveServerOther) throws PssInternalException
 {
   // Technologies that support historical data keep their instance record and are only marked
   // unmonitored; all others are removed through EntityInstance.
   if (dbInstance.getTechnologyCode().isShowHistoricalDataSupported())
   {
     dbInstance.setMonitored(false);
     dbInstance.update();
   }
   else
   {
     EntityInstance entityInstance = new EntityInstance(dbInstance);
     entityInstance.remove(autoRemoveServerOther);
   }
 }

 /**
  * Scans all the server's installations for the FOCAL code and stops at the first match.
  */
 private static boolean isFocalExistsOnServer(DbServer server) throws PssInternalException
 {
   DbInstallations dbInstallations = DbInstallations.loadByServer(server, false);

   for (DbInstallation dbInstallation : dbInstallations)
   {
     if (InstallationCode.FOCAL.equals(dbInstallation.getType().getCode()))
       return true;
   } 
   return false;
 }

  protected String getInformerEvent() {
    return "UNINSTALL";
  }

  protected void updateInformerParameters(InformerParameters ip)
      throws PssInternalException {
  }

  protected void updateProcessParameters(SetupProcess process) throws PssInternalException {
  }

  /**
   * Focal, main infrastructure and SNMP alert installations get no server processes. An alert
   * point installation is also skipped when the same server holds a focal installation.
   */
  protected boolean ignoreServerProcesses(DbInstallation dbInstallation) throws PssInternalException
  {
    String instCode = dbInstallation.getType().getCode();
    
    if (InstallationCode.FOCAL.equals(instCode) ||
        RegisteredProductInfrastructure.INSTALLATION_MAIN.equals(instCode) ||
        RegisteredProductAlertsFocal.TYPE_SNMP.equals(instCode))
      return true;
    
    if (RegisteredProductAlertsPoint.INSTALLATION_POINT.getCode().equals(instCode) && isFocalExistsOnServer(dbInstallation.getServer()))
      return true;
    
    return false;
  }

  /**
   * Framework installations get one "framework" process carrying the proxy id. Focal installations
   * get one process named "focal-" plus the product code, with the server name. Every other
   * installation gets one uninstall tier process per instance.
   */
  protected void addProcesses(SetupProcesses processes, DbInstallation installation) throws PssInternalException
  {
    Parameters parameters = new Parameters();
    if (SetupProcessFramework.isFrameworkInstallation(installation))
    {
      parameters.setParameter("setup-process", "framework");
      parameters.setParameter("detected-proxy-id", getProxy().getId());
      addProcess(processes, parameters);
      return;
    }
    
    if (installation.getType().getInstallationCode().equals(InstallationCode.FOCAL))
    {
      parameters.setParameter("setup-process", "focal-" + installation.getProduct().getProductCode().getCode());
      parameters.setParameter("detected-proxy-id", getProxy().getId());
      parameters.setParameter("focal-server-machine-name", installation.getServer().getName());

      addProcess(processes, parameters);
      return;
    }
    
    
    for (DbInstance dbInstance : installation.getInstallationInstances(false).getInstances())
    {
      SetupProcessTier process = SetupProcessTier.produce(dbInstance, m_userId, FactorySetupMode.UNINSTALL);
      // A null result from produce means that instance has no uninstall process and is skipped.
      if (process == null)
        continue;
      processes.addSetupProcessIfNotRegistered(process);
    }  
  }

  protected SetupMode getSetupMode() throws PssInternalException {
    return FactorySetupMode.UNINSTALL;
  }

  /**
   * Every process passed here is flagged to ignore uninstall and to disable server action items.
   */
  protected void setParameters(SetupProcess process) throws PssInternalException
  {
    process.getParameters().setParameter("uninstall-ignore", true);
    process.getParameters().setParameter("disable-server-action-items", true);
  }

}
