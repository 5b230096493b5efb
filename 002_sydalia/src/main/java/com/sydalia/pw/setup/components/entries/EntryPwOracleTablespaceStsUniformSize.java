/*
 * Ties the "dbms-tablespace-sts-uniform-size" field to a fixed default, inheriting all other entry
 * behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle STS tablespace uniform size</BR>
 * 
 */
public class EntryPwOracleTablespaceStsUniformSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceStsUniformSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "256", which lies between the medium uniform default of "512" and the small one
		// of "80".
		return "256";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-sts-uniform-size";
	}
}
