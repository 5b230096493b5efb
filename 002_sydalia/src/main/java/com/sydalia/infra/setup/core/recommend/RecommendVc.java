package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Recommends a virtualization center (VC) instance for an instance installed on a virtual server
 * that no VC reports yet (the server has no VM instance). The recommendation carries the server's
 * id as "source-server-id", so it is dropped once a VC reports the server.
 */
public class RecommendVc extends RecommendAbstract {

  /** The name of the tier that holds the VC instances of an environment. */
  public static final String TIER_NAME = "Virtualization";

  public RecommendVc(SetupProcess process) throws PssInternalException {
    if (!isRecommendStartAllowed(process)) {
      return;
    }

    DbInstance instance = ((SetupProcessTier) process).getDbInstance();
    // VC and VM instances are the virtualization layer itself, so they get no VC recommendation.
    if (instance.getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VC) || instance.getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VM)) {
      return;
    }

    DbServer server = instance.getServer();
    // Only an instance on a virtual server gets a VC recommendation.
    if (!server.getVm()) {
      return;
    }
    // A VM instance on the server means a VC reports it already.
    if (server.getInstances(true).filterByTechnology(RegisteredProductInsight.TECHNOLOGY_VM).size() > 0) {
      return;
    }

    Parameters parameters = new Parameters();
    // Unlike the other recommendations, no instance name or collector server is given, only the
    // server id and proxy.
    parameters.setParameter("source-server-id", server.getId());
    parameters.setParameter("detected-proxy-id", server.getProxy().getId());

    // Server and instance name are both the virtual server's name.
    setRecommendData(instance, RegisteredProductInsight.TECHNOLOGY_VC, server.getName(), server.getName(), parameters);
  }

  /**
   * @return the environment's VC tier, added when the environment has none yet
   */
  public static DbAppTier getOrCreateTier(DbEnvironment environment) throws PssInternalException {
    // When the environment has several VC tiers, the first of the sorted list is used. When it has
    // none, one named TIER_NAME is added.
    DbAppTiers tiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(environment, RegisteredProductInsight.TECHNOLOGY_VC);
    if (tiers.size() > 0) {
      return tiers.getFirst();
    }
    return new EntityTier(TIER_NAME, environment, RegisteredProductInsight.TECHNOLOGY_VC).add(false);
  }

  protected int getReasonResource() throws PssInternalException {
    return 11245;
  }
}
