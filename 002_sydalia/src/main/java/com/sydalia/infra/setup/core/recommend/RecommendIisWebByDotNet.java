/*
 * Mirrors RecommendIisDotNetByWeb: when a web-type .NET tier is set up, recommends an IIS web
 * instance on the same server unless the server already has one. Existing web instances are
 * classified by reading general/web-server-type from the registry through each instance's proxy.
 * The new instance is named after the .NET instance with a _Web suffix.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.WebRegistry;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class RecommendIisWebByDotNet extends RecommendAbstract {

  public RecommendIisWebByDotNet(SetupProcess process) throws PssInternalException {
    if (!isRecommendStartAllowed(process)) {
      return;
    }

    // Checked before the cast, so a .NET process of any non-web type returns without touching the
    // tier.
    if (!isDotNetIis(process)) {
      return;
    }

    SetupProcessTier appTier = (SetupProcessTier) process;
    DbInstance instance = appTier.getDbInstance();
    DbServer server = instance.getServer();
    if (containsWebIis(server)) {
      return;
    }

    // For example, a .NET instance named Portal yields Portal_Web.
    String instanceName = new StringBuffer().append(instance.getName()).append("_Web").toString();

    Parameters parameters = new Parameters();
    parameters.setParameter("collector-server-machine-name", server.getName());
    parameters.setParameter("web-type", WebServerTypeCode.IIS);
    parameters.setParameter("detected-proxy-id", server.getProxy().getId());
    parameters.setParameter("instance-name", instanceName);

    // appTier.getDbInstance() is the same source instance fetched above.
    setRecommendData(appTier.getDbInstance(), RegisteredProductWeb.TECHNOLOGY_WEB, server.getName(), instanceName, parameters);
  }

  private boolean isDotNetIis(SetupProcess process) throws PssInternalException {
    String type = process.getParameters().getParameterValue("type", true);
    if (DotNetInstanceType.WEB.equals(type)) {
      return true;
    }

    return false;
  }

  private boolean containsWebIis(DbServer dbServer) throws PssInternalException {
    // Only web-technology instances on the server are inspected; the first IIS one ends the
    // search.
    DbInstances instances = dbServer.getInstances(true).filterByTechnology(RegisteredProductWeb.TECHNOLOGY_WEB);

    for (DbInstance instance : instances) {
      if (isWebIisInstance(instance)) {
        return true;
      }
    }

    return false;
  }

  private boolean isWebIisInstance(DbInstance instance) throws PssInternalException {
    WebRegistry registry = new WebRegistry(instance);

    // The key is the general path from the instance's WebRegistry followed by
    // general/web-server-type.
    String webTypePath = new StringBuffer().append(registry.getPathGeneral(true)).append("general/web-server-type").toString();

    DbProxy dbProxy = instance.getProxy();
    String type = QuickRegistry.getValue(webTypePath, dbProxy);

    if (WebServerTypeCode.IIS.equals(type)) {
      return true;
    }

    return false;
  }

  /**
   * Fixed reason resource number for this recommendation type.
   */
  protected int getReasonResource() throws PssInternalException {
    return 11282;
  }
}
