/*
 * Reads a single name value keyed by a string id, here the row with id "IN" that loadI3System
 * builds. getDescription loads the row before returning the name. isUpdatable returns false, and
 * fillObjectProperties supplies only the name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbI3System extends DatabaseObjectKeyString {

    private static final String QUERIES_FILE = "in_db_i3_system.xml";

    private static final String NAME = "NAME";

    private String m_name;

    public DbI3System(String sid, boolean isAddMode) {
        super(sid, isAddMode);

    }

    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        properties.setParameter(NAME, m_name);
    }

    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    protected boolean isUpdatable() {
        return false;
    }

    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
            throws PssInternalException {
        m_name = dbResult.get(NAME);
        return true;
    }

    /**
     * load() runs first, so the name is filled from the row even on an object that was just
     * constructed.
     */
    public String getDescription() throws PssInternalException {
        load();
        return m_name;
    }

    public static DbI3System loadI3System() {
        return new DbI3System("IN", false);
    }

}
