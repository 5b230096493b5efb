/*
 * Ties the "dbms-tablespace-sts-initial-size" field to a fixed default, inheriting all other entry
 * behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle STS tablespace initial size</BR>
 * 
 */
public class EntryPwOracleTablespaceStsInitialSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceStsInitialSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "32", half the "64" that the other initial-size entries use as their default.
		return "32";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-sts-initial-size";
	}
}
