/*
 * Produces no user response. It clears the logon group when the chosen connection type does not
 * need one.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapConnectionTypeSyntax extends CollectionEntryNoResponse
{

  public EntrySapConnectionTypeSyntax(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    addScope("sap-connection-type");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    // Only CUSTOM_APPLICATION triggers the reset: "sap-logon-group" is set to an empty string with
    // defaults forced. Other types keep whatever logon group was collected.
    if (SapConnectionType.CUSTOM_APPLICATION
        .equals(getParameters().getParameterValue("sap-connection-type", true)))
      setParameterAndForceDefaults("sap-logon-group", "");
  }
}
