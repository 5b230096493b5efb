package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A server that a VC instance no longer reports loses its VM instance, as the VC's own removal
 * does: a VM with historical data is only left unmonitored, any other is removed, and the
 * servers to inform are gathered in the given list.
 */
public class RemoveVmInstance
{
  private DbInstance m_vcInstance;
  private String m_serverName;
  private InformDelayedServers m_informServers;

  public RemoveVmInstance(DbInstance vcInstance, String serverName, InformDelayedServers informServers)
  {
    m_vcInstance = vcInstance;
    m_serverName = serverName;
    m_informServers = informServers;
  }

  public void invoke() throws PssInternalException
  {
    // No server or VM of that name under the VC's proxy means there is nothing to remove, and the
    // call returns quietly.
    DbServer server = DbServer.loadByProxyAndName(m_vcInstance.getProxy(), m_serverName, true, false);
    if (server == null)
      return;
    DbInstance vmInstance = DbInstance.loadByServerTechnologyAndName(server, RegisteredProductInsight.TECHNOLOGY_VM, m_serverName, true, false);
    if (vmInstance == null)
      return;
    // On this branch the VC dependency is kept too, and no server is gathered for informing.
    if (vmInstance.getTechnologyCode().isShowHistoricalDataSupported())
    {
      vmInstance.setMonitored(false);
      vmInstance.update();
      return;
    }
    // The dependency is deleted before the VM is removed. Informing is left to m_informServers
    // rather than done here.
    DbInstanceDependency dependency = DbInstanceDependency.load(m_vcInstance, vmInstance, false);
    if (dependency != null)
      dependency.delete();
    new EntityInstance(vmInstance).remove(true, m_informServers);
  }
}
