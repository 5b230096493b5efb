/*
 * Gives the "dbms-tablespace-temp-file" field a default file name derived from the tablespace
 * prefix inherited from the base class.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle temp tablespace file</BR>
 * 
 */
public class EntryPwOracleTempTablespaceFile extends EntryPwOracleDefault {
	public EntryPwOracleTempTablespaceFile(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
	 */
	protected String getPwParameterDefaultValue() throws PssInternalException {

		// With a prefix of "AB" the result is "AB_TMP.dbf". That is the
		// EntryPwOracleTempTablespaceName default with ".dbf" appended, so both follow the same
		// prefix.
		return getTablespacePrefix() + "_TMP.dbf";
	}

	
	/**
	 * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
	 */
	protected String getRequiredField() throws PssInternalException {
		return "dbms-tablespace-temp-file";
	}
}
