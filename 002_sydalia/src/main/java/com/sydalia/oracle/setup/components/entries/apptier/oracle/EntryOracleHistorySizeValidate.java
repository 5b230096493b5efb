/*
 * Checks at SYNTAX priority that oracle-history-size is an integer. Whether it names a known type
 * is checked separately in EntryOracleHistorySizeVerify.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleHistorySizeValidate extends CollectionEntryNoResponse
{
	public EntryOracleHistorySizeValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("oracle-history-size");
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
	
	protected void execute() throws PssInternalException 
	{
        this.getParameters().validateInteger("oracle-history-size");
	}
}
