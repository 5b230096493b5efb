/*
 * Validates a Sybase instance name. The inherited checks run first. The value of the instance-name
 * parameter is then rejected with an InfraException carrying UI message 17669 if it contains any
 * character from a fixed disallowed set.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntrySybaseInstanceNameValidate extends EntryInstanceNameValidate {

   public EntrySybaseInstanceNameValidate(SetupProcess process) throws PssInternalException {
      super(process);
   }

   @Override
   protected void execute() throws PssInternalException {
      // Base validation runs before the character check, so a failure there is raised first and
      // the character scan is skipped.
      super.execute();
      String instanceName = getParameters().getParameterValue("instance-name", true);
      // Reject instance names containing characters that are not allowed
      if (instanceName.indexOf("/") != -1 || instanceName.indexOf(":") != -1 || instanceName.indexOf("?") != -1 || instanceName.indexOf("\u00ef\u00bf\u00bd") != -1 || instanceName.indexOf("<") != -1 || instanceName.indexOf(">") != -1 || instanceName.indexOf("|") != -1) {
         // One disallowed character anywhere in the name is enough to fail; the exception's
         // message comes from getUiValidationErrorMessage below.
         throw new InfraException(getUiValidationErrorMessage());
      }
   }

   @Override
   protected UiMessage getUiValidationErrorMessage() {
      return new UiMessage(17669);
   }
}
