/*
 * Drives install, edit and uninstall of the Sybase replication server collector on its server.
 * Install runs one install script and then handles OS authentication. Uninstall handles
 * authentication first and then runs the uninstall script, and edit only handles authentication,
 * with true as the last argument each time. Script input comes from a SetupProcessTierReplication:
 * the replication server instance name parameter and the instance server name, both uppercased.
 */
package com.sydalia.sybase.setup.components.installers;

import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierReplication;

public class InstallerSybaseReplicationServerCollector extends InstallerComponent
{
  public InstallerSybaseReplicationServerCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    super(setupProcess, componentInstallation);
  }

  @Override
  protected void doEdit() throws PssInternalException
  {
    SetupProcessWithOsAuthetication setupWithOsAuth = new SetupProcessWithOsAuthetication(getSetupProcess());
    setupWithOsAuth.handleOsAuthentication(getComponentInstallation(), null, true);
  }

  @Override
  protected void doInstall() throws PssInternalException
  {
    ScriptInput scriptInput = getInput();
    
    // Unlike the plain Sybase collector, no action-items script follows. The first boolean is
    // false here but true for the uninstall script.
    runScriptOnComponentServer("rs-install-collector", scriptInput, false, false);
    
    SetupProcessWithOsAuthetication setupWithOsAuth = new SetupProcessWithOsAuthetication(getSetupProcess());
    setupWithOsAuth.handleOsAuthentication(getComponentInstallation(), null, true);
  }

  @Override
  protected void doUninstall() throws PssInternalException
  {
    // Authentication is handled before the uninstall script, the reverse of the install order.
    SetupProcessWithOsAuthetication setupWithOsAuth = new SetupProcessWithOsAuthetication(getSetupProcess());
    setupWithOsAuth.handleOsAuthentication(getComponentInstallation(), null, true);
    
    ScriptInput scriptInput = getInput();    
    runScriptOnComponentServer("rs-uninstall-collector", scriptInput, true, false);
  }
  
  private ScriptInput getInput() throws PssInternalException
  {
    // The cast throws ClassCastException if this installer is given any other kind of setup
    // process.
    SetupProcessTierReplication replicationSetup = (SetupProcessTierReplication)getSetupProcess();
    
    ScriptInput scriptInput = new ScriptInput();
    // With auto input off, the script receives only the two keyed lines added below.
    scriptInput.setAutoInput(false);
    
    String instanceName = replicationSetup.getParameters().getParameterValue("sybase-replication-server-instance-name", true);
    // The name is uppercased before it is added under the rs-instance key, so a parameter value of
    // rs1 reaches the script as RS1.
    instanceName = EnhancedString.upper(instanceName);
    scriptInput.addLine("rs-instance", instanceName);
    
    // The server name is uppercased the same way and passed under the rs-host key.
    scriptInput.addLine("rs-host", EnhancedString.upper(replicationSetup.getInstanceServerName()));
    
    return scriptInput;
  }
  
  @Override
  protected InstallerPriority getPriority() throws PssInternalException
  {
    return InstallerPriority.INSTALL_NORMAL;
  }

  /**
   * Install and uninstall are each estimated at 5, while edit, which runs no script, is estimated
   * at 0.
   */
  @Override
  protected int getTimeEstimationInstall() throws PssInternalException
  {
    return 5;
  }
  
  @Override
  protected int getTimeEstimationUninstall() throws PssInternalException
  {
    return 5;
  }

  @Override
  protected int getTimeEstimationEdit() throws PssInternalException
  {
    return 0;
  }
}
