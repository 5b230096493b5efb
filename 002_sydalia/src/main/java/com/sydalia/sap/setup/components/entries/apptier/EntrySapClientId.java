/*
 * Declares a setup entry that collects the single "client-id" field through the one-field detector
 * base class. It answers true when the base class asks whether an edit may change the value.
 * EntrySapDetectSystem later reads this parameter as script input.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapClientId extends CollectionEntryDetectOneField
{

    public EntrySapClientId(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "client-id";
    }
    
    @Override
    protected boolean isAllowEditChange() throws PssInternalException 
    {
      return true;
    }

}
