package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebApplicationTypeEnum;

/**
 * Recommends an Oracle Applications tier for an instance added to an Oracle Applications
 * environment that has none yet: an Oracle database instance becomes its database, any other
 * instance's server its instance server.
 */
public class RecommendOa extends RecommendAbstract {

  public RecommendOa(SetupProcess process) throws PssInternalException {
    // Outside a plain install no data is set, so add() does nothing.
    if (!isRecommendStartAllowed(process)) {
      return;
    }

    DbInstance instance = ((SetupProcessTier) process).getDbInstance();
    // The environment is that of the instance's first app tier.
    DbEnvironment environment = instance.getAppTiers().getFirst().getAppTier().getEnvironment();
    if (!WebApplicationTypeEnum.OA.toString().equals(environment.getApplicationType().getType())) {
      return;
    }

    // Any OA tier already in the environment means nothing is recommended.
    DbAppTiers tiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(environment, RegisteredProductOracle.TECHNOLOGY_OA);
    if (tiers.size() > 0) {
      return;
    }

    DbServer server = instance.getServer();
    // The new name is the source instance name plus "_OA", e.g. "PROD" becomes "PROD_OA".
    String instanceName = new StringBuffer().append(instance.getName()).append("_OA").toString();

    Parameters parameters = new Parameters();
    parameters.setParameter("detected-proxy-id", server.getProxy().getId());
    parameters.setParameter("instance-name", instanceName);
    // An Oracle database instance becomes the OA tier's database, given by its server and instance
    // name. Any other instance gives only its server, as the instance server.
    if (instance.getTechnologyCode().equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
      parameters.setParameter("collector-server-machine-name", server.getName());
      parameters.setParameter("oracle-instance-name", instance.getName());
    } else {
      parameters.setParameter("instance-server-machine-name", server.getName());
    }

    // The OA instance is recommended on the source instance's server.
    setRecommendData(instance, RegisteredProductOracle.TECHNOLOGY_OA, server.getName(), instanceName, parameters);
  }

  /**
   * The resource id of this recommendation's reason text.
   */
  protected int getReasonResource() throws PssInternalException {
    return 11285;
  }
}
