/*
 * Binds the "dbms-ind-small-uniform-size" setup field to a fixed default, inheriting all other
 * entry behaviour from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Index small uniform size</BR>
 *
 */
public class EntryPwOracleIndexSmallUniformSize extends EntryPwOracleDefault {
	public EntryPwOracleIndexSmallUniformSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/**
	 * Returns "80" as text, the same default used by the infra and small tablespace uniform-size
	 * entries.
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		return "80";
	}

	protected String getRequiredField() throws PssInternalException {
		return "dbms-ind-small-uniform-size";
	}
}
