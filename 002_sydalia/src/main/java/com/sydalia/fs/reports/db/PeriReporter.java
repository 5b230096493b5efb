package com.sydalia.fs.reports.db;

import com.sydalia.fs.peri.FreeSQLPerformanceQueryList;
import com.sydalia.fs.peri.PerformanceData;
import com.sydalia.fs.peri.PerformanceRetriever;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pres.SyntaxParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reporter over performance data: runs a query list of baseline and summary queries through the
 * PerformanceRetriever and hands the data of each entity on to handleData, which stores a row a time
 * interval in the report table (parameter table_name) or in the report results. A row is the entity
 * ids, the interval's start and end, the unified fields (the entity's names, taken from the first
 * summary query that has them), the other fields of each summary query, the baseline values and
 * what setAdditionalData adds.
 * <p>
 * Parameters: counters (comma separated), numEntityIds (2 by default) and entity (what the report
 * ranks, as a dictionary key).
 */
public class PeriReporter extends Reporter
{
    public static final String countersParam = "counters";
    public static final String numEntityIdsParam = "numEntityIds";
    public static final String entityParam = "entity";

    protected ArrayList<String> counters = new ArrayList<String>();
    protected HashMap<String, Integer> counterIds = new HashMap<String, Integer>();
    protected int numOfCounters = 0;
    protected int numberOfEntityIds = 2;
    protected int numberOfSummaryQueries = 0;
    /**
     * Summary fields startUnifiedField..endUnifiedField (1-based) are the entity's names; the
     * constructor ends them at numberOfEntityIds.
     */
    protected int startUnifiedField = 1;
    protected int endUnifiedField = 0;
    protected String entityDisp = null;
    protected String entityPlural = null;
    /** the values bound to the '?' markers of the queries, the report's start and end by default */
    protected Object[] bindVars = null;
    /** the columns of a report row, counted by prepareInsertStatement when not set */
    protected int numOfBindVars = -1;
    protected PreparedStatement insertStmnt = null;
    protected Object[] resultRow = null;

    public PeriReporter(Integer contextId, Integer reportId, Connection conn,
            Map<String, Object> parameters) throws SQLException
    {
        super(contextId, reportId, conn, parameters);
        String counterList = getParameterValue(countersParam);
        if (counterList != null)
        {
            parseListString(counterList, counters, counterIds);
        }
        numOfCounters = counters.size();
        String numEntityIds = getParameterValue(numEntityIdsParam);
        if (numEntityIds != null)
        {
            // A non-numeric value throws NumberFormatException.
            numberOfEntityIds = Integer.parseInt(numEntityIds);
        }
        endUnifiedField = numberOfEntityIds;
        String entity = getParameterValue(entityParam);
        if (entity == null)
        {
            entity = "Instance";
        }
        // With no entity parameter this gives "${Instance}" and "${InstancePlur}".
        entityDisp = "${" + entity + "}";
        entityPlural = "${" + entity + "Plur}";
        bindVars = new Object[] { startDate, endDate };
    }

    /**
     * Runs the query list "numBase;query;[joinType;]query..." and handles the data of each entity
     * that validateIds accepts, then alerts and writes the summary.
     */
    public void executeReport(String queryListStr) throws SQLException
    {
        FreeSQLPerformanceQueryList queryList = null;
        try
        {
            try
            {
                // The cast needs a ConnectionTimestamp connection: presentation commands are
                // substituted for that pool's type and version.
                queryListStr = new SyntaxParser().substitutePresCommands(queryListStr,
                        ((ConnectionTimestamp) m_connection).getPoolType(),
                        ((ConnectionTimestamp) m_connection).getPoolVersion());
            }
            catch (Exception e)
            {
                // The query list text goes in as the SQLState.
                throw new SQLException(e.getMessage(), queryListStr);
            }
            queryList = new FreeSQLPerformanceQueryList(m_connection, queryListStr, this);
            queryList.setBindVariables(bindVars);
            PerformanceRetriever pr = new PerformanceRetriever(queryList, numberOfEntityIds,
                    startDate, endDate, m_summaryLevel);
            numberOfSummaryQueries = pr.numOfSummaryQueries();
            setCompletionAlgorithm(pr);
            pr.retrieve();
            // A null entity ends the data.
            for (PerformanceData data = pr.nextEntity(); data != null; data = pr.nextEntity())
            {
                data.first();
                if (validateIds(data.getEntityIds()) == 0)
                {
                    continue;
                }
                // Prepared once, from the first accepted entity, so every later entity must give
                // rows of the same column count.
                if (numOfBindVars <= 0 || (isStoreToDB && insertStmnt == null))
                {
                    prepareInsertStatement(data);
                }
                // handleData gets the entity at its first row.
                data.first();
                handleData(data.getEntityIds(), data);
            }
            alert();
            postReportDataRetrieval();
            // Commits only after every entity, the alerts and the summary; the finally still
            // closes the query list and statement on failure.
            m_connection.commit();
        }
        finally
        {
            if (queryList != null)
            {
                queryList.close();
            }
            close();
        }
    }

    /** @return 0 to leave the entity out of the report */
    protected int validateIds(Object[] ids) throws SQLException
    {
        return 1;
    }

    protected int handleData(Object[] ids, PerformanceData entityData) throws SQLException
    {
        insertIntoRepTable(ids, entityData);
        m_isEmpty = false;
        return 1;
    }

    /** The entity's own fields of every summary query take the values of its next row. */
    protected void setCompletionAlgorithm(PerformanceRetriever pr)
    {
        for (int i = 1; i <= pr.numOfSummaryQueries(); i++)
        {
            pr.setCompletionAlgorithmNextValue(i, 1, numberOfEntityIds, null);
        }
    }

    /** Sets the report's own columns of a row, from nextBindVar on. */
    protected void setAdditionalData(Object[] ids, PerformanceData entityData, int nextBindVar) throws SQLException
    {
    }

    /** @return the number of columns that setAdditionalData sets */
    protected int additionalDataLength()
    {
        return 0;
    }

    /** Writes the alerts that the run raised; reporters that alert do it. */
    protected void alert() throws SQLException
    {
    }

    protected void postReportDataRetrieval() throws SQLException
    {
        clearSummaryResults();
        afterReportDataRetrieval();
    }

    /**
     * Counts the columns of a report row when not set yet and, when the report goes to a table,
     * prepares its insert statement.
     */
    protected void prepareInsertStatement(PerformanceData entityData) throws SQLException
    {
        if (numOfBindVars <= 0)
        {
            // Example: 2 ids, 2 times, unified fields 1..2, no extra data and summary queries of 5
            // and 3 fields give 2+2+2+0+(5-2)+(3-2) = 10, plus the baseline values.
            numOfBindVars = numberOfEntityIds + 2 + (endUnifiedField - startUnifiedField + 1) + additionalDataLength();
            for (int q = 1; q <= entityData.numOfSummaryQueries(); q++)
            {
                numOfBindVars += entityData.getSummaryDataLength(q) - unifiedFields(entityData.getSummaryDataLength(q));
            }
            for (int b = 1; b <= entityData.numOfBaselineQueries(); b++)
            {
                numOfBindVars += entityData.getBaselineDataArray(b).length;
            }
        }
        if (isStoreToDB && insertStmnt == null)
        {
            StringBuffer insert = new StringBuffer("insert into ").append(repTableName).append(" values(?");
            // One marker is already in the text, so this adds numOfBindVars-1 more.
            for (int i = 1; i < numOfBindVars; i++)
            {
                insert.append(",?");
            }
            insertStmnt = m_connection.prepareStatement(insert.append(")").toString());
        }
    }

    private int unifiedFields(int length)
    {
        // Counts the unified fields that a query of that length holds: with fields 1..2, length 1
        // gives 1 and length 0 gives 0.
        return Math.max(0, Math.min(endUnifiedField, length) - startUnifiedField + 1);
    }

    /** Stores a row for each time interval of the entity. */
    protected void insertIntoRepTable(Object[] ids, PerformanceData entityData) throws SQLException
    {
        entityData.first();
        do
        {
            // JDBC parameters count from 1 and the result row from 0.
            int i = 1;
            if (!isStoreToDB)
            {
                i = 0;
                resultRow = new Object[numOfBindVars];
                resultArray.add(resultRow);
            }
            for (int j = 0; j < ids.length; j++)
            {
                i = setColumn(i, ids[j]);
            }
            Calendar end = PerformanceData.getTimeIntervalStart(entityData.getTimestamp(), m_summaryLevel);
            PerformanceData.nextTimeInterval(end, m_summaryLevel);
            i = setColumn(i, entityData.getTimestamp());
            // The end is one second before the next interval starts.
            i = setColumn(i, new Timestamp(end.getTimeInMillis() - 1000));
            for (int f = startUnifiedField; f <= endUnifiedField; f++)
            {
                Object value = null;
                // A unified field takes its value from the first summary query that has a non-null
                // one, else null.
                for (int q = 1; value == null && q <= numberOfSummaryQueries; q++)
                {
                    if (f <= entityData.getSummaryDataLength(q))
                    {
                        value = entityData.getSummaryDataObject(q, f);
                    }
                }
                i = setColumn(i, value);
            }
            for (int q = 1; q <= numberOfSummaryQueries; q++)
            {
                for (int f = 1; f <= entityData.getSummaryDataLength(q); f++)
                {
                    // Unified fields are skipped here, as the loop above already set them.
                    if (f < startUnifiedField || f > endUnifiedField)
                    {
                        i = setColumn(i, entityData.getSummaryDataObject(q, f));
                    }
                }
            }
            for (int b = 1; b <= entityData.numOfBaselineQueries(); b++)
            {
                Object[] baseline = entityData.getBaselineDataArray(b);
                for (int f = 0; f < baseline.length; f++)
                {
                    i = setColumn(i, baseline[f]);
                }
            }
            // i is the next free column, where the report's own columns start.
            setAdditionalData(ids, entityData, i);
            if (isStoreToDB)
            {
                insertStmnt.executeUpdate();
            }
        }
        while (entityData.next());
    }

    private int setColumn(int i, Object value) throws SQLException
    {
        if (isStoreToDB)
        {
            PWUtil.setObject(insertStmnt, i, value);
        }
        else
        {
            resultRow[i] = value;
        }
        return i + 1;
    }

    protected void close() throws SQLException
    {
        if (insertStmnt != null)
        {
            insertStmnt.close();
            // Cleared so that a later run prepares the statement again.
            insertStmnt = null;
        }
    }

    /**
     * Reads a comma separated list into names, in order, and the place of each name.
     */
    protected void parseListString(String list, ArrayList<String> names, HashMap<String, Integer> ids)
    {
        // Blank entries are skipped: "a, ,b" gives a at 0 and b at 1. A repeated name is listed
        // twice and maps to its last place.
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens())
        {
            String name = st.nextToken().trim();
            if (name.length() > 0)
            {
                ids.put(name, new Integer(names.size()));
                names.add(name);
            }
        }
    }
}
