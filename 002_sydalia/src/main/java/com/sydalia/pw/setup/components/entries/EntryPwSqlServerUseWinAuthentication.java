/*
 * Setup entry for whether SQL Server uses Windows authentication, which binds parameter
 * "dbms-use-win-authentication" through the inherited default-entry handling with default "false".
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwSqlServerUseWinAuthentication extends EntryPwSqlServerDefault
{
	public EntryPwSqlServerUseWinAuthentication(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getPwParameterDefaultValue() throws PssInternalException
	{
		// The boolean default is given as the text "false", so the inherited entry handles it like
		// every other string default.
		return "false";
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "dbms-use-win-authentication";
	}
}
