/*
 * Base for the SQL Server entries in this package. It marks a subclass's parameter relevant only
 * by a database-type test and leaves the field key and default to subclasses such as
 * EntryPwSqlServerDataSize.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class EntryPwSqlServerDefault extends EntryPwDefault {
	public EntryPwSqlServerDefault(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#isPwParameterRelevant(com.sydalia.pw.setup.components.types.dbtype.DbType)
	 */
	protected boolean isPwParameterRelevant(DbType dbType) throws PssInternalException {
		// instanceof also accepts subclasses of DbTypeSqlServer and returns false for a null
		// dbType, so no separate null check is needed.
		return (dbType instanceof DbTypeSqlServer);
	}
}
