package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Recommends another Oracle instance of the same cluster, as detected during the install of an
 * Oracle instance: the detected host is a full name, found among the proxy's servers on add().
 */
public class RecommendOracle extends RecommendAbstract {

  public RecommendOracle(SetupProcess process, String serverName, String instanceName) throws PssInternalException {
    // Set before the start check. The server name is the detected host's full name, and add()
    // replaces it with the stored server's name when one is found.
    setLocateServer(true);

    if (!isRecommendStartAllowed(process)) {
      return;
    }

    DbInstance instance = ((SetupProcessTier) process).getDbInstance();

    Parameters parameters = new Parameters();
    parameters.setParameter("detected-proxy-id", instance.getProxy().getId());
    parameters.setParameter("instance-name", instanceName);
    // This parameter keeps the detected full name, while the stored row gets the resolved name.
    parameters.setParameter("collector-server-machine-name", serverName);

    setRecommendData(instance, RegisteredProductOracle.TECHNOLOGY_ORACLE, serverName, instanceName, parameters);
  }

  protected int getReasonResource() throws PssInternalException {
    return 11248;
  }
}
