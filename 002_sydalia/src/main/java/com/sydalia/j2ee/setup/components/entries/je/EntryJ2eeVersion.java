/*
 * Offers the versions of the vendor resolved from the current parameters as the choices for
 * "j2ee-version", and declares that the default must come from that list. For an Oracle
 * Application Servlet V12 application it keeps only versions containing "Oracle Applications 12".
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryJ2eeVersion
      extends CollectionEntryDetectList
{
  public EntryJ2eeVersion(SetupProcess a_SetupProcess)
        throws PssInternalException
  {
    super(a_SetupProcess);
    addScope("j2ee-type");
  }

  @Override
  protected List<String> getList() throws PssInternalException
  {
    // Only the Oracle type filters here, so a SAP Portal type does not narrow the versions.
    boolean isOaApplication = new ApplicationType(getParameters()).isType("Oracle Application Servlet V12");

    LinkedList<String> list = new LinkedList<String>();

    FactoryJ2eeVendor factoryJ2eeVendor = new FactoryJ2eeVendor();
    J2eeVendor vendor = factoryJ2eeVendor.produce(getParameters());

    // If no version passes the Oracle filter, an empty list is returned.
    for (String version : vendor.getVersions())
    {
      if ((isOaApplication) && (!version.contains("Oracle Applications 12")))
        continue;

      list.add(version);
    }

    return list;
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "j2ee-version";
  }

  @Override
  protected boolean isDefaultMustBeFromList()
  {
    return true;
  }
}
