/*
 * Collects oracle-home as a one-field entry with no scopes and no default of its own. It returns
 * true from isAllowEditChange, which its base class consults.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleHome extends CollectionEntryDetectOneField
{
	public EntryOracleHome(SetupProcess setupProcess) throws PssInternalException
	{
        super(setupProcess);
	}
	
	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-home";
	}
	
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
}
