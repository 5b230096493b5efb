/*
 * Offers the list of J2EE vendor codes for the "j2ee-type" field, taken from every vendor the
 * factory knows and narrowed by the application type. An Oracle Application Servlet V12
 * application keeps only codes containing "Oracle". A SAP Portal application keeps only codes
 * containing "SAP". Any other type keeps them all.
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

public class EntryJ2eeType
extends CollectionEntryDetectList
{
  public EntryJ2eeType(SetupProcess a_SetupProcess)
      throws PssInternalException
  {
    super(a_SetupProcess);

  }

  @Override
  protected String getRequiredField()
      throws PssInternalException
  {
    return "j2ee-type";
  }

  @Override
  protected List<String> getList()
      throws PssInternalException
  {
    ApplicationType applicationType;
    boolean isOaApplication;
    boolean isSapPortal;

    isOaApplication = false;
    isSapPortal = false;

    applicationType = new ApplicationType(getParameters());
    // If both types match, a code must contain both "Oracle" and "SAP" to be kept, and the
    // substring tests are case-sensitive.
    if (applicationType.isType("Oracle Application Servlet V12"))
    {
      isOaApplication = true;
    }

    if (applicationType.isType("SAP Portal"))
    {
      isSapPortal = true;
    }

    LinkedList<String> list = new LinkedList<String>();

    FactoryJ2eeVendor factory = new FactoryJ2eeVendor();
    for (J2eeVendor vendor : factory.getAllTypes())
    {
      if ((isOaApplication) && (!vendor.getCode().contains("Oracle")))
        continue;

      if ((isSapPortal) && (!vendor.getCode().contains("SAP")))
        continue;

      // Codes are added in the order getAllTypes returns the vendors, so the offered list keeps
      // that order.
      list.add(vendor.getCode());
    }

    return list;
  }
}
