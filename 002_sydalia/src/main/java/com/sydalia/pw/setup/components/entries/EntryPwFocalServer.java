/*
 * Detects pw-server-machine-name by copying the value of i3fp-server-machine-name. The constructor
 * puts that source key in scope, and the field is mandatory only while installing PW.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwFocalServer extends CollectionEntryDetectOneField {

  public EntryPwFocalServer(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);

    this.addScope("i3fp-server-machine-name");
  }

  protected String getRequiredField() throws PssInternalException {
    return "pw-server-machine-name";
  }

  
  protected String getValue() throws PssInternalException {
    return this.getParameters().getParameterValue(
        "i3fp-server-machine-name", true);
  }

  
  /**
   * A missing (null) install-pw value makes the field optional, as does false.
   */
  protected boolean isMandatory() throws PssInternalException {
    Boolean installPw = getParameters().getParameterValueAsBoolean(
        "install-pw", false);
    if (installPw != null && installPw.booleanValue()) {
      return true;
    }

    return false;
  }
}
