/*
 * Ties the "dbms-tablespace-infra-extent-size" field to the default "512" and also publishes that
 * default as a public constant. Everything else comes from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Infra tablespace extents size</BR>
 * 
 */
public class EntryPwOracleTablespaceInfraExtentSize extends EntryPwOracleDefault {
	/**
	 * Public and static, so other code can read the default without constructing an entry, which
	 * would need a SetupProcess. getPwParameterDefaultValue returns this same string.
	 */
	public static final String DEFAULT_VALUE = "512";

	public EntryPwOracleTablespaceInfraExtentSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returning the constant rather than a second literal keeps DEFAULT_VALUE and the reported
		// default as one value if it is ever changed.
		return DEFAULT_VALUE;
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-infra-extent-size";
	}
}
