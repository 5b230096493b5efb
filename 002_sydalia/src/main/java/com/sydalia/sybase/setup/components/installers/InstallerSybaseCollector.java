/*
 * Drives install, edit and uninstall of the Sybase collector component on its server through named
 * scripts and OS authentication handling. Install runs the collector install script, then the
 * action-items script, then handles OS authentication. Uninstall handles authentication first and
 * then runs the uninstall script; edit only handles authentication. Every script gets the same
 * input, built from the instance name of the setup process, which must be a
 * SetupProcessTierSybase.
 */
package com.sydalia.sybase.setup.components.installers;

import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierSybase;

public class InstallerSybaseCollector extends InstallerComponent
{
  public InstallerSybaseCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    super(setupProcess, componentInstallation);
  }

  @Override
  protected void doEdit() throws PssInternalException
  {
    SetupProcessWithOsAuthetication setupWithOsAuth = new SetupProcessWithOsAuthetication(getSetupProcess());
    // The last argument is false for every call in this class, whereas
    // InstallerSybaseReplicationServerCollector passes true.
    setupWithOsAuth.handleOsAuthentication(getComponentInstallation(), null, false);
  }

  @Override
  protected void doInstall() throws PssInternalException
  {
    ScriptInput scriptInput = getInput();
    
    // The first boolean is true here but false for the action-items script below; both scripts get
    // the same input object.
    runScriptOnComponentServer("sy-install-collector", scriptInput, true, false);
    
    runScriptOnComponentServer("sy-col-install-action-items", scriptInput, false, false);
    
    // Authentication is handled only after both scripts have run.
    SetupProcessWithOsAuthetication setupWithOsAuth = new SetupProcessWithOsAuthetication(getSetupProcess());
    setupWithOsAuth.handleOsAuthentication(getComponentInstallation(), null, false);
  }

  @Override
  protected void doUninstall() throws PssInternalException
  {
    // In uninstall the order is reversed: authentication is handled before the uninstall script
    // runs.
    SetupProcessWithOsAuthetication setupWithOsAuth = new SetupProcessWithOsAuthetication(getSetupProcess());
    setupWithOsAuth.handleOsAuthentication(getComponentInstallation(), null, false);
    
    ScriptInput scriptInput = getInput();    
    runScriptOnComponentServer("sy-sycol-uninstall", scriptInput, true, false);
  }
  
  /**
   * Builds a new input on each call, so install and uninstall never share state through it.
   */
  private ScriptInput getInput() throws PssInternalException
  {
    // The cast throws ClassCastException if this installer is given any other kind of setup
    // process.
    SetupProcessTierSybase sybaseSetup = (SetupProcessTierSybase)getSetupProcess();
    
    ScriptInput scriptInput = new ScriptInput();
    // With auto input off, the script receives just the lines added here: one bare line holding
    // the instance name, with no key.
    scriptInput.setAutoInput(false);
    scriptInput.addLineWithoutValue(sybaseSetup.getInstanceName());
    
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
