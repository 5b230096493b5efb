/*
 * Ties the "dbms-tablespace-medium-uniform-size" field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Medium tablespace uniform size</BR>
 * 
 */
public class EntryPwOracleTablespaceMediumUniformSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceMediumUniformSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "512". For the medium class this uniform-size default equals its extent-size
		// default, whereas small and large use different values for the two.
		return "512";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-medium-uniform-size";
	}
}
