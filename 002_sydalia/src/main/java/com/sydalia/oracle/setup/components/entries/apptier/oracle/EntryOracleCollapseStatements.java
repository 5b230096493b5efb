/*
 * Collects the oracle-collapse-statements setting as a one-field entry with a default of boolean
 * true. It returns true from isAllowEditChange, which its base class consults.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleCollapseStatements extends CollectionEntryDetectOneField
{
	public EntryOracleCollapseStatements(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

    protected String getRequiredField() throws PssInternalException
    {
        return "oracle-collapse-statements";
    }
    
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
    
    protected void handleDefaults() throws PssInternalException
    {
        // EntryOracleCollapseStatementsValidate checks this value with validateBoolean.
        this.getDefaults().setDefaultValue("oracle-collapse-statements",true);
    }
}
