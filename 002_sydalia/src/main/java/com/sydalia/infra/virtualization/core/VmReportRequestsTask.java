/*
 * Task-pool work item that applies one server reported by a VC instance. In add mode, it adds a
 * remote server record under the VC instance's proxy and drops any VC install recommendations
 * sourced from that server. It then adds the VM instance. Otherwise, it removes the VM instance,
 * passing along the delayed-inform collection.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstallRecommends;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

public class VmReportRequestsTask extends RunnableListItem
{
  /**
   * m_isVirtualServer is used only in add mode and m_vmInformServers only in remove mode.
   */
  private boolean m_isAddMode;
  private boolean m_isVirtualServer;
  private DbInstance m_vcInstance;
  private String m_serverName;
  private InformDelayedServers m_vmInformServers;

  public VmReportRequestsTask(DbInstance vcInstance, String serverName, boolean isVirtualServer, InformDelayedServers vmInformServers, boolean isAddMode)
  {
    this.m_vcInstance = vcInstance;
    this.m_serverName = serverName;
    this.m_isVirtualServer = isVirtualServer;
    this.m_vmInformServers = vmInformServers;
    this.m_isAddMode = isAddMode;
  }
  
  public void doWork() throws PssInternalException
  {
    if (m_isAddMode)
    {
      EntityRemoteServer entityServer = new EntityRemoteServer(m_vcInstance.getProxy(), m_serverName, null);
      DbServer dbServer = entityServer.addNew(true);
      // Stale recommendations are cleared before the VM instance is added for the new server
      // record.
      deleteRecommendation(dbServer);
  
      (new AddVmInstance(m_vcInstance, dbServer, m_isVirtualServer)).invoke(); 
    }
    else
    {
      RemoveVmInstance removeVmInstance = new RemoveVmInstance(m_vcInstance, m_serverName, m_vmInformServers);
      removeVmInstance.invoke();
    }  
  }

  private void deleteRecommendation(DbServer dbServer) throws PssInternalException
  {
    DbInstallRecommends dbInstallRecommends = DbInstallRecommends.loadByProxyAndTechnology(dbServer.getProxy(), RegisteredProductInsight.TECHNOLOGY_VC);
    for (DbInstallRecommend dbInstallRecommend : dbInstallRecommends)
    {
      Parameters parameters = dbInstallRecommend.getParameters();
      // Only recommendations whose "source-server-id" equals this server's id are deleted; for
      // example, a value of 42 against server id 42 is removed, and any other value is kept.
      int sourceServerId = parameters.getParameterValueAsInteger("source-server-id", true);
      if (sourceServerId != dbServer.getId())
        continue;

      dbInstallRecommend.delete();
    }      
  }
}
