/*
 * Gives the "dbms-tablespace-large-name" field a default derived from the tablespace prefix
 * inherited from the base class.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * <BR>Oracle Large tablespace name</BR>
 * 
 * 
 */
public class EntryPwOracleTablespaceLargeName extends EntryPwOracleDefault {

    public EntryPwOracleTablespaceLargeName(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getPwParameterDefaultValue()
     */
    protected String getPwParameterDefaultValue() throws PssInternalException {
        // Evaluated on each call, so the default follows getTablespacePrefix() at that moment. A
        // prefix of "AB" yields "AB_TAB_LARGE", which differs from the medium and small names only
        // in its suffix.
        return getTablespacePrefix() + "_TAB_LARGE";
    }

    /**
     * @see com.sydalia.pw.setup.components.entries.EntryPwDefault#getRequiredField()
     */
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-large-name";
    }
}
