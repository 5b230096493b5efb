/*
 * Ties the "dbms-use-bigfile-for-tablespaces" field to a true default and also publishes that
 * default as a public constant.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Use Bigfile For Tablespaces</BR>
 * 
 */
public class EntryPwOracleUseBigfileForTablespaces extends EntryPwOracleDefault {
	/**
	 * String.valueOf(true) yields "true". The boolean is stored as text so it fits the
	 * String-returning default hook used by every entry here.
	 */
	public static final String DEFAULT_VALUE = String.valueOf(true);

	public EntryPwOracleUseBigfileForTablespaces(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns the shared constant, so the reported default and DEFAULT_VALUE are always the
		// same string.
		return DEFAULT_VALUE;
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-use-bigfile-for-tablespaces";
	}
}
