/*
 * Ties the "dbms-tablespace-large-extent-size" field to a fixed default. Only the field key and
 * default differ from its sibling Oracle entries; the rest comes from EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Large tablespace extents size</BR>
 * 
 */
public class EntryPwOracleTablespaceLargeExtentSize extends EntryPwOracleDefault {
	public EntryPwOracleTablespaceLargeExtentSize(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {
		// Returned as the text "512". Unlike the infra entries, no public constant exposes this
		// value, so other code can reach it only through an instance.
		return "512";
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-large-extent-size";
	}
}
