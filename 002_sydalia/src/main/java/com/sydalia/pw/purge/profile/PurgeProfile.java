package com.sydalia.pw.purge.profile;

import com.sydalia.pw.summary.SummarizePartition;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 ****************************************************************************
 * A purge profile: the data of one data type of a technology, kept for one instance at one
 * summary level, with its partitions (PS_PWPR_PARTITION_RANGE) and its size. The purge by
 * database size gives each profile a share of the space by its save priority and purges the
 * oldest partition of a profile over its share, summarizing it first to the next level.
 **/
public abstract class PurgeProfile implements Comparable<PurgeProfile>
{
    protected JobGroup m_jobGroup;
    protected DdmlFilesReader m_ddmlReader;
    protected String m_technology;
    protected int m_techPriority;
    protected int m_instanceId;
    protected int m_summaryLevel;
    protected String m_summaryLevelStr;
    protected int m_priority;
    protected int m_dataType;
    protected int m_dataTypePriority;
    protected Connection m_con;
    /** The DDML statistics tables of the data type. */
    protected List<String> m_tables;
    protected Set<Integer> m_dependencies;
    /** The names under which the database holds the profile's data, for its size. */
    protected Set<String> m_tableNames = new HashSet<String>();
    /** The partitions of the profile by start time: table name, end time. */
    protected TreeMap<Timestamp, List<Object[]>> m_partitions = new TreeMap<Timestamp, List<Object[]>>();
    protected double m_profileSize = 0; // in KB
    protected double m_allowedSize = 0; // in KB
    protected boolean m_runSummary = false;

    /**
     * Any other value throws, and so does null, because equalsIgnoreCase on a literal returns
     * false for null.
     */
    public static PurgeProfile handlerFactory(String dbType) throws PssInternalException
    {
        if ("oracle".equalsIgnoreCase(dbType))
            return new OraclePurgeProfile();
        if ("mssql".equalsIgnoreCase(dbType))
            return new SQLServerPurgeProfile();
        throw new PssInternalException("No purge profile for database type " + dbType);
    }

    /**
     * Reads the profile at once, so it is never used before its partitions and size are known.
     * tables and dependencies are kept by reference.
     */
    public void initProfile(JobGroup jobGroup, DdmlFilesReader ddmlReader, String tech, int techPriority, int id,
            int level, String levelStr, int priority, int dataType, int dataTypePriority, Connection con,
            List<String> tables, Set<Integer> dependencies) throws SQLException, PssInternalException
    {
        m_jobGroup = jobGroup;
        m_ddmlReader = ddmlReader;
        m_technology = tech;
        m_techPriority = techPriority;
        m_instanceId = id;
        m_summaryLevel = level;
        m_summaryLevelStr = levelStr;
        m_priority = priority;
        m_dataType = dataType;
        m_dataTypePriority = dataTypePriority;
        m_con = con;
        m_tables = tables;
        m_dependencies = dependencies;
        createProfile();
    }

    /**
     * The profile of the same data at the next summary level, into which a purge summarized.
     */
    public void initProfile(JobGroup jobGroup, PurgeProfile purgedProfile, String nextSummaryLevel,
            List<String> tables) throws SQLException, PssInternalException
    {
        // Everything but the level and the tables comes from the purged profile. The level number
        // is derived from the literal, so the two always agree.
        initProfile(jobGroup, purgedProfile.m_ddmlReader, purgedProfile.m_technology, purgedProfile.m_techPriority,
                purgedProfile.m_instanceId, StatisticsTable.getLevelEnum(nextSummaryLevel), nextSummaryLevel,
                purgedProfile.m_priority, purgedProfile.m_dataType, purgedProfile.m_dataTypePriority,
                purgedProfile.m_con, tables, purgedProfile.m_dependencies);
    }

    /**
     * Reads the profile's partitions and size.
     */
    protected void createProfile() throws SQLException, PssInternalException
    {
        // Cleared first because updateProfileAfterPurge calls this again. A stale partition or
        // size would keep a purged profile over its share.
        m_partitions.clear();
        m_tableNames.clear();
        m_profileSize = 0;
        List<String> levelTables = getLevelTableNames();
        // Returning here leaves the profile empty with size 0, and the query is never built
        // without table marks.
        if (levelTables.isEmpty())
            return;
        // One mark per table: three tables give "?,?,?" for ~tabList~.
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < levelTables.size(); i++)
            marks.append(i == 0 ? "?" : ",?");
        PreparedStatement stmt = m_con.prepareStatement(createProfile_getQuery().replaceAll("~tabList~", marks.toString()));
        try {
            // Marks 1 to 4 come before the table list (instance, 0, summary level, epoch). The
            // table names are bound from mark 5 on.
            stmt.setInt(1, m_instanceId);
            stmt.setInt(2, 0);
            stmt.setInt(3, m_summaryLevel);
            stmt.setTimestamp(4, new Timestamp(0));
            for (int i = 0; i < levelTables.size(); i++)
                stmt.setString(5 + i, levelTables.get(i));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Timestamp start = rs.getTimestamp("PWPR_START_TIMESTAMP");
                // Several tables can share a start time, so each start holds a list. The TreeMap
                // keeps starts ascending, so firstKey is the oldest.
                List<Object[]> partitions = m_partitions.get(start);
                if (partitions == null)
                    m_partitions.put(start, partitions = new ArrayList<Object[]>());
                // Entry layout read by purgeProfile: [0] table name, [1] end time, [2] real name
                // of the environment table.
                partitions.add(new Object[] { rs.getString("PWPR_TABLE_NAME"), rs.getTimestamp("PWPR_END_TIMESTAMP"),
                        createProfile_getEnvTableRealName(rs) });
                // This is a set, so a table with many partitions is sized only once.
                m_tableNames.add(createProfile_getStatTableRealName(rs));
            }
        } finally {
            stmt.close();
        }
        // An empty profile keeps size 0 and is never sized.
        if (!isEmpty()) {
            try {
                m_profileSize = createProfile_getAllProfileSize();
            } catch (ConnectionPoolException e) {
                throw new PssInternalException("Unable to get the size of the purge profile", e);
            }
        }
    }

    /**
     * The data type's tables at the profile's summary level: a statistics table's name ends with
     * its level literal (PW_ABCD_X_S), the same table at the hour level is PW_ABCD_X_H.
     */
    protected List<String> getLevelTableNames()
    {
        List<String> names = new ArrayList<String>();
        for (String table : m_tables)
            names.add(table.substring(0, table.lastIndexOf('_') + 1) + m_summaryLevelStr);
        return names;
    }

    /**
     * Purges the profile's oldest partitions; at the statistics level their data is first
     * summarized into the next summary level where that summary is due.
     */
    public void purgeProfile(SummarizePartition sumPartition) throws SQLException, PssInternalException
    {
        // Reset on every call, so isRunSummary reflects only this purge.
        m_runSummary = false;
        if (isEmpty())
            return;
        // Only the oldest start is purged per call, and every table's partition at that start is
        // purged together.
        Timestamp start = m_partitions.firstKey();
        String dbType = DBType.getPWDBType();
        for (Object[] partition : m_partitions.get(start)) {
            String tableName = (String) partition[0];
            Table table = m_ddmlReader.getTable(tableName, true);
            // The summary must run before the purge below, because the partition's data is gone
            // once it is purged.
            if (table instanceof StatisticsTable && tableName.equals(table.getName())
                    && ((StatisticsTable) table).getNextLevelTableName(tableName) != null
                    && sumPartition.isSummaryRequire(tableName, m_instanceId, start, (Timestamp) partition[1])) {
                sumPartition.setStatisticTable((StatisticsTable) table);
                sumPartition.setConnection(m_con);
                // A non-null result counts as a summary run. The purge goes ahead either way.
                if (sumPartition.runSummary(m_instanceId, start, (Timestamp) partition[1]) != null)
                    m_runSummary = true;
            }
            PartitionHandler handler = PartitionHandler.handlerFactory(table, dbType);
            // A table with no handler for this database type is skipped, and its partition stays.
            if (handler != null)
                handler.purgePartition(m_instanceId, m_con, start, false);
        }
    }

    public void updateProfileAfterPurge() throws SQLException, PssInternalException
    {
        // Re-reads the partitions and size from the database, so the next size check sees the
        // purge.
        createProfile();
    }

    /**
     * @return the summary levels that the last purge summarized into
     */
    public Set<String> getNextSummaryLevel() throws PssInternalException
    {
        // Read from the DDML of this level's tables. Tables sharing a next level contribute it
        // once, and the set is empty when none has a next level.
        Set<String> levels = new HashSet<String>();
        for (String tableName : getLevelTableNames()) {
            Table table = m_ddmlReader.getTable(tableName, true);
            if (table instanceof StatisticsTable) {
                String next = ((StatisticsTable) table).getNextLevelTableName(tableName);
                if (next != null)
                    levels.add(StatisticsTable.getLevelLiteral(next));
            }
        }
        return levels;
    }

    /**
     * Profiles of less saved technologies first, then those holding older data.
     */
    public int compareTo(PurgeProfile other)
    {
        // A lower tech priority sorts first. Ties go to the older oldest partition (an empty
        // profile goes last), then to instance, data type and summary level. Only profiles alike
        // in all five compare as equal.
        if (m_techPriority != other.m_techPriority)
            return m_techPriority < other.m_techPriority ? -1 : 1;
        int byAge = getOldestStartTimestamp().compareTo(other.getOldestStartTimestamp());
        if (byAge != 0)
            return byAge;
        if (m_instanceId != other.m_instanceId)
            return m_instanceId < other.m_instanceId ? -1 : 1;
        if (m_dataType != other.m_dataType)
            return m_dataType < other.m_dataType ? -1 : 1;
        return m_summaryLevel < other.m_summaryLevel ? -1 : (m_summaryLevel == other.m_summaryLevel ? 0 : 1);
    }

    public boolean isEmpty()
    {
        return m_partitions.isEmpty();
    }

    public boolean isExceedAllowedSize()
    {
        // Strictly over: a profile exactly at its share is not over it.
        return m_profileSize > m_allowedSize;
    }

    /**
     * @param unitSize the space of one unit of save priority, in KB
     */
    public void setAllowedSize(double unitSize)
    {
        // With unitSize 1000 KB and priorities 3 and 2, the allowed size is 5000 KB. A priority
        // sum of 0 allows nothing, so any data exceeds it.
        m_allowedSize = unitSize * getPriority();
    }

    /**
     * @return the profile's weight: its save priority and its data type's
     */
    public int getPriority()
    {
        return m_priority + m_dataTypePriority;
    }

    public Timestamp getOldestStartTimestamp()
    {
        // An empty profile reports the latest possible time, so it sorts after every profile with
        // data.
        return isEmpty() ? new Timestamp(Long.MAX_VALUE) : m_partitions.firstKey();
    }

    public double getProfileSize()
    {
        return m_profileSize;
    }

    public boolean isRunSummary()
    {
        return m_runSummary;
    }

    public int getInstanceId()
    {
        return m_instanceId;
    }

    public int getDataTypeResource()
    {
        return m_dataType;
    }

    public int getSummaryLevel()
    {
        return m_summaryLevel;
    }

    public String getTechnology()
    {
        return m_technology;
    }

    public Set<Integer> getDependencies()
    {
        return m_dependencies;
    }

    /**
     * @return the size in KB of the profile's tables, by default the sum of each one's
     */
    protected double createProfile_getAllProfileSize() throws SQLException, ConnectionPoolException
    {
        double size = 0;
        for (String tableName : m_tableNames)
            size += createProfile_getTableSize(tableName);
        return size;
    }

    /**
     * @return the size in KB of one table; a database that sizes the whole profile at once
     *         overrides createProfile_getAllProfileSize instead
     */
    protected double createProfile_getTableSize(String tableName) throws SQLException, ConnectionPoolException
    {
        // A subclass that overrides neither size method leaves every profile at 0 KB.
        return 0;
    }

    protected abstract String createProfile_getStatTableRealName(ResultSet rs) throws SQLException;

    protected abstract String createProfile_getEnvTableRealName(ResultSet rs) throws SQLException;

    /**
     * Must hold ~tabList~ where the table marks go, after the four marks bound by createProfile.
     * It must return PWPR_START_TIMESTAMP, PWPR_TABLE_NAME and PWPR_END_TIMESTAMP.
     */
    protected abstract String createProfile_getQuery();
}
