/*
 * Represents one location rule row: an IP range held both as long start and end numbers and as
 * their display strings, tied to a location definition through the base rule class. Row values
 * arrive through loadObject, which lets the parent read its columns first and then reads the four
 * range columns. fillObjectProperties writes those four values back under the same column names,
 * so a save and a later load use one set of keys. Each getter and setter calls load() before
 * touching its field. The overridden hooks give the base class this table's id column, definition
 * link column, deleted column and queries file.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * This class maintains the location rules table. A location rules table row is represented by the object.
 */

public class DbLocationRule extends DbDefinitionRule {

    // queries file name and path
    private static final String QUERIES_FILE = "in_db_location_rule.xml";

    // table fields
    public static final String ID = "LOCATION_RULE_ID";

    public static final String DEF_ID = "LOCATION_DEF_ID";

    public static final String START_IP = "LOCATION_RULE_START_IP";

    public static final String END_IP = "LOCATION_RULE_END_IP";

    public static final String START_IP_STR = "LOCATION_RULE_START_IP_STR";

    public static final String END_IP_STR = "LOCATION_RULE_END_IP_STR";

    public static final String DELETED = "LOCATION_RULE_DELETED";

    // member variables
    private long m_startIp;

    private long m_endIp;

    private String m_startIpStr;

    private String m_endIpStr;

    /**
     * Creates a location definition rule from a row form.
     */
    public DbLocationRule(HashMap<String, String> row, String prefix) throws PssInternalException {
        super(row, prefix);

    }

    public DbLocationRule() throws PssInternalException {
    }

    public DbLocationRule(int id, boolean addMode) {
        super(id, addMode);
    }

    /**
     * Fill the cache information
     */
    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
        super.loadObject(dbResult, fromVersion);

        // Long.valueOf parses the column text and the result is unboxed into the long field; a
        // missing column or non-numeric text makes it throw NumberFormatException, so START_IP and
        // END_IP have to be present and numeric in every row passed in.
        m_startIp = Long.valueOf(dbResult.get(START_IP));
        m_endIp = Long.valueOf(dbResult.get(END_IP));
        m_startIpStr = dbResult.get(START_IP_STR);
        m_endIpStr = dbResult.get(END_IP_STR);

        return true;
    }

    /**
     * Fill properties from object
     */
    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        // The base class adds its own properties first; the four range values are then added under
        // the same names that loadObject reads.
        super.fillObjectProperties(properties, isForDb);

        properties.setParameter(START_IP, m_startIp);
        properties.setParameter(END_IP, m_endIp);
        properties.setParameter(START_IP_STR, m_startIpStr);
        properties.setParameter(END_IP_STR, m_endIpStr);
    }

    /************************* abstract methods *************************/

    @Override
    protected String getIdFieldName() {
        // These overrides only return constants, giving the base class the column and file names
        // of this table.
        return ID;
    }

    @Override
    protected String getQueryFileName() {
        return QUERIES_FILE;
    }

    @Override
    protected String getDefinitionIdFieldName() {
        return DEF_ID;
    }

    /************************* getters *************************/

    public long getStartIp() throws PssInternalException {
        load();
        return m_startIp;
    }

    public long getEndIp() throws PssInternalException {
        load();
        return m_endIp;
    }

    public String getStartIpStr() throws PssInternalException {
        load();
        return m_startIpStr;
    }

    public String getEndIpStr() throws PssInternalException {
        load();
        return m_endIpStr;
    }

    @Override
    protected String getDeletedFieldName() {
        return DELETED;
    }

    /************************* setters *************************/

    public void setStartIp(long ip) throws PssInternalException {
        // Setters also call load() first, so the field is replaced only after load() has run for
        // this object.
        load();
        this.m_startIp = ip;
    }

    public void setEndIp(long ip) throws PssInternalException {
        load();
        this.m_endIp = ip;
    }

    public void setStartIpStr(String ipStr) throws PssInternalException {
        load();
        this.m_startIpStr = ipStr;
    }

    public void setEndIpStr(String ipStr) throws PssInternalException {
        load();
        this.m_endIpStr = ipStr;
    }

    /******************** clean functionality ***********************/

    public static void cleanDeleted() throws PssInternalException {
        // Delegates to the shared clean routine, naming this table's queries file.
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

}
