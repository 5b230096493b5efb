/*
 * Binds the "dbms-ind-small-initial-size" setup field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Index small initial size</BR>
 *
 */
public class EntryPwOracleIndexSmallInitialSize extends EntryPwOracleDefault {
	public EntryPwOracleIndexSmallInitialSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * Returns the constant text "64". The infra, small, medium and large tablespace initial-size
	 * entries share this default.
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		return "64";
	}

	protected String getRequiredField() throws PssInternalException {
		return "dbms-ind-small-initial-size";
	}
}
