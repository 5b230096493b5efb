/*
 * Supplies the "dbms-tablespace-infra-name" field with a default formed by appending a fixed
 * suffix to the inherited tablespace prefix.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Infra tablespace name</BR>
 * 
 * 
 */
public class EntryPwOracleTablespaceInfraName extends EntryPwOracleDefault {
	/**
	 * Only the suffix can be a static constant. The full default depends on getTablespacePrefix(),
	 * an instance method, so it has to be built per entry.
	 */
	public static final String DEFAULT_POSTFIX_VALUE = "_TAB_INFRA";
	
	public EntryPwOracleTablespaceInfraName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Built on every call from the current prefix. For a prefix of "AB" the result is
		// "AB_TAB_INFRA".
		return getTablespacePrefix() + DEFAULT_POSTFIX_VALUE;
	}

	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-infra-name";
	}
}
