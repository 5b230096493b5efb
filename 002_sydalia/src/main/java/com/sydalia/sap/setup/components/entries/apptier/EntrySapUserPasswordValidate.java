/*
 * Rejects an empty sap-encrypted-password through validateNotEmpty, which throws on failure; no
 * priority or mandatory rule is overridden here.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapUserPasswordValidate extends CollectionEntryNoResponse
{

  public EntrySapUserPasswordValidate(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    addScope("sap-encrypted-password");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    // validate that no empty string was provided
    getParameters().validateNotEmpty("sap-encrypted-password");
  }

}
