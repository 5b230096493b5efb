/*
 * Binds the "dbms-collation" field to a fixed default. Through EntryPwSqlServerDefault it counts
 * only when the database type is SQL Server.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Sql Server database collation</BR>
 * 
 */
public class EntryPwSqlServerCollation extends EntryPwSqlServerDefault {

	public EntryPwSqlServerCollation(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// The collation name is returned verbatim as the default string, so any change must be a
		// collation name the server accepts.
		return "SQL_Latin1_General_CP1_CS_AS";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-collation";
	}		
}
