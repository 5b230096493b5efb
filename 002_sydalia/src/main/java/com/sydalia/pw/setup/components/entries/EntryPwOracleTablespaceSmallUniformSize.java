/*
 * Ties the "dbms-tablespace-small-uniform-size" field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Small tablespace uniform size</BR>
 * 
 */
public class EntryPwOracleTablespaceSmallUniformSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceSmallUniformSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "80", the smallest uniform-size default here, shared with the infra and
		// index-small entries.
		return "80";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-small-uniform-size";
	}
}
