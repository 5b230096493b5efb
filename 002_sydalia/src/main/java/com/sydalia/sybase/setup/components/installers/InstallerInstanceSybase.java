/*
 * Installer for a Sybase instance that relies on InstallerInstance for its setup work. Its three
 * registry steps (add, edit and remove) do nothing, so no registry entries are written or removed
 * for this instance type.
 */
package com.sydalia.sybase.setup.components.installers;

import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceSybase extends InstallerInstance
{
  /**
   * Only forwards the setup process to the parent constructor.
   */
  public InstallerInstanceSybase(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
  }

  @Override
  protected void registryAdd() throws PssInternalException
  {  
    // Intentionally empty.
  }

  @Override
  protected void registryEdit() throws PssInternalException
  {  
    // Intentionally empty.
  }

  @Override
  protected void registryRemove() throws PssInternalException
  {  
    // Intentionally empty.
  }
}
