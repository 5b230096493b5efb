/*
 * Ties the "dbms-tablespace-large-uniform-size" field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Large tablespace uniform size</BR>
 * 
 */
public class EntryPwOracleTablespaceLargeUniformSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceLargeUniformSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "2048", the largest uniform-size default among these entries. Small, infra and
		// index-small use "80", medium uses "512", and STS uses "256".
		return "2048";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-large-uniform-size";
	}
}
