/*
 * Ties the "dbms-tablespace-medium-extent-size" field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Medium tablespace extents size</BR>
 * 
 */
public class EntryPwOracleTablespaceMediumExtentSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceMediumExtentSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returns "512" as text. The small, medium, large, infra and index-small extent-size
		// entries all share this value; only STS uses a different one.
		return "512";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-medium-extent-size";
	}
}
