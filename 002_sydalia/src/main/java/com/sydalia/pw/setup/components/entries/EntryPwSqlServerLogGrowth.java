/*
 * Setup entry for the SQL Server log growth setting, which binds parameter "dbms-log-growth"
 * through the inherited default-entry handling and offers "10" as its default value.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwSqlServerLogGrowth extends EntryPwSqlServerDefault
{
	public EntryPwSqlServerLogGrowth(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getPwParameterDefaultValue() throws PssInternalException
	{
		// The default is kept as a string, as the inherited contract requires.
		return "10";
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "dbms-log-growth";
	}
}
