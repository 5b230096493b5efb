/*
 * Maps one limit-violation row to an object keyed by a string limit code, loading and saving four
 * fields through the query file named here. loadObject reads the code, encrypted text, amount and
 * expiration time from a result row. fillObjectProperties writes them back under the same column
 * names, with the amount parsed by DbField.getInteger and the time converted by DbField.getTime
 * and toTime. Every getter and setter calls the inherited load() before touching its field.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbLimitViolation extends DatabaseObjectKeyString
{
    private static final String QUERIES_FILE = "in_db_limit_violation.xml";
    
    private static final String LIMIT_CODE = "LIMIT_CODE";
    private static final String LIMIT_ENCRYPTED = "LIMIT_ENCRYPTED";
    private static final String LIMIT_AMOUNT = "LIMIT_AMOUNT";
    private static final String LIMIT_EXPIRE_TIME = "LIMIT_EXPIRATION_DATE";

    private String m_encrypted;
    /**
     * Holds the LIMIT_CODE column; getLimitCode and setLimitCode read and write it.
     */
    private String m_technology;
    private int m_amount;
    private long m_expireTime;

    public DbLimitViolation(HashMap<String, String> dbResult, String prefix)
            throws PssInternalException
    {
        super(dbResult, prefix);
    }

    /**
     * Uses the limit code as the string key and passes insertMode on unchanged.
     */
    public DbLimitViolation(String limitCode, boolean insertMode)
    {
        super(limitCode, insertMode);
    }

    @Override
    protected boolean isUpdatable()
    {
        return true;
    }

    @Override
    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbResult,
        UpdateVersion version)
            throws PssInternalException
    {
        m_technology = dbResult.get(LIMIT_CODE);
        m_encrypted = dbResult.get(LIMIT_ENCRYPTED);
        // The amount and the time are parsed through DbField. The other columns are copied as
        // strings and are null when absent from the map.
        m_amount = new DbField(dbResult.get(LIMIT_AMOUNT)).getInteger();
        m_expireTime = new DbField(dbResult.get(LIMIT_EXPIRE_TIME)).getTime();
        return true;
    }

    @Override
    protected void fillObjectProperties(Parameters properties, boolean isForDb)
            throws PssInternalException
    {
        properties.setParameter(LIMIT_CODE, m_technology);
        properties.setParameter(LIMIT_ENCRYPTED, m_encrypted);
        properties.setParameter(LIMIT_AMOUNT, m_amount);
        properties.setParameter(LIMIT_EXPIRE_TIME, DbField.toTime(m_expireTime));
    }

    @Override
    protected void addFieldsForComplexId(Parameters queryParameters)
            throws PssInternalException
    {
        // Adds the code and the expiration time, converted by DbField.toTime, to the identifying
        // parameters. The superclass then adds its own fields.
        queryParameters.setParameter(LIMIT_CODE, m_technology);
        queryParameters.setParameter(LIMIT_EXPIRE_TIME, DbField.toTime(m_expireTime));

        super.addFieldsForComplexId(queryParameters);
    }

    public String getLimitCode() throws PssInternalException
    {
        load();
        return m_technology;
    }

    public void setLimitCode(String limitCode) throws PssInternalException
    {
        load();
        m_technology = limitCode;
    }

    public String getEncrypted() throws PssInternalException
    {
        load();
        return m_encrypted;
    }

    public void setEncrypted(String limitEncrypted) throws PssInternalException
    {
        load();
        m_encrypted = limitEncrypted;
    }

    public int getAmount() throws PssInternalException
    {
        load();
        return m_amount;
    }

    public void setAmount(int limitAmount) throws PssInternalException
    {
        load();
        m_amount = limitAmount;
    }

    public void setExpireTime(long time) throws PssInternalException
    {
        load();
        // The time is stored as given. Conversion happens only in fillObjectProperties and
        // addFieldsForComplexId.
        m_expireTime = time;

    }

    public long getExpireTime() throws PssInternalException
    {
        load();
        return m_expireTime;
    }
}
