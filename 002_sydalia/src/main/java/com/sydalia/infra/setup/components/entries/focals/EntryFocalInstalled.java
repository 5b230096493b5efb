/*
 * Collection entry that runs only in uninstall mode and checks that a focal installation of the
 * process's focal product exists on the process's proxy. If it is missing, the entry fails with
 * error 17591. The entry is scoped to "detected-proxy-id" and runs at DEPENDENCIES priority.
 */
package com.sydalia.infra.setup.components.entries.focals;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryFocalInstalled extends CollectionEntryNoResponse {

  public EntryFocalInstalled(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("detected-proxy-id");
  }

  @Override
  protected boolean runInMode(SetupMode setupModeImpl) throws PssInternalException {
    return setupModeImpl instanceof SetupModeUninstall;
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException {
    return CollectionEntryPriority.DEPENDENCIES;
  }

  @Override
  protected void execute() throws PssInternalException {
    // The cast requires the process to be a SetupProcessIndepthFocal; any other process type
    // throws ClassCastException here.
    SetupProcessIndepthFocal setupProcess = (SetupProcessIndepthFocal) getSetupProcess();
    ProductCode product = setupProcess.getFocalProductCode();
    // A null result means there is no focal installation of this product on the proxy.
    if (DbInstallation.loadByProductAndType(setupProcess.getProxy(), product, InstallationCode.FOCAL, false, false) == null) {
      InfraException e = new InfraException(null, "focal not installed");
      // The error number and the "product" parameter are attached so the error can name the
      // product.
      e.setErrorNumber(17591);
      e.setParameter("product", product);
      throw e;
    }
  }
}
