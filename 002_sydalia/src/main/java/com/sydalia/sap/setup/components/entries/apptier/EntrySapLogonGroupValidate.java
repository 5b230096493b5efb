/*
 * Syntax-priority check that a logon group name is given whenever the SAP connection type is a
 * logon group; for any other connection type the entry is not mandatory and execute returns at
 * once.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapLogonGroupValidate extends CollectionEntryNoResponse
{
  public EntrySapLogonGroupValidate(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    addScope("sap-connection-type");
    addScope("sap-logon-group");
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.SYNTAX;
  }

  @Override
  protected boolean isMandatory() throws PssInternalException
  {
    // If the base class already treats the entry as optional, that wins; otherwise it is mandatory
    // only for logon group connections.
    if (!super.isMandatory())
      return false;
    
    return SapConnectionType.LOGON_GROUP.equals(getParameters().getParameterValue("sap-connection-type", true));
  }

  @Override
  protected void execute() throws PssInternalException
  {
    if (!SapConnectionType.LOGON_GROUP.equals(getParameters().getParameterValue("sap-connection-type", true)))
      return;
    
    // Throws through validateNotEmpty when sap-logon-group is empty.
    getParameters().validateNotEmpty("sap-logon-group");
  }

}
