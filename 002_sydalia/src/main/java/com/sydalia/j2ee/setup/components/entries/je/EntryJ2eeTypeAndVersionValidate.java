/*
 * Checks, once "j2ee-type" and "j2ee-version" are known, that the chosen version is one the vendor
 * built from the current parameters lists, and stops the step with an InfraException otherwise.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeTypeAndVersionValidate extends
      CollectionEntryNoResponse
{
  public EntryJ2eeTypeAndVersionValidate(SetupProcess a_SetupProcess)
      throws PssInternalException
  {
    super(a_SetupProcess);
    addScope("j2ee-type");
    addScope("j2ee-version");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    String version = getParameters().getParameterValue("j2ee-version", true);

    FactoryJ2eeVendor factoryJ2eeVendor = new FactoryJ2eeVendor();
    J2eeVendor vendor = factoryJ2eeVendor.produce(getParameters());

    // The test is exact string membership in the vendor's version collection, so a version
    // differing only in case or spacing is rejected.
    if (!vendor.getVersions().contains(version))
    {
      // The message lists the accepted versions through EnhancedSet so the user can see what to
      // enter.
      InfraException e = new InfraException(
            null,
            "Version " + version + " is invalid. It should be one of "
                  + new EnhancedSet(vendor.getVersions()).toNiceString());
      throw e;
    }
  }
}
