/*
 * Sets collector-server-machine-name from the detected proxy. If an SAP focal component is
 * installed, its server name is used. Otherwise, in GUI mode only, the configured
 * focal-server-machine-name is used, or the default focal server. Without a proxy id, or outside
 * GUI mode with nothing installed, the parameter is left as it was.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapSetCollectorServerMachineName extends CollectionEntryNoResponse
{
  public EntrySapSetCollectorServerMachineName(SetupProcess process) throws PssInternalException
  {
    super(process);
    addScope("detected-proxy-id");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    // Read as optional; a missing proxy id ends the entry before any proxy lookup.
    Integer proxyId = getParameters().getParameterValueAsInteger("detected-proxy-id", false);
    if (proxyId == null)
      return;
    
    String collectorMachineName = null;
    DbProxy proxy = DbProxy.loadById(proxyId, true);
    if (RegisteredProductSap.TYPE_FOCAL.isInstalled(proxy))
    {
      collectorMachineName = RegisteredProductSap.TYPE_FOCAL.getInstalledDbInstallation(proxy).getServer().getName();
    }
    else if (getSetupProcess().isGuiMode())
    {
      collectorMachineName = getFromDefaultsOrParameters("focal-server-machine-name", false);
      // Only a null configured name falls back to the default server; an empty string is kept and
      // written as it is.
      if (collectorMachineName == null)
        collectorMachineName = EntryFocalDefaultServer.getDefaultServerName(proxy, RegisteredProductSap.TYPE_FOCAL);
    }
    
    // Only a resolved name is written, so an earlier value survives when nothing was found.
    if (collectorMachineName != null)
      getParameters().setParameter("collector-server-machine-name", collectorMachineName);
  }
  
  protected boolean isAlwaysRunOncePerRequest()
  {
    return true;
  }
}
