/*
 * Checks at SYNTAX priority that "j2ee-weblogic-started-by-node-manager" holds a valid boolean,
 * asking the user nothing, and leaves the check itself to the parameters' validateBoolean.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * entry ensuring user use correct boolean syntax to enter the started-by-node-manager value
 */
public class EntryJ2eeWeblogicStartedByNodeManagerValidate
      extends CollectionEntryNoResponse
{
  public EntryJ2eeWeblogicStartedByNodeManagerValidate(SetupProcess a_SetupProcess)
        throws PssInternalException
  {
    super(a_SetupProcess);
    // Scoped to the single field it validates.
    addScope("j2ee-weblogic-started-by-node-manager");
  }

  @Override
  protected CollectionEntryPriority getPriority() throws PssInternalException
  {
    // Returning SYNTAX replaces the parent's priority for this check.
    return CollectionEntryPriority.SYNTAX;
  }

  @Override
  protected void execute() throws PssInternalException
  {
    getParameters().validateBoolean("j2ee-weblogic-started-by-node-manager", true);
  }
}
