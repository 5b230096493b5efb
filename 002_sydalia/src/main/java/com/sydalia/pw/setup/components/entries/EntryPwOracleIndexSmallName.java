/*
 * Gives the "dbms-ind-small-name" setup field a default built from the tablespace prefix inherited
 * from the base class.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Index small tablespace name</BR>
 *
 */
public class EntryPwOracleIndexSmallName extends EntryPwOracleDefault {
	public EntryPwOracleIndexSmallName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * Computed on each call, so it follows whatever getTablespacePrefix() yields at that moment.
	 * For a prefix of "AB" the result is "AB_IND_SMALL".
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		return getTablespacePrefix() + "_IND_SMALL";
	}

	protected String getRequiredField() throws PssInternalException {
		return "dbms-ind-small-name";
	}
}
