/*
 * Detects one field, sybase-port, through the inherited one-field detector. Returning true from
 * isAllowEditChange lets the user change the detected port.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySybaseServerPort extends CollectionEntryDetectOneField {

   public EntrySybaseServerPort(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected String getRequiredField() throws PssInternalException {
      return "sybase-port";
   }

   @Override
   protected boolean isAllowEditChange() throws PssInternalException {
      return true;
   }
}
