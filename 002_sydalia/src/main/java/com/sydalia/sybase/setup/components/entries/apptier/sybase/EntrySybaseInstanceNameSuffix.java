/*
 * Detects one field, sybase-instance-name, through the inherited one-field detector. Returning
 * false from isAllowEditChange keeps the user from changing the detected value.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySybaseInstanceNameSuffix extends CollectionEntryDetectOneField {

   public EntrySybaseInstanceNameSuffix(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected String getRequiredField() throws PssInternalException {
      return "sybase-instance-name";
   }

   @Override
   protected boolean isAllowEditChange() throws PssInternalException {
      return false;
   }
}
