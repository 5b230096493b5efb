/*
 * Binds the "dbms-data-growth" field to a fixed default. Through EntryPwSqlServerDefault it counts
 * only when the database type is SQL Server.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Sql Server data devices growth</BR>
 * 
 */
public class EntryPwSqlServerDataGrowth extends EntryPwSqlServerDefault {

	public EntryPwSqlServerDataGrowth(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "512" as text, half of the "1024" data-size default in EntryPwSqlServerDataSize.
		return "512";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-data-growth";
	}		
}
