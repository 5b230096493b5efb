/*
 * Binds the "dbms-data-size" field to a fixed default. Through EntryPwSqlServerDefault it counts
 * only when the database type is SQL Server.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Sql Server data device size</BR>
 * 
 */
public class EntryPwSqlServerDataSize extends EntryPwSqlServerDefault {

	public EntryPwSqlServerDataSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "1024" as text, twice the "512" growth default in EntryPwSqlServerDataGrowth.
		return "1024";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-data-size";
	}		
}
