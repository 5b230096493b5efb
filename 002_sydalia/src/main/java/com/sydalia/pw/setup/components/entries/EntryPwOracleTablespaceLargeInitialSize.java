/*
 * Ties the "dbms-tablespace-large-initial-size" field to a fixed default. Only the field key and
 * default differ from its sibling Oracle entries; the rest comes from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Large tablespace initial size</BR>
 * 
 */
public class EntryPwOracleTablespaceLargeInitialSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceLargeInitialSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "64" as a String. The value is a literal here rather than a shared constant, so
		// changing it means editing this line alone.
		return "64";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-large-initial-size";
	}
}
