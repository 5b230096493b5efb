/*
 * Abstract base for dependency-check entries that run at DEPENDENCIES priority and return no
 * response. Subclasses supply execute(), and the static provideError helpers build and throw the
 * failure when a required component is missing.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Entry used to verify that (a target component is installed)
 *
 */

public abstract class  EntryRequiredComponent extends CollectionEntryNoResponse
{

  public EntryRequiredComponent(SetupProcess process) throws PssInternalException{

    super(process);
  }

  /**
   * Return the priority of the script. Returns DEPENDENCIES
   * @return the priority of the script
   * @throws PssInternalException
   */
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.DEPENDENCIES;
  }

  /**
   * Overload that takes the product and installation codes from the installed type and delegates
   * to the three-argument form, so it always ends by throwing.
   */
  public static void provideError(ComponentInstallationType requiredInstallation,
                                  ComponentInstallationType installedInstallation) throws PssInternalException{

    provideError(requiredInstallation,installedInstallation.getProductCode(),installedInstallation.getInstallationCode());
  }
  public static void provideError(ComponentInstallationType requiredInstallation,ProductCode installedProduct,InstallationCode installedType) throws PssInternalException{
  // Always throws. The exception carries both the installed and the required product and
  // installation codes as named parameters, so the message can set what was found against what was
  // needed.
  InfraException err= new InfraException(null,"required component not installed");
  err.setErrorNumber(17646);
  err.setParameter("installation",installedType);
  err.setParameter("product",installedProduct);
  err.setParameter("required-installation",requiredInstallation.getInstallationCode());
  err.setParameter("required-product",requiredInstallation.getProductCode());
  throw err;
}



}
