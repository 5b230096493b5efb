/*
 * Detects one field, sybase-i3-user, through the inherited one-field detector. Returning true from
 * isAllowEditChange lets the user change the detected value.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySybaseUser extends CollectionEntryDetectOneField {

   public EntrySybaseUser(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected String getRequiredField() throws PssInternalException {
      return "sybase-i3-user";
   }

   @Override
   protected boolean isAllowEditChange() throws PssInternalException {
      return true;
   }
}
