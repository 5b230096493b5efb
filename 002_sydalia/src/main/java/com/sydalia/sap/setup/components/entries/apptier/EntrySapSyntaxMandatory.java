/*
 * Syntax check of the SAP login values. System, instance name, user and password must be
 * non-empty, client id and system number must be integers, and at least one of app-rout-string and
 * default-app-server must be given. Each validate call throws on its own failure, so the first
 * failing check in this order is the one reported.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntrySapSyntaxMandatory extends CollectionEntryNoResponse
{
  public EntrySapSyntaxMandatory(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);

    addScope("sap-system");
    addScope("instance-name");
    addScope("db-system-number");
    addScope("sap-user");
    addScope("sap-encrypted-password");
    addScope("client-id");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    getParameters().validateNotEmpty("sap-system");
    getParameters().validateNotEmpty("instance-name");
    getParameters().validateNotEmpty("sap-user");
    getParameters().validateNotEmpty("sap-encrypted-password");
    getParameters().validateInteger("client-id");
    getParameters().validateInteger("db-system-number");

    String routingString = getParameters().getParameterValue("app-rout-string", false);
    String appServer = getParameters().getParameterValue("default-app-server", false);
    
    // Fails only when both are empty or null, e.g. an empty routing string together with no app
    // server; either one alone is enough.
    if (new EnhancedString(routingString).isEmptyOrNull() && new EnhancedString(appServer).isEmptyOrNull())
      throw new InfraException(null, "one of app-rout-string,default-app-server  must be specified");
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.SYNTAX;
  }
}
