/*
 * Detects the dbms-service field, reporting an empty string as the detected value.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwDbmsServiceName extends CollectionEntryDetectOneField {

  public EntryPwDbmsServiceName(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  protected String getRequiredField() throws PssInternalException {
    return "dbms-service";
  }

  /**
   * Returns an empty string rather than null, so the field always gets a value.
   */
  protected String getValue() throws PssInternalException {
    return "";
  }

}
