/*
 * Detects the single field instance-name through the one-field detector base class, keeping the
 * base class's edit-change behaviour.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapSystemName  extends CollectionEntryDetectOneField
{
  public EntrySapSystemName(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "instance-name";
  }
  
}
