/*
 * Required-component entry scoped to "focal-server-machine-name". When executed, it fails unless
 * that parameter is non-empty.
 */
package com.sydalia.infra.setup.components.entries.focals;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySetupProcessIndepthFocalSyntax extends EntryRequiredComponent {

  public EntrySetupProcessIndepthFocalSyntax(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("focal-server-machine-name");
  }

  @Override
  protected void execute() throws PssInternalException {
    getParameters().validateNotEmpty("focal-server-machine-name");
  }
}
