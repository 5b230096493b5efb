/*
 * Ties the "dbms-tablespace-small-initial-size" field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Small tablespace initial size</BR>
 * 
 */
public class EntryPwOracleTablespaceSmallInitialSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceSmallInitialSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "64" as a String literal. It matches the medium and large initial-size defaults,
		// so changing one class does not change the others.
		return "64";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-small-initial-size";
	}
}
