/*
 * Binds the "dbms-data-path" field to a default. Through EntryPwSqlServerDefault it counts only
 * when the database type is SQL Server.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Sql Server data devices path</BR>
 * 
 */
public class EntryPwSqlServerDataPath extends EntryPwSqlServerDefault {

	public EntryPwSqlServerDataPath(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Unlike its sibling SQL Server entries, this default is an empty string rather than a
		// preset value, and it is never null.
		return "";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-data-path";
	}		
}
