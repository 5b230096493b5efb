/*
 * Provides the server list for the default application server. It uses the generic
 * server-retrieval entry with the SAP collector type. Every server it is offered counts as valid.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapGetServers extends EntryGetServers
{
  public EntrySapGetServers(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess, RegisteredProductSap.TYPE_COLLECTOR);
 }

  @Override
  protected boolean isValid(DbServer dbServer) throws PssInternalException
  {
    // Returns true for every server, so none is filtered out at this point.
    return true;
  }

  @Override
  protected boolean getOnlyWithBa() throws PssInternalException
  {
    // Answers false, so the base class does not limit the list to servers with that property.
    return false;
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "default-app-server";
  }
}
