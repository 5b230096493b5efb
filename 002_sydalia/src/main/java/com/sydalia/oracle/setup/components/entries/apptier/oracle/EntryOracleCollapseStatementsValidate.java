/*
 * Checks that oracle-collapse-statements holds a boolean. The check is scoped to that single
 * parameter and runs at SYNTAX priority.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleCollapseStatementsValidate extends CollectionEntryNoResponse
{
	public EntryOracleCollapseStatementsValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("oracle-collapse-statements");
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		// SYNTAX sets where this entry falls in the base class's ordering of entries.
		return CollectionEntryPriority.SYNTAX;
	}
	
	protected void execute() throws PssInternalException 
	{
        this.getParameters().validateBoolean("oracle-collapse-statements",true);
	}
}
