/*
 * Brings sap-system to upper case at VALUES_BYPASS priority and writes it back only when the value
 * actually changes; isMandatory always returns false.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntrySapSystemFix extends CollectionEntryNoResponse
{
  public EntrySapSystemFix(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    addScope("sap-system");
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.VALUES_BYPASS;
  }

  @Override
  protected void execute() throws PssInternalException
  {
    // make sure the system name is upper case
    String systemName = getParameters().getParameterValue("sap-system", true);
    String upperCaseSysName = EnhancedString.upper(systemName);
    // A name that is already upper case, e.g. PRD, leaves the parameter untouched; prd would be
    // rewritten as PRD.
    if (systemName.equals(upperCaseSysName))
      return;

    setParameterAndForceDefaults("sap-system", upperCaseSysName);
  }
  
  @Override
  protected boolean isMandatory() throws PssInternalException
  {
    return false;
  }
}
