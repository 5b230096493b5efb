/*
 * Persists one occurrence of a downtime rule for an instance: a reference to the instance, a
 * reference to the rule, and a start and end time held as long values and converted through
 * DbField for storage. loadObject brings rows in and fillObjectProperties writes them out, with
 * every accessor calling load() first. The static helpers delete all occurrences of a given rule
 * with one query, or purge rows through the inherited cleanDeleted using this class's query file.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbDowntimeCalendar extends DatabaseObjectKeyInteger
{
    private static final String QUERIES_FILE = "in_db_downtime_calendar.xml";
    private static final String RULE_ID = "DOWNTIME_CALENDAR_RULE_ID";
    private static final String INSTANCE_ID = "DOWNTIME_CALENDAR_INSTANCE_ID";
    private static final String START_TIME = "DOWNTIME_CALENDAR_START_TIME";
    private static final String END_TIME = "DOWNTIME_CALENDAR_END_TIME";
    
    /**
     * The instance and rule are held as reference objects built from stored ids, and only their
     * ids are written back.
     */
    private DbInstance m_instance;
    private DbDowntimeRule m_rule;
    private long m_startTime;
    private long m_endTime;

    public DbDowntimeCalendar() throws PssInternalException
    {
    }

    public DbDowntimeCalendar(int id, boolean addMode)
    {
        super(id, addMode);
    }
    
    @Override
    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    @Override
    protected void fillObjectProperties(Parameters parameters, boolean forDb) throws PssInternalException
    {
        // The instance and the rule must both be set before saving, since only their getId()
        // values are written.
        parameters.setParameter(INSTANCE_ID, this.m_instance.getId());
        parameters.setParameter(RULE_ID, this.m_rule.getId());
        // Times go out through DbField.toTime, which pairs with the DbField.getTime() reads in
        // loadObject.
        parameters.setParameter(START_TIME, DbField.toTime(Long.valueOf(this.m_startTime)));
        parameters.setParameter(END_TIME, DbField.toTime(Long.valueOf(m_endTime)));
    }

    @Override
    protected boolean isUpdatable()
    {
        return true;
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbData, UpdateVersion version) throws PssInternalException
    {

        // The instance id is read as a long and narrowed to int, while the rule id is read as an
        // integer. Both then become objects created with addMode false, and their own fields are
        // not read here.
        int instanceId = new DbField(dbData.get(INSTANCE_ID)).getLong().intValue();
        m_instance = new DbInstance(instanceId, false);
        
        int ruleId = new DbField(dbData.get(RULE_ID)).getInteger().intValue();
        m_rule = new DbDowntimeRule(ruleId, false);
        
        // The getTime() results are unboxed with longValue(), so both time columns must hold a
        // value here, unlike the rule's end time, which stays a nullable Long.
        m_startTime = new DbField(dbData.get(START_TIME)).getTime().longValue();
        m_endTime = new DbField(dbData.get(END_TIME)).getTime().longValue();
        
        return true;
    }

    public void setInstance(DbInstance instance) throws PssInternalException
    {
        load();
        m_instance = instance;
    }

    public DbInstance getInstance() throws PssInternalException
    {
        load();
        return m_instance;
    }
    
    public void setRule(DbDowntimeRule rule) throws PssInternalException
    {
        load();
        m_rule = rule;
    }

    public DbDowntimeRule getRule() throws PssInternalException
    {
        load();
        return m_rule;
    }
    
    public void setStartTime(long startTime) throws PssInternalException
    {
        load();
        m_startTime = startTime;
    }

    public long getStartTime() throws PssInternalException
    {
        load();
        return m_startTime;
    }
    
    public void setEndTime(long endTime) throws PssInternalException
    {
        load();
        m_endTime = endTime;
    }

    public long getEndTime() throws PssInternalException
    {
        load();
        return m_endTime;
    }
    
    /**
     * Deletion is done by query rather than object by object. The rule id goes under the rule
     * class's public ID name, and the DeleteByRule query from this class's file runs through
     * runAndCheck.
     */
    public static void deleteByRule(DbDowntimeRule downtimeRule) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        parameters.setParameter(DbDowntimeRule.ID, downtimeRule.getId());
        
        I3DbQuery.runAndCheck("DeleteByRule", QUERIES_FILE, parameters);   
    }
    
    /**
     * Passes this class's query file to the inherited cleanDeleted.
     */
    public static void cleanDeleted() throws PssInternalException
    {
        cleanDeleted(QUERIES_FILE); 
    }

}
