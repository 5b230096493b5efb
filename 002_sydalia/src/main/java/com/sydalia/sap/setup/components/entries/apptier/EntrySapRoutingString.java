/*
 * Detects the single field app-rout-string through the one-field detector base class and overrides
 * isAllowEditChange to return true, so the value may change when editing.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapRoutingString extends CollectionEntryDetectOneField
{
  public EntrySapRoutingString(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "app-rout-string";
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException
  {
    return true;
  }
}
