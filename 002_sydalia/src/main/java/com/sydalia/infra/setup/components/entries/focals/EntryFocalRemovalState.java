/*
 * Runs only in edit mode and stops setup while the focal product on the proxy has a pending
 * uninstall action item. In that case it throws error 11278, which also asks for the GUI to close.
 * verify is static so other code can call the same check. setDone ignores simulated runs, so a
 * simulation never marks this entry as done.
 */
package com.sydalia.infra.setup.components.entries.focals;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalRemovalState;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryFocalRemovalState extends CollectionEntryNoResponse {

  public EntryFocalRemovalState(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("detected-proxy-id");
  }

  @Override
  protected boolean runInMode(SetupMode setupModeImpl) throws PssInternalException {
    return setupModeImpl instanceof SetupModeEdit;  
  }
  
  @Override
  public void setDone(boolean done, boolean simulate) {
    // Simulated runs skip recording any done state; only real runs reach the superclass.
    if (simulate) {
      return;    
    }
    super.setDone(done, simulate);
  }
  
  @Override
  protected void execute() throws PssInternalException {
    SetupProcessIndepthFocal setupProcess = (SetupProcessIndepthFocal) getSetupProcess();
    DbProxy dbProxy = setupProcess.getProxy();
    ProductCode product = setupProcess.getFocalProductCode();
    verify(dbProxy, product);
  }

  public static void verify(DbProxy dbProxy, ProductCode product) throws PssInternalException {
    // verify that focal is not in process of uninstalling    
    ActionItems actionItems = ActionItems.getPendingItems(InstallerFocalRemovalState.UNINSTALL_ACTION_ITEMS_RESOURCE);
    // Two filters narrow the pending uninstall items to this product and then to this proxy's id.
    // For example, three pending items with one matching both leave a size of 1 and raise the
    // error.
    actionItems = actionItems.filterByResourceParameter("product-code", product);
    actionItems = actionItems.filterByResourceParameter("proxy", dbProxy.getId());
    // No matching pending item means no removal is in progress, and the check passes.
    if (actionItems.getSize() == 0) {
      return;
    }
    // The installation is loaded only to name its server in the error parameters.
    DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbProxy, product, InstallationCode.FOCAL, false, true);
    InfraException e = new InfraException(null, "focal in removal state"); 
    // Besides the error number and parameters, the exception asks for the GUI to be closed.
    e.setCloseGui(true);
    e.setErrorNumber(11278);
    e.setParameter("server", dbInstallation.getServer().getName());
    e.setParameter("product-code", product);
    throw e;    
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException {
    // Same DEPENDENCIES priority as the focal-installed check.
    return CollectionEntryPriority.DEPENDENCIES;
  }
}
