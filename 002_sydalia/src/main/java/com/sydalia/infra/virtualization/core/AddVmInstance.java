package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A server that a VC instance reports gets its VM instance, named after the server, and the VM
 * instance depends on the VC instance. An ESX host (not a virtual server) has the vendor
 * "VMWARE-ESX", a virtual server the VC's vendor "VMWARE".
 */
public class AddVmInstance
{
  private DbInstance m_vcInstance;
  private DbServer m_server;
  private boolean m_isVirtualServer;

  public AddVmInstance(DbInstance vcInstance, DbServer server, boolean isVirtualServer)
  {
    m_vcInstance = vcInstance;
    m_server = server;
    m_isVirtualServer = isVirtualServer;
  }

  public DbInstance invoke() throws PssInternalException
  {
    // The VM instance takes the server's own name, so a server renamed later no longer matches
    // this instance by name.
    EntityInstance entityInstance = new EntityInstance(m_server.getName(), RegisteredProductInsight.TECHNOLOGY_VM, m_server, (String) null, (String) null);
    entityInstance.setInstanceVendor(m_isVirtualServer ? "VMWARE" : "VMWARE-ESX");
    DbInstance vmInstance = entityInstance.add();
    // Adding the dependency only when none exists keeps a repeated call for the same server from
    // linking the VC to its VM twice.
    if (DbInstanceDependency.load(m_vcInstance, vmInstance, false) == null)
      new DbInstanceDependency(m_vcInstance, vmInstance, true).add();
    return vmInstance;
  }
}
