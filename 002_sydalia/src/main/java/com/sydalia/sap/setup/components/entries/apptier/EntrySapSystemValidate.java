/*
 * Syntax check that sap-system is exactly three characters, each a letter or digit as judged by
 * EntryInstanceNameValidate. Anything else throws an InfraException carrying error number 17690
 * and the rejected name as system-name.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapSystemValidate extends CollectionEntryNoResponse
{
  public EntrySapSystemValidate(SetupProcess setupProcess) throws PssInternalException
  {
    super(setupProcess);
    addScope("sap-system");
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    return CollectionEntryPriority.SYNTAX;
  }

  @Override
  protected void execute() throws PssInternalException
  {
    String systemName = getParameters().getParameterValue("sap-system", true);
    boolean valid = true;
    // Stops at the first character that is neither a letter nor a digit; an empty name passes the
    // loop but fails the length test below.
    for (int i=0; i<systemName.length(); i++)
    {
      char currentChar = systemName.charAt(i);
      if (!EntryInstanceNameValidate.isLetter(currentChar) && !EntryInstanceNameValidate.isDigit(currentChar))
      {
        valid = false;
        break;
      }
    }
    
    // Both conditions must hold, e.g. a name like PRD1 made only of letters and digits still fails
    // because its length is 4.
    if (valid && systemName.length() == 3)
      return;
    
    InfraException e = new InfraException(null, "invalid system name");
    e.setErrorNumber(17690);
    e.setParameter("system-name", systemName);
    throw e;
  }
}
