/*
 * Ties the "dbms-tablespace-infra-initial-size" field to the default "64" and also publishes that
 * default as a public constant. Everything else comes from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Infra tablespace initial size</BR>
 * 
 */
public class EntryPwOracleTablespaceInfraInitialSize extends EntryPwOracleDefault {
	/**
	 * Readable without an instance, unlike getPwParameterDefaultValue, which needs a constructed
	 * entry and therefore a SetupProcess.
	 */
	public static final String DEFAULT_VALUE = "64";

	public EntryPwOracleTablespaceInfraInitialSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Delegates to DEFAULT_VALUE so that the constant and the default the entry reports can
		// never differ.
		return DEFAULT_VALUE;
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-infra-initial-size";
	}
}
