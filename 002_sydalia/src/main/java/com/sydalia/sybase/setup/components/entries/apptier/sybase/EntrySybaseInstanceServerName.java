/*
 * Detects one field, instance-server-machine-name, through the inherited one-field detector.
 * Returning false from isAllowEditChange keeps the user from changing the detected value.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySybaseInstanceServerName extends CollectionEntryDetectOneField {

   public EntrySybaseInstanceServerName(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected String getRequiredField() throws PssInternalException {
      return "instance-server-machine-name";
   }

   @Override
   protected boolean isAllowEditChange() throws PssInternalException {
      return false;
   }
}
