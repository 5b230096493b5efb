/*
 * Base for entries that must do their work on a chosen server. execute picks the server, passes it
 * to the subclass's executeOnServer and records whether that happened. If an SAP focal component
 * is installed, its server is used. Otherwise the configured focal-server-machine-name is used, or
 * failing that the default focal server, after the focal package files are transferred to it.
 * setDone reports done only when a server was used, and isScopeChange asks for a rerun when the
 * configured machine name differs from the server used last time.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapFocal;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapFocal;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class EntrySapRunOnSapServer extends CollectionEntryNoResponse
{
  /**
   * Server used by the last execute; null when none was found, which isScopeChange counts as a
   * change once a machine name is configured.
   */
  private DbServer m_focalPointServer;
  /**
   * Set to true after executeOnServer returns and to false when no server was found; setDone
   * combines it with the caller's flag.
   */
  private boolean m_done;

  public EntrySapRunOnSapServer(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    
    addScope("detected-proxy-id");
  }

  @Override
  protected void updateProgress(int expectedProgress, boolean isDone) throws PssInternalException
  {
    // progress is not reported
  }

  @Override
  public int getExpectedTime()
  {
    return 60;
  }

  @Override
  protected final void execute() throws PssInternalException
  {
    m_focalPointServer = getServerToRunOn();
    
    if (m_focalPointServer != null)
    {
      executeOnServer(m_focalPointServer);
      m_done = true;
    }
    else
      m_done = false;
  }
  
  @Override
  public void setDone(boolean done, boolean fromProgress)
  {
    // Done is reported only when the caller says so and the last execute ran on a server, e.g.
    // done=true with no server found gives false.
    super.setDone(done&&m_done, fromProgress);
  }
  
  protected abstract void executeOnServer(DbServer onServer) throws PssInternalException;

  protected DbServer getServerToRunOn() throws PssInternalException
  {
    SetupProcess setupProcess = getSetupProcess();
    DbProxy proxy = setupProcess.getProxy();

    ComponentInstallationTypeSapFocal componentInstallationTypeSapFocal = new ComponentInstallationTypeSapFocal();
    // An installed focal component takes precedence, and its server is returned without any file
    // transfer.
    if (componentInstallationTypeSapFocal.isInstalled(proxy))
      return RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(proxy);

    // find first if we need to run on server
    String focalServerMachineName = getFromDefaultsOrParameters("focal-server-machine-name", false);
    // A null or empty configured name falls back to the default server for the SAP focal type.
    if (focalServerMachineName == null || focalServerMachineName.equals(""))
    {
      focalServerMachineName = EntryFocalDefaultServer.getDefaultServerName(proxy, RegisteredProductSap.TYPE_FOCAL);
    }

    // With no server at all, execute skips executeOnServer and marks the entry not done.
    if (focalServerMachineName == null || focalServerMachineName.equals(""))
      return null;

    DbServer server = DbServer.loadByProxyAndName(proxy, focalServerMachineName, false, true);

    // need to copy files to use
    new PackagesSpecifierSapFocal().getFilesForInstallationComponent(setupProcess, server)
        .prepareAndTransfer(setupProcess, getExpectedTime(), server);
        
    return server;
  }

  @Override
  public boolean isScopeChange() throws PssInternalException
  {
    if (super.isScopeChange())
      return true;
    
    // check if we need to run on different server
    String focalServerMachineName = getFromDefaultsOrParameters("focal-server-machine-name", false);
    // No configured name means no rerun from this check, even if the default server might differ
    // from the one used.
    if (focalServerMachineName == null)
      return false;
    
    if (m_focalPointServer == null)
      return true;
    
    // The same name as the server used last needs no rerun; a different name, or no server used
    // yet, does.
    if (m_focalPointServer.getName().equals(focalServerMachineName))
      return false;

    return true;
  }
}
