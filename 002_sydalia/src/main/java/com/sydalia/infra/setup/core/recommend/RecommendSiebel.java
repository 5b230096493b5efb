/*
 * Prepares a Siebel tier recommendation when a database instance joins a Siebel environment that
 * has no Siebel tier yet. The new tier is named after the database instance and is placed on the
 * database's server. It also points at that instance as its Siebel database. If the constructor
 * stops early, the technology stays unset and add() does nothing.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;
import com.sydalia.web.setup.components.types.WebApplicationTypeEnum;

/**
 * Recommends a Siebel tier for a database instance added to a Siebel environment that has none
 * yet, with the new database instance as the Siebel database.
 */
public class RecommendSiebel extends RecommendAbstract {

  public RecommendSiebel(SetupProcess process) throws PssInternalException {
    if (!isRecommendStartAllowed(process)) {
      return;
    }

    DbInstance instance = ((SetupProcessTier) process).getDbInstance();
    // Only the environment of the instance's first app tier is checked.
    DbEnvironment environment = instance.getAppTiers().getFirst().getAppTier().getEnvironment();
    if (!WebApplicationTypeEnum.SIEBEL.toString().equals(environment.getApplicationType().getType())) {
      return;
    }

    DbAppTiers tiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(environment, RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL);
    // If a Siebel tier already exists in that environment, no recommendation is made.
    if (tiers.size() > 0) {
      return;
    }

    DbServer server = instance.getServer();
    // The new name is the database instance name plus "_Siebel", e.g. "SBL" becomes "SBL_Siebel".
    String instanceName = new StringBuffer().append(instance.getName()).append("_Siebel").toString();

    Parameters parameters = new Parameters();
    parameters.setParameter("detected-proxy-id", server.getProxy().getId());
    // The collector server and the Siebel database server are both the database's own server.
    parameters.setParameter("collector-server-machine-name", server.getName());
    parameters.setParameter("instance-name", instanceName);
    // This parameter points the proposed Siebel tier at the database instance that was just
    // installed, by that instance's name.
    parameters.setParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, instance.getName());
    parameters.setParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, server.getName());

    setRecommendData(instance, RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL, server.getName(), instanceName, parameters);
  }

  protected int getReasonResource() throws PssInternalException {
    return 11286;
  }
}
