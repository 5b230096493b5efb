/*
 * Turns the SAP details that a database setup recorded for its SAP inter-point into a
 * recommendation for that SAP system's tier. The values are read under the parameter names the
 * database's process uses and are written under the names the SAP setup expects. The system name
 * becomes the instance name and the application server becomes its host.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Recommends the SAP tier of the SAP system whose inter-point was installed on a database
 * instance: the SAP details that the database's setup process holds under its own names are
 * copied under the names of the SAP setup process (the reverse of RecommendBySap).
 */
public class RecommendSap extends RecommendAbstract {

  public RecommendSap(SetupProcessTierWithCollector process) throws PssInternalException {
    // This is set before the start check. add() looks up the application server among the proxy's
    // servers and uses that server's name, and it keeps the name as given when no server matches.
    setLocateServer(true);

    if (!isRecommendStartAllowed(process)) {
      return;
    }

    // The process must also implement the inter-point interface; its methods give the names under
    // which this process holds each SAP value.
    InterfaceSetupProcessWithSapInterpoint sapInterpoint = (InterfaceSetupProcessWithSapInterpoint) process;
    Parameters databaseParameters = process.getParameters();
    DbInstance instance = process.getDbInstance();

    String systemName = databaseParameters.getParameterValue(sapInterpoint.getParameterNameSystemName(), true);
    String applicationServer = databaseParameters.getParameterValue(sapInterpoint.getParameterNameApplicationServer(), true);

    Parameters parameters = new Parameters();
    parameters.setParameter("detected-proxy-id", instance.getProxy().getId());
    // The system name and the application server are each stored twice: once as the instance and
    // its host, and once as the SAP system and its default application server.
    parameters.setParameter("instance-name", systemName);
    parameters.setParameter("instance-server-machine-name", applicationServer);
    parameters.setParameter("sap-system", systemName);
    parameters.setParameter("default-app-server", applicationServer);
    parameters.setParameter("client-id", databaseParameters.getParameterValue(sapInterpoint.getParameterNameClientId(), true));
    parameters.setParameter("db-system-number", databaseParameters.getParameterValue(sapInterpoint.getParameterNameSystemNumber(), true));
    parameters.setParameter("sap-user", databaseParameters.getParameterValue(sapInterpoint.getParameterNameSapUser(), true));
    // The user and password values are copied without change from the database's parameters.
    parameters.setParameter("sap-encrypted-password", databaseParameters.getParameterValue(sapInterpoint.getParameterNameSapEncryptedPassword(), true));

    setRecommendData(instance, RegisteredProductSap.TECHNOLOGY_SAP, applicationServer, systemName, parameters);
  }

  protected int getReasonResource() throws PssInternalException {
    return 11286;
  }
}
