/*
 * Setup entry for the SQL Server log size setting, which binds parameter "dbms-log-size" through
 * the inherited default-entry handling and offers "512" as its default value.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwSqlServerLogSize extends EntryPwSqlServerDefault
{
	public EntryPwSqlServerLogSize(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getPwParameterDefaultValue() throws PssInternalException
	{
		// The numeric default is returned as a string, as the inherited contract requires.
		return "512";
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "dbms-log-size";
	}
}
