/*
 * Ties the "dbms-tablespace-sts-extent-size" field to a fixed default, inheriting all other entry
 * behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle STS tablespace extents size</BR>
 * 
 */
public class EntryPwOracleTablespaceStsExtentSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceStsExtentSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "1024", the only extent-size default in these entries that differs from "512".
		return "1024";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-sts-extent-size";
	}
}
