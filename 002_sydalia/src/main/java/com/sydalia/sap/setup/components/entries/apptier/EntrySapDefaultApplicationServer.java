/*
 * Collects the single "default-app-server" field through the one-field detector base class.
 * EntrySapGetServers reports the same field name as its required field.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapDefaultApplicationServer extends CollectionEntryDetectOneField
{

  public EntrySapDefaultApplicationServer(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "default-app-server";
  }
}
