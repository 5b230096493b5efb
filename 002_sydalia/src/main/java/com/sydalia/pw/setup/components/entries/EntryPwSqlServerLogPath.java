/*
 * Setup entry for the SQL Server log path setting, which binds parameter "dbms-log-path" through
 * the inherited default-entry handling and has an empty string as its default.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwSqlServerLogPath extends EntryPwSqlServerDefault
{
	public EntryPwSqlServerLogPath(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getPwParameterDefaultValue() throws PssInternalException
	{
		// No preset path is given, so the default is an empty string.
		return "";
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "dbms-log-path";
	}
}
