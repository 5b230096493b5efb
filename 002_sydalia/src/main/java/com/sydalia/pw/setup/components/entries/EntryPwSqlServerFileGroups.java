/*
 * Setup entry for the SQL Server file groups setting, which binds parameter "dbms-file-groups"
 * through the inherited default-entry handling and offers "PRIMARY" as its default value.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwSqlServerFileGroups extends EntryPwSqlServerDefault
{
	public EntryPwSqlServerFileGroups(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "dbms-file-groups";
	}

	@Override
	protected String getPwParameterDefaultValue() throws PssInternalException
	{
		// The default applies when the parameter is not supplied.
		return "PRIMARY";
	}
}
