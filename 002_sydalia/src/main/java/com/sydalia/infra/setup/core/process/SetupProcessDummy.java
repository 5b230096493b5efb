package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * This is a dummy process for internal stuff that doesn't need the full blown setup processing
 *
 */
public class SetupProcessDummy extends SetupProcess {
  public SetupProcessDummy(GuiApi guiApi) throws PssInternalException {
    Parameters parameters = new Parameters(); 
    // The mode is set as a parameter so getMode() is not null, even though loadParameters() never
    // runs for this process.
    parameters.setParameter(SetupProcess.PARAMETER_SETUP_MODE, FactorySetupMode.INSTALL); // so getMode() is not null
    init(parameters, guiApi);
  }

  protected SetupProcessPriority getPriority() {
    // Sorts after all other processes when ordered by priority.
    return SetupProcessPriority.LAST; // low priority
  }
  
  public String getName() {
    return "dummy";
  }
  
  public String getNiceName() {
    return "internal";
  }

  protected SetupProcesses getRequiredProcesses() throws PssInternalException {
    return null;
  }

  /**
   * Returning null means no components specific to this process; prepareComponents() passes it on
   * to addComponentsInstallations().
   */
  protected ComponentsInstallations getComponents() throws PssInternalException {
    return null;
  }
}
