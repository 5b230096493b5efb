/*
 * Rejects any connect-as value other than NORMAL when EntryOracleConnectAs.isNormalOnly holds.
 * Otherwise any value that OracleConnectAs.getByName resolves is accepted.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.OracleConnectAs;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleConnectAsVerify extends CollectionEntryNoResponse
{
	public EntryOracleConnectAsVerify(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("oracle-connect-as");
	}

	protected void execute() throws PssInternalException
	{
		// The value is resolved before the restriction test, so the lookup runs even when no
		// restriction applies.
		OracleConnectAs connectAs = OracleConnectAs.getByName(this.getParameters().getParameterValue("oracle-connect-as",true));
		if(!EntryOracleConnectAs.isNormalOnly(getSetupProcess()))
		{
			return;
		}
		if(connectAs.equals(OracleConnectAs.NORMAL))
		{
			return;
		}
		// Example: SYSDBA together with a manual schema reaches this throw.
		throw new InfraException(null,"connect as must be specified as Normal");
	}
}
