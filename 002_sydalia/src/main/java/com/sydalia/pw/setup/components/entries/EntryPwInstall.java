/*
 * Detects the install-pw flag, which many other PW entries read. It sets the field's default to
 * true and returns true from isAllowEditChange.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwInstall extends CollectionEntryDetectOneField {

  public EntryPwInstall(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  
  protected String getRequiredField() throws PssInternalException {
    return "install-pw";
  }

  
  protected void handleDefaults() throws PssInternalException {
    // Uses getRequiredField so that the default is stored under the same key the entry detects.
    this.getDefaults().setDefaultValue(this.getRequiredField(), true);
  }

  
  protected boolean isAllowEditChange()
      throws PssInternalException {
    return true;
  }
}
