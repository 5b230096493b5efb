/*
 * Collects oracle-dba-encrypted-password as a one-field entry. It is enabled only when
 * OracleDbaUser.isEnabled holds, the same condition that also gates the DBA user and connect-as
 * entries.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleDbaPassword  extends CollectionEntryDetectOneField
{
	public EntryOracleDbaPassword(SetupProcess setupProcess) throws PssInternalException
	{
        super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-dba-encrypted-password";
	}
	
	protected boolean isEnabled() throws PssInternalException
	{
		// When the DBA user is not enabled, this returns false without asking the base class.
		if(!OracleDbaUser.isEnabled(getSetupProcess()))
		{
			return false;
		}
		return super.isEnabled();
	}
}
