/*
 * Prepares an OS-instance recommendation for the server of an instance that was just installed.
 * The constructor stops early when the setup is not a plain install, when the instance is itself
 * an OS, VC or VM instance, or when the server already has an OS instance. Otherwise it fills the
 * parameters and hands them to setRecommendData, and a later add() stores them.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Recommends an OS instance for the server of an installed instance when that server has none. An
 * OS instance is named after its server.
 */
public class RecommendOs extends RecommendAbstract {

  public RecommendOs(SetupProcess process) throws PssInternalException {
    // Returning here leaves the technology unset, so add() stores nothing.
    if (!isRecommendStartAllowed(process)) {
      return;
    }

    DbInstance instance = ((SetupProcessTier) process).getDbInstance();
    // OS and virtualization instances describe the server itself.
    if (instance.getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_OS) || instance.getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VC)
        || instance.getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VM)) {
      return;
    }

    DbServer server = instance.getServer();
    // If any OS instance already exists on the server, the server is covered and nothing is
    // recommended.
    if (server.getInstances(true).filterByTechnology(RegisteredProductInsight.TECHNOLOGY_OS).size() > 0) {
      return;
    }

    Parameters parameters = new Parameters();
    parameters.setParameter("collector-server-machine-name", server.getName());
    parameters.setParameter("detected-proxy-id", server.getProxy().getId());
    parameters.setParameter("instance-name", server.getName());

    // The server's name is both the host and the instance name, so server "db01" gets an OS
    // instance called "db01".
    setRecommendData(instance, RegisteredProductInsight.TECHNOLOGY_OS, server.getName(), server.getName(), parameters);
  }

  protected int getReasonResource() throws PssInternalException {
    return 11244;
  }
}
