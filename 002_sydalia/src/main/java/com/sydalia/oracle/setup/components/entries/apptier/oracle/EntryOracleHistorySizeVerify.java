/*
 * Checks that oracle-history-size names a known history size by looking it up through
 * FactoryOracleHistorySize.getByName.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.historysize.FactoryOracleHistorySize;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleHistorySizeVerify extends CollectionEntryNoResponse
{
	public EntryOracleHistorySizeVerify(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("oracle-history-size");
	}

	protected void execute() throws PssInternalException
	{
		FactoryOracleHistorySize factory = new FactoryOracleHistorySize();
		// The result is discarded. Any failure must come from the lookup itself, because nothing
		// else is checked.
		factory.getByName(this.getParameters().getParameterValue("oracle-history-size",true));
	}
}
