/*
 * Recommends a web-type .NET instance when an IIS web tier is set up. The constructor runs its
 * checks in order: recommend start allowed, no more than one .NET tier in the environment, IIS web
 * type, no web-type .NET instance already on the same server, and a non-Siebel application; any
 * failed check returns without data. Existing .NET instances are classified by reading their type
 * from the registry through each instance's proxy. The recommended instance is named after the web
 * instance with a _Net suffix and placed on the same server.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class RecommendIisDotNetByWeb extends RecommendAbstract {

  public RecommendIisDotNetByWeb(SetupProcess process) throws PssInternalException {
    if (!isRecommendStartAllowed(process)) {
      return;
    }

    // The cast requires a tier process; any other SetupProcess throws ClassCastException here.
    SetupProcessTier appTier = (SetupProcessTier) process;
    DbInstance instance = appTier.getDbInstance();
    DbServer server = instance.getServer();

    // Blocks only at two or more .NET tiers; a single existing .NET tier in the environment still
    // allows the recommendation.
    if (hasMoreThanOneDotNetTier(instance)) {
      return;
    }

    if (!isWebIis(process)) {
      return;
    }

    if (containsDotNetIis(server)) {
      return;
    }

    if (isSiebelApplication(instance)) {
      return;
    }

    // For example, a web instance named Shop yields Shop_Net.
    String instanceName = new StringBuffer().append(instance.getName()).append("_Net").toString();

    Parameters parameters = new Parameters();
    parameters.setParameter("collector-server-machine-name", server.getName());
    parameters.setParameter("type", DotNetInstanceType.WEB.toString());
    // The proxy id comes from the web instance's server, so the recommended instance is tied to
    // that same proxy.
    parameters.setParameter("detected-proxy-id", server.getProxy().getId());
    parameters.setParameter("instance-name", instanceName);

    setRecommendData(instance, RegisteredProductDotNet.TECHNOLOGY_DOTNET, server.getName(), instanceName, parameters);
  }

  private boolean isSiebelApplication(DbInstance instance) throws PssInternalException {
    // Uses the first app tier of the instance; the application type must equal Siebel exactly,
    // with matching case.
    DbEnvironment dbEnvironment = instance.getAppTiers().getFirst().getAppTier().getEnvironment();
    DbApplicationType dbApplicationType = dbEnvironment.getApplicationType();
    if (dbApplicationType.getType().equals("Siebel")) {
      return true;
    }
    return false;
  }

  private boolean hasMoreThanOneDotNetTier(DbInstance instance) throws PssInternalException {

    DbEnvironment dbEnvironment = instance.getAppTiers().getApptiers().getFirst().getEnvironment();

    // Counts the .NET tiers of the environment of the instance's first app tier.
    DbAppTiers tiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, RegisteredProductDotNet.TECHNOLOGY_DOTNET);

    if (tiers.size() > 1) {
      return true;
    }
    return false;
  }

  private boolean isWebIis(SetupProcess process) throws PssInternalException {
    String type = process.getParameters().getParameterValue("web-type", true);
    if (WebServerTypeCode.IIS.equals(type)) {
      return true;
    }

    return false;
  }

  private boolean containsDotNetIis(DbServer dbServer) throws PssInternalException {
    // Only .NET-technology instances on the server are inspected, and the first one of web type
    // ends the search.
    DbInstances instances = dbServer.getInstances(true).filterByTechnology(RegisteredProductDotNet.TECHNOLOGY_DOTNET);

    for (DbInstance instance : instances) {
      if (isDotNetIisInstance(instance)) {
        return true;
      }
    }

    return false;
  }

  private boolean isDotNetIisInstance(DbInstance instance) throws PssInternalException {
    String prefix = SetupProcessTierDotNet.getInstanceRegistryPath(instance);
    // The registry key is the instance's registry path followed by /type.
    String path = new StringBuffer().append(prefix).append("/").append("type").toString();

    DbProxy dbProxy = instance.getProxy();
    String type = QuickRegistry.getValue(path, dbProxy);

    // Only the web type blocks; .NET instances of other types on the server do not.
    if (DotNetInstanceType.WEB.equals(type)) {
      return true;
    }

    return false;
  }

  /**
   * Fixed reason resource number for this recommendation type.
   */
  protected int getReasonResource() throws PssInternalException {
    return 11283;
  }
}
