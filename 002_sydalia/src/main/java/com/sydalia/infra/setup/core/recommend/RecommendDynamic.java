/*
 * Records a recommendation whose technology, names, parameters and reason all come from the
 * caller. Every technology is recorded except the VC code, which is skipped when its source server
 * already hosts an instance of the VM technology.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class RecommendDynamic extends RecommendAbstract {

  private int m_reason;

  public RecommendDynamic(int reason, DbInstance sourceInstance, TechnologyCode technology, String serverName, String instanceName, Parameters additionalParameters)
      throws PssInternalException {
    // Stored before the check, so getReasonResource returns the caller's reason even when no data
    // is recorded.
    m_reason = reason;

    if (!isRequired(technology, additionalParameters)) {
      return;
    }

    setRecommendData(sourceInstance, technology, serverName, instanceName, additionalParameters);
  }

  private boolean isRequired(TechnologyCode technology, Parameters additionalParameters) throws PssInternalException {
    if (!technology.equals(RegisteredProductInsight.TECHNOLOGY_VC)) {
      return true;
    }

    // Only for the VC technology must additionalParameters carry source-server-id.
    int sourceServerId = additionalParameters.getParameterValueAsInteger("source-server-id", true);
    DbServer sourceServer = DbServer.loadById(sourceServerId, true);
    // A source server that cannot be loaded keeps the recommendation.
    if (sourceServer == null) {
      return true;
    }

    // One or more VM instances already on the server make the VC recommendation unnecessary.
    if (sourceServer.getInstances(true).filterByTechnology(RegisteredProductInsight.TECHNOLOGY_VM).size() > 0) {
      return false;
    }

    return true;
  }

  protected int getReasonResource() throws PssInternalException {
    return m_reason;
  }
}
