/*
 * Recommends a J2EE instance when a non-cluster web tier is set up and its web server type maps to
 * a J2EE vendor type. The constructor derives that type, then scans the server's J2EE instances,
 * reading each one's app_server_vendor registry value through its proxy, and returns if any
 * already has the same type. Otherwise it records an instance named after the web instance with a
 * _J2EE suffix.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class RecommendJ2eeByWeb extends RecommendAbstract {

  public RecommendJ2eeByWeb(SetupProcess process) throws PssInternalException {
    if (!isRecommendStartAllowed(process)) {
      return;
    }

    // We skip the recommend for web farm
    if (process.getParameters().getParameterValueAsBoolean("is-cluster", true)) {
      return;
    }

    // Web types with no J2EE counterpart give null, and the recommendation is skipped.
    String type = getJ2eeTypeByWebType(process);
    if (type == null) {
      return;
    }

    SetupProcessTier appTier = (SetupProcessTier) process;
    DbInstance instance = appTier.getDbInstance();
    DbServer server = instance.getServer();

    if (containsJ2eeType(type, server)) {
      return;
    }

    // For example, a web instance named Front yields Front_J2EE.
    String instanceName = new StringBuffer().append(instance.getName()).append("_J2EE").toString();

    Parameters parameters = new Parameters();
    parameters.setParameter("collector-server-machine-name", server.getName());
    parameters.setParameter("j2ee-type", type);
    parameters.setParameter("detected-proxy-id", server.getProxy().getId());
    // The recommended instance is always non-cluster, in line with the web-farm check above.
    parameters.setParameter("is-cluster", false);
    // The name goes under instance-identifier here, not instance-name as in the IIS
    // recommendations.
    parameters.setParameter("instance-identifier", instanceName);

    setRecommendData(appTier.getDbInstance(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, server.getName(), instanceName, parameters);
  }

  private boolean containsJ2eeType(String type, DbServer server) throws PssInternalException {
    DbInstances instances = server.getInstances(true).filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
    // The J2EE list is narrowed further by RegisteredProductJ2ee.filterInstances with false before
    // the types are compared.
    instances = RegisteredProductJ2ee.filterInstances(instances, false);

    for (DbInstance instance : instances) {
      if (isJ2eeInstanceOfType(instance, type)) {
        return true;
      }
    }

    return false;
  }

  private boolean isJ2eeInstanceOfType(DbInstance instance, String type) throws PssInternalException {
    String path = new StringBuffer().append(SetupProcessTierJ2ee.getInstanceRegistryPath(instance)).append("app_server_vendor").toString();
    DbProxy dbProxy = instance.getProxy();

    String currentType;
    // A failed registry read is traced and counts as no match, so one unreadable instance neither
    // stops the scan nor blocks the recommendation.
    try {
      currentType = QuickRegistry.getValue(path, dbProxy);
    } catch (Exception e) {
      SetupLogger.trace(e, new StringBuffer().append("unable to get details of instance ").append(instance.getNiceDescription()).append(", ignoring").toString());
      return false;
    }
    // Exact comparison with the type derived from the web server.
    if (currentType.equals(type)) {
      return true;
    }

    return false;
  }

  private String getJ2eeTypeByWebType(SetupProcess process) throws PssInternalException {
    // The code is built from the whole parameter set of the process, not from a single named
    // value.
    WebServerTypeCode webType = WebServerTypeCode.produce(process.getParameters());
    return webType.getJ2eeType();
  }

  /**
   * Fixed reason resource number for this recommendation type.
   */
  protected int getReasonResource() throws PssInternalException {
    return 11284;
  }
}
