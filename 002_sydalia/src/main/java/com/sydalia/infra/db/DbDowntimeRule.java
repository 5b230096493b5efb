/*
 * Persists a downtime rule for an instance: a comment, a start time, an optional end time and a
 * set of recurrence settings whose names group into daily, weekly and monthly fields. Each
 * constant is both the column key read in loadObject and the parameter name written in
 * fillObjectProperties. Optional values stay boxed or as strings so that a missing column survives
 * as null and is written back through DbField.wrapNullable. Every accessor calls load() first,
 * loadById reads one rule by id, and DbDowntimeCalendar refers to rules by id and deletes their
 * occurrences using the public ID name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbDowntimeRule extends DatabaseObjectKeyInteger
{

    private static final String QUERIES_FILE = "in_db_downtime_rule.xml";
    
    /**
     * This is public because DbDowntimeCalendar.deleteByRule uses it as the parameter name for the
     * rule id.
     */
    public static final String ID = "ID";
    private static final String COMMENT = "DR_COMMENT";
    private static final String INSTANCE_ID = "INSTANCE_ID";
    private static final String START_TIME = "START_TIME";
    private static final String END_TIME = "END_TIME";
    /**
     * The constant name and its column differ: the recurrence type is stored under RULE_TYPE.
     */
    private static final String REOCCURING_TYPE = "RULE_TYPE";
    private static final String REOCCURING_START_HOUR = "REOCCURING_START_HOUR";
    private static final String REOCCURING_END_HOUR = "REOCCURING_END_HOUR";
    private static final String DAILY_SKIP = "DAILY_SKIP_DAYS";
    private static final String WEEKLY_DAYS_MASK = "WEEKLY_DAYS_MASK";
    private static final String WEEKLY_SKIP_WEEKS = "WEEKLY_SKIP_WEEKS";
    private static final String MONTHLY_MONTH_DAY = "MONTHLY_MONTH_DAY";
    private static final String MONTHLY_START_WEEKDAY = "MONTHLY_START_WEEKDAY";
    private static final String MONTHLY_WEEK_NUMBER = "MONTHLY_WEEK_NUMBER";
    private static final String MONTHLY_SKIP_MONTHS = "MONTHLY_SKIP_MONTHS";
    
    private DbInstance m_instance;
    private String m_comment;
    private long m_startTime;
    /**
     * This is boxed so a rule can have no end time. The start time is a primitive and always has a
     * value after load.
     */
    private Long m_endTime;
    /**
     * The recurrence settings are nullable String or Integer values, and this class does not check
     * which of them are filled for a given type.
     */
    private String m_reoccuringType;
    private String m_reoccuringStartHour;
    private String m_reoccuringEndHour;
    private Integer m_dailySkip;
    private String m_weeklyDaysMask;
    private Integer m_weeklySkipWeeks;
    private Integer m_monthlyMonthDay;
    private Integer m_monthlyStartWeekDay;
    private Integer m_monthlyWeekNumber;
    private Integer m_monthlySkipMonths;

    public DbDowntimeRule() throws PssInternalException
    {
    }

    public DbDowntimeRule(int id, boolean addMode)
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
        // The instance must be set before saving, and only its id is written.
        parameters.setParameter(INSTANCE_ID, this.m_instance.getId());
        // The comment goes out as is, not through wrapNullable, so a null stored by setComment is
        // passed as a plain null.
        parameters.setParameter(COMMENT, this.m_comment);
        parameters.setParameter(START_TIME, DbField.toTime(Long.valueOf(this.m_startTime)));
        // Nullable fields go through the nullable helpers with forDb, so null is encoded the way
        // the target expects rather than passed as a plain null; the end time is text like the start.
        parameters.setParameter(END_TIME, DbField.wrapNullable(m_endTime == null ? null : DbField.toTime(m_endTime), forDb));
        parameters.setParameter(REOCCURING_TYPE, DbField.wrapNullable(m_reoccuringType, forDb));
        parameters.setParameter(REOCCURING_START_HOUR, DbField.wrapNullable(m_reoccuringStartHour, forDb));
        parameters.setParameter(REOCCURING_END_HOUR, DbField.wrapNullable(m_reoccuringEndHour, forDb));
        // Integer fields pass through wrapNullable as boxed values, so a missing skip count or
        // month day keeps its null rather than becoming zero.
        parameters.setParameter(DAILY_SKIP, DbField.wrapNullable(m_dailySkip, forDb));
        parameters.setParameter(WEEKLY_DAYS_MASK, DbField.wrapNullable(m_weeklyDaysMask, forDb));
        parameters.setParameter(WEEKLY_SKIP_WEEKS, DbField.wrapNullable(m_weeklySkipWeeks, forDb));
        parameters.setParameter(MONTHLY_MONTH_DAY, DbField.wrapNullable(m_monthlyMonthDay, forDb));
        parameters.setParameter(MONTHLY_START_WEEKDAY, DbField.wrapNullable(m_monthlyStartWeekDay, forDb));
        parameters.setParameter(MONTHLY_WEEK_NUMBER, DbField.wrapNullable(m_monthlyWeekNumber, forDb));
        parameters.setParameter(MONTHLY_SKIP_MONTHS, DbField.wrapNullable(m_monthlySkipMonths, forDb));
    }

    @Override
    protected boolean isUpdatable()
    {
        return true;
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbData, UpdateVersion version) throws PssInternalException
    {

        // The instance id is read as a long and narrowed to int, as DbDowntimeCalendar does.
        int instanceId = new DbField(dbData.get(INSTANCE_ID)).getLong().intValue();
        String comment = dbData.get(COMMENT);
        // Any comment that isNull rejects is stored as "", so right after load getComment does not
        // return null.
        if (!isNull(comment))
            this.m_comment = comment;
        else
            this.m_comment = "";
        m_instance = new DbInstance(instanceId, false);
        
        // The start time is unboxed and must be present, while the end time keeps getTime()'s Long
        // so that a missing value stays null.
        m_startTime = new DbField(dbData.get(START_TIME)).getTime().longValue();
        m_endTime = new DbField(dbData.get(END_TIME)).getTime();
        // Each recurrence column is read with the DbField getter that matches its field type, and
        // the result is stored with no check against the recurrence type.
        m_reoccuringType = new DbField(dbData.get(REOCCURING_TYPE)).getString();
        m_reoccuringStartHour = new DbField(dbData.get(REOCCURING_START_HOUR)).getString();
        m_reoccuringEndHour = new DbField(dbData.get(REOCCURING_END_HOUR)).getString();
        m_dailySkip = new DbField(dbData.get(DAILY_SKIP)).getInteger();
        m_weeklyDaysMask = new DbField(dbData.get(WEEKLY_DAYS_MASK)).getString();
        m_weeklySkipWeeks = new DbField(dbData.get(WEEKLY_SKIP_WEEKS)).getInteger();
        m_monthlyMonthDay = new DbField(dbData.get(MONTHLY_MONTH_DAY)).getInteger();
        m_monthlyStartWeekDay = new DbField(dbData.get(MONTHLY_START_WEEKDAY)).getInteger();
        m_monthlyWeekNumber = new DbField(dbData.get(MONTHLY_WEEK_NUMBER)).getInteger();
        m_monthlySkipMonths = new DbField(dbData.get(MONTHLY_SKIP_MONTHS)).getInteger();
        
        return true;
    }

    public void setComment(String comment) throws PssInternalException
    {
        load();
        m_comment = comment;
    }

    public String getComment() throws PssInternalException
    {
        load();
        return m_comment;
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
    
    /**
     * Passing null clears the end time, which fillObjectProperties then writes through
     * wrapNullable.
     */
    public void setEndTime(Long endTime) throws PssInternalException
    {
        load();
        m_endTime = endTime;
    }

    public Long getEndTime() throws PssInternalException
    {
        load();
        return m_endTime;
    }
    
    public void setReoccuringType(String type) throws PssInternalException
    {
        load();
        m_reoccuringType = type;
    }

    public String getReoccuringType() throws PssInternalException
    {
        load();
        return m_reoccuringType;
    }
    
    public void setReoccuringStartHour(String startHour) throws PssInternalException
    {
        load();
        m_reoccuringStartHour = startHour;
    }

    public String getReoccuringStartHour() throws PssInternalException
    {
        load();
        return m_reoccuringStartHour;
    }
    
    public void setReoccuringEndHour(String endHour) throws PssInternalException
    {
        load();
        m_reoccuringEndHour = endHour;
    }

    public String getReoccuringEndHour() throws PssInternalException
    {
        load();
        return m_reoccuringEndHour;
    }
    
    /**
     * Skip counts are stored exactly as given, and no range check happens here.
     */
    public void setDailySkip(Integer skip) throws PssInternalException
    {
        load();
        m_dailySkip = skip;
    }

    public Integer getDailySkip() throws PssInternalException
    {
        load();
        return m_dailySkip;
    }
    
    /**
     * The monthly fields are independent values, so setting the month day does not clear the
     * weekday or week-number fields, and the reverse holds too.
     */
    public void setMonthlyMonthDay(Integer monthDay) throws PssInternalException
    {
        load();
        m_monthlyMonthDay = monthDay;
    }

    public Integer getMonthlyMonthDay() throws PssInternalException
    {
        load();
        return m_monthlyMonthDay;
    }
    
    public void setMonthlySkipMonths(Integer skipMonths) throws PssInternalException
    {
        load();
        m_monthlySkipMonths = skipMonths;
    }

    public Integer getMonthlySkipMonths() throws PssInternalException
    {
        load();
        return m_monthlySkipMonths;
    }
    
    public void setMonthlyStartWeekDay(Integer startWeekDay) throws PssInternalException
    {
        load();
        m_monthlyStartWeekDay = startWeekDay;
    }

    public Integer getMonthlyStartWeekDay() throws PssInternalException
    {
        load();
        return m_monthlyStartWeekDay;
    }
    
    public void setMonthlyWeekNumber(Integer weekNumber) throws PssInternalException
    {
        load();
        m_monthlyWeekNumber = weekNumber;
    }

    public Integer getMonthlyWeekNumber() throws PssInternalException
    {
        load();
        return m_monthlyWeekNumber;
    }
    
    /**
     * The weekly day mask is kept exactly as given or loaded and is not parsed in this class.
     */
    public void setWeeklyDaysMask(String weeklyDaysMask) throws PssInternalException
    {
        load();
        m_weeklyDaysMask = weeklyDaysMask;
    }

    public String getWeeklyDaysMask() throws PssInternalException
    {
        load();
        return m_weeklyDaysMask;
    }
    
    public void setWeeklySkipWeeks(Integer skip) throws PssInternalException
    {
        load();
        m_weeklySkipWeeks = skip;
    }

    public Integer getWeeklySkipWeeks() throws PssInternalException
    {
        load();
        return m_weeklySkipWeeks;
    }
    
    /**
     * Builds a reference with addMode false and returns what loadObjectFromDb gives, cast to this
     * type. errorIfNotFound is passed straight through and decides there how a missing row is
     * reported.
     */
    public static DbDowntimeRule loadById(int id, boolean errorIfNotFound) throws PssInternalException
    {
        DbDowntimeRule rule = new DbDowntimeRule(id, false);
        return (DbDowntimeRule) rule.loadObjectFromDb(errorIfNotFound);
    }
    
    /**
     * Passes this class's query file to the inherited cleanDeleted, as DbDowntimeCalendar does
     * with its own.
     */
    public static void cleanDeleted() throws PssInternalException
    {
        cleanDeleted(QUERIES_FILE); 
    }

}
