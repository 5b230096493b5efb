/*
 * Installs the Sybase focal component through the standard focal installer. It passes the Sybase
 * focal type to the parent and supplies the ids of the two services that installer runs, one for
 * the install itself and one for its action items.
 */
package com.sydalia.sybase.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class InstallerSybaseFocal extends InstallerFocalStandard
{
  public InstallerSybaseFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    // The type constant is given to the parent before any other setup, since the standard
    // installer is built around it.
    super(RegisteredProductSybase.TYPE_FOCAL, setupProcess, componentInstallation);
  }

  @Override
  protected String getInstallServiceId() throws PssInternalException
  {
    return "sy-install-fp";
  }
  
  @Override
  protected String getInstallActionItemsServiceId()
  {
    return "sy-fp-install-action-items";
  }
}
