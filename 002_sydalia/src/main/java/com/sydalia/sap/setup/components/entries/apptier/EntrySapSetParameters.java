/*
 * Copies the entered SAP connection values into the detected-* parameters and derives
 * instance-server-machine-name, each through setParameterAndForceDefaults. The host is read from
 * whichever parameter SetupProcessTierSap names for this process. The passthru values are read
 * back from detected parameters set just before them, so the steps must run in this order.
 * setInstanceMachineName then picks the application server host, the SAP focal server or, failing
 * both, the PW focal server, and stores it in lower case.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.processes.SetupProcessTierSap;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntrySapSetParameters extends CollectionEntryNoResponse
{
  public EntrySapSetParameters(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    addScope("default-app-server");
    addScope("app-rout-string");
    addScope("db-system-number");
    addScope("sap-system");
    
    addScope("detected-proxy-id");
  }

  @Override
  protected void execute() throws PssInternalException
  {
    Parameters params = getParameters();
    
    // Name of the parameter to read the host from, as chosen by SetupProcessTierSap for this
    // process.
    String parameterName = SetupProcessTierSap.getRoutingParameterName(getSetupProcess());
    
    // copy the given values into the detected-* parameters
    setParameterAndForceDefaults(new Parameter("detected-application-server-host-name", params.getParameterValue(parameterName, true)));
    setParameterAndForceDefaults(new Parameter("detected-system-number", params.getParameterValue("db-system-number", true)));
    // Reads back detected-system-number as set on the previous line, and the next line reads the
    // host set two lines above, so these lines must keep their order.
    setParameterAndForceDefaults(new Parameter("detected-passthru-sysno", params.getParameterValue("detected-system-number", true)));
    setParameterAndForceDefaults(new Parameter("detected-passthru-host", params.getParameterValue("detected-application-server-host-name", true)));
    setParameterAndForceDefaults(new Parameter("detected-sid", params.getParameterValue("sap-system", true)));
    // Stores whether the process uses a routing string, as reported by SetupProcessTierSap.
    setParameterAndForceDefaults(new Parameter("detected-use-saprouter", SetupProcessTierSap.isRoutingString(getSetupProcess())));
    
    setInstanceMachineName();
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.VALUES_BYPASS;
  }
  
  private void setInstanceMachineName() throws PssInternalException
  {
    Parameters parameters = getParameters();
    
    // Starts from the configured machine name, which survives only when routing is not to an
    // application server and no SAP focal component is installed.
    String instanceMachineName = parameters.getParameterValue("focal-server-machine-name", false);
    DbProxy proxy = getSetupProcess().getProxy();
    
    // Routing to an application server uses that detected host; otherwise an installed SAP focal
    // component's server replaces the configured name.
    if (SetupProcessTierSap.isRoutingApplicationServer(getSetupProcess()))
    {
      instanceMachineName = parameters.getParameterValue("detected-application-server-host-name", true);
    }
    else
    {
      if (RegisteredProductSap.TYPE_FOCAL.isInstalled(proxy))
        instanceMachineName = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(proxy).getName();
    }

    // fall back to the server of the installed PW focal component
    if (new EnhancedString(instanceMachineName).isEmptyOrNull())
      instanceMachineName = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(proxy).getName();

    // Stored in lower case, e.g. HOST01 becomes host01.
    setParameterAndForceDefaults(new Parameter("instance-server-machine-name", EnhancedString.lower(instanceMachineName)));
  }
}
