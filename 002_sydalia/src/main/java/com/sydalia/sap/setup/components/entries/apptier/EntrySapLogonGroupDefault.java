/*
 * Sets the logon-group default to an empty string and returns no user response.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapLogonGroupDefault extends CollectionEntryNoResponse
{
  public EntrySapLogonGroupDefault(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
  }

  @Override
  protected void execute() throws PssInternalException
  {
    // An empty string means no logon group is selected, the same value
    // EntrySapConnectionTypeSyntax writes for the custom-application type.
    getDefaults().setDefaultValue("sap-logon-group", "");
  }
}
