/*
 * Gives the "dbms-tablespace-temp-name" field a default derived from the tablespace prefix
 * inherited from the base class.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle temp tablespace name</BR>
 * 
 * 
 */
public class EntryPwOracleTempTablespaceName extends EntryPwOracleDefault {

    public EntryPwOracleTempTablespaceName(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
     */
    protected String getPwParameterDefaultValue() throws PssInternalException {
        // A prefix of "AB" yields "AB_TMP". EntryPwOracleTempTablespaceFile builds its file name
        // from the same prefix plus "_TMP.dbf", so the two stay consistent.
        return getTablespacePrefix() + "_TMP";
    }

    /**
     * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
     */
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-temp-name";
    }
}
