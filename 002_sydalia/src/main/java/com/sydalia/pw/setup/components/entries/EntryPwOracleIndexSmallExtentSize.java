/*
 * Binds the "dbms-ind-small-extent-size" setup field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Index small extents size</BR>
 *
 */
public class EntryPwOracleIndexSmallExtentSize extends EntryPwOracleDefault {
	public EntryPwOracleIndexSmallExtentSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * The default is the text "512", a String rather than a number. The tablespace extent-size
	 * entries for infra, small, medium and large use the same value.
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		return "512";
	}

	protected String getRequiredField() throws PssInternalException {
		return "dbms-ind-small-extent-size";
	}
}
