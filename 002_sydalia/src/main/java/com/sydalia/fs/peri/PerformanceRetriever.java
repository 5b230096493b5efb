package com.sydalia.fs.peri;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Runs a performance query list and joins its rows into one PerformanceData an entity, in the
 * order the entities first come. A row of each query holds the entity ids, the timestamp and then
 * its data columns. Rows go to the interval of the summary level that holds their timestamp; the
 * entity gets every interval from the start to the end of the report and every interval that one of
 * its rows falls in. A summary query joined "left" keeps only the intervals that a baseline query
 * has a row for, one joined "right" only those that it has a row for itself.
 * <p>
 * Where a summary query has no row for an interval, its fields are completed: by the value of its
 * next row (else the previous one), of its previous row (else the next one), or by a constant, as
 * the completion algorithms set for the fields say; the constant stands in when the query has no
 * row for the entity at all. Other fields get 0 when numeric, else null. A missing baseline row gets
 * the same defaults and is marked completed.
 */
public class PerformanceRetriever
{
    /**
     * Completion kinds, stored at index 3 of each completion.
     */
    private static final int NEXT_VALUE = 0;
    private static final int PREV_VALUE = 1;
    private static final int CONSTANT = 2;

    private PerformanceQueryList queryList;
    private int numberOfEntityIds;
    private Timestamp startDate;
    private Timestamp endDate;
    private String summaryLevel;
    /** each {Integer queryId, Integer startField, Integer endField, Integer type, Double constant}; a later one wins */
    private ArrayList<Object[]> completions = new ArrayList<Object[]>();
    private ArrayList<PerformanceData> entitiesData = new ArrayList<PerformanceData>();
    /**
     * entitiesData is never cleared, so calling retrieve again appends a second set after the
     * entities already there.
     */
    private int nextEntity = 0;

    public PerformanceRetriever(PerformanceQueryList queryList, int numberOfEntityIds,
            Timestamp startDate, Timestamp endDate, String summaryLevel)
    {
        this.queryList = queryList;
        this.numberOfEntityIds = numberOfEntityIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.summaryLevel = summaryLevel;
    }

    public int numOfSummaryQueries()
    {
        return queryList.numberOfSummaryQueries();
    }

    /** Fields startField to endField of a summary query (both from 1) take the next row's values. */
    public void setCompletionAlgorithmNextValue(int queryId, int startField, int endField, Double cnst)
    {
        // cnst is used when neither neighbour row exists. It may be null, leaving the field null.
        completions.add(new Object[] { queryId, startField, endField, NEXT_VALUE, cnst });
    }

    public void setCompletionAlgorithmPrevValue(int queryId, int startField, int endField, Double cnst)
    {
        completions.add(new Object[] { queryId, startField, endField, PREV_VALUE, cnst });
    }

    public void setCompletionAlgorithmConstant(int queryId, int startField, int endField, Double cnst)
    {
        completions.add(new Object[] { queryId, startField, endField, CONSTANT, cnst });
    }

    /**
     * Runs the queries and joins their rows by entity and interval.
     */
    public void retrieve() throws SQLException
    {
        // Result set q is baseline q while q < numBase; after that it is summary query q - numBase
        // + 1.
        ResultSet[] results = queryList.executeQueries();
        int numBase = queryList.numberOfBaselineQueries();
        int[] lengths = new int[results.length];
        boolean[][] numeric = new boolean[results.length][];
        // entity ids -> interval start -> the data array of each query (baselines first)
        Map<List<Object>, TreeMap<Long, Object[][]>> entities = new LinkedHashMap<List<Object>, TreeMap<Long, Object[][]>>();
        for (int q = 0; q < results.length; q++)
        {
            ResultSetMetaData meta = results[q].getMetaData();
            // Data columns follow the ids and the timestamp: 2 ids in 7 columns leave 7 - 2 - 1 =
            // 4.
            lengths[q] = meta.getColumnCount() - numberOfEntityIds - 1;
            numeric[q] = new boolean[lengths[q]];
            for (int f = 0; f < lengths[q]; f++)
                numeric[q][f] = isNumeric(meta.getColumnType(numberOfEntityIds + 2 + f));
            while (results[q].next())
            {
                Object[] ids = new Object[numberOfEntityIds];
                for (int i = 0; i < numberOfEntityIds; i++)
                    ids[i] = getObject(results[q], i + 1, meta);
                Object[] values = new Object[lengths[q]];
                for (int f = 0; f < lengths[q]; f++)
                    values[f] = getObject(results[q], numberOfEntityIds + 2 + f, meta);
                Long time = new Long(PerformanceData.getTimeIntervalStart(
                        results[q].getTimestamp(numberOfEntityIds + 1), summaryLevel).getTimeInMillis());
                // Arrays.asList compares by element. Ids read by getObject are all Double when
                // numeric, so an INTEGER id in one query matches a DECIMAL id in another.
                TreeMap<Long, Object[][]> rows = entities.get(Arrays.asList(ids));
                if (rows == null)
                {
                    rows = new TreeMap<Long, Object[][]>();
                    entities.put(Arrays.asList(ids), rows);
                }
                Object[][] row = rows.get(time);
                if (row == null)
                {
                    row = new Object[results.length][];
                    rows.put(time, row);
                }
                // A second row of the same query in the same interval replaces the first.
                row[q] = values;
            }
        }
        TreeSet<Long> reportIntervals = new TreeSet<Long>();
        Calendar c = PerformanceData.getTimeIntervalStart(startDate, summaryLevel);
        // c is an interval start no later than endDate, so the interval holding endDate is
        // included. At level D, from the 1st at 10:00 to the 3rd at 00:00, this gives the 1st, 2nd
        // and 3rd.
        for (; !c.getTime().after(endDate); PerformanceData.nextTimeInterval(c, summaryLevel))
            reportIntervals.add(new Long(c.getTimeInMillis()));

        String[] joinType = queryList.summaryQueriesJoinType();
        int[] summaryLengths = Arrays.copyOfRange(lengths, numBase, lengths.length);
        for (Map.Entry<List<Object>, TreeMap<Long, Object[][]>> entity : entities.entrySet())
        {
            TreeMap<Long, Object[][]> rows = entity.getValue();
            // The entity's own intervals are added, so its rows outside the report range still
            // show.
            TreeSet<Long> intervals = new TreeSet<Long>(reportIntervals);
            intervals.addAll(rows.keySet());
            PerformanceData data = new PerformanceData(entity.getKey().toArray(), summaryLengths);
            for (Long time : intervals)
            {
                Object[][] row = rows.get(time);
                // A dropped interval gives no row at all, even inside the report range.
                if (!isJoined(row, numBase, joinType))
                    continue;
                Object[][] baselines = new Object[numBase][];
                boolean[] completed = new boolean[numBase];
                Object[][] summaries = new Object[lengths.length - numBase][];
                for (int q = 0; q < lengths.length; q++)
                {
                    // row is null for a report interval the entity has no data in.
                    Object[] values = row == null ? null : row[q];
                    if (values == null)
                        values = complete(rows, time, q, q - numBase + 1, q < numBase, numeric[q]);
                    if (q < numBase)
                    {
                        baselines[q] = values;
                        // true exactly when the baseline values were filled in.
                        completed[q] = row == null || row[q] == null;
                    }
                    else
                        summaries[q - numBase] = values;
                }
                data.addRow(new Timestamp(time.longValue()), summaries, baselines, completed);
            }
            // An entity whose intervals were all dropped by the joins is left out.
            if (data.numOfRows() > 0)
                entitiesData.add(data);
        }
    }

    /**
     * @return the data of the next entity, null after the last one
     */
    public PerformanceData nextEntity()
    {
        return nextEntity < entitiesData.size() ? entitiesData.get(nextEntity++) : null;
    }

    private static boolean isJoined(Object[][] row, int numBase, String[] joinType)
    {
        boolean hasBaseline = false;
        // Any one baseline row is enough for a left join.
        for (int b = 0; row != null && b < numBase; b++)
            hasBaseline |= row[b] != null;
        for (int s = 0; s < joinType.length; s++)
        {
            if (joinType[s].equalsIgnoreCase("left") && !hasBaseline)
                return false;
            // "full", or any type other than left and right, never drops an interval.
            if (joinType[s].equalsIgnoreCase("right") && (row == null || row[numBase + s] == null))
                return false;
        }
        return true;
    }

    private Object[] complete(TreeMap<Long, Object[][]> rows, Long time, int q, int queryId,
            boolean isBaseline, boolean[] numeric)
    {
        Object[] values = new Object[numeric.length];
        Object[] next = null;
        Object[] prev = null;
        // Finds the nearest later and earlier rows that hold this query, skipping rows where only
        // other queries have data.
        for (Object[][] row : rows.tailMap(time, false).values())
            if ((next = row[q]) != null)
                break;
        for (Object[][] row : rows.headMap(time, false).descendingMap().values())
            if ((prev = row[q]) != null)
                break;
        for (int f = 0; f < values.length; f++)
        {
            // 0 or null is kept for baselines and for fields no completion covers.
            values[f] = numeric[f] ? new Double(0) : null;
            Object[] completion = isBaseline ? null : completionOf(queryId, f + 1);
            if (completion == null)
                continue;
            int type = ((Integer) completion[3]).intValue();
            // PREV_VALUE and CONSTANT both put prev first, but CONSTANT never reads first or
            // second.
            Object[] first = type == NEXT_VALUE ? next : prev;
            Object[] second = type == NEXT_VALUE ? prev : next;
            // With NEXT_VALUE and no later row, the previous row's field is used. With neither
            // row, the constant is used, which may be null.
            if (type != CONSTANT && first != null)
                values[f] = first[f];
            else if (type != CONSTANT && second != null)
                values[f] = second[f];
            else
                values[f] = completion[4];
        }
        return values;
    }

    private Object[] completionOf(int queryId, int field)
    {
        // Scans from the newest, so a later setting wins on the fields it covers. Constant on
        // fields 1-5, then next value on 3-4, leaves 3-4 taking the next value.
        for (int i = completions.size() - 1; i >= 0; i--)
        {
            Object[] completion = completions.get(i);
            if (((Integer) completion[0]).intValue() == queryId && ((Integer) completion[1]).intValue() <= field
                    && field <= ((Integer) completion[2]).intValue())
                return completion;
        }
        return null;
    }

    private static boolean isNumeric(int sqlType)
    {
        switch (sqlType)
        {
            // Integer types count as numeric, so they are read as Double: 42 becomes 42.0.
            case Types.BIGINT: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.INTEGER:
            case Types.NUMERIC: case Types.REAL: case Types.SMALLINT: case Types.TINYINT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads a column as the reports use it: numbers as Double, dates and times as Timestamp, the
     * rest as the driver gives it.
     */
    public static Object getObject(ResultSet rs, int column, ResultSetMetaData meta) throws SQLException
    {
        int type = meta.getColumnType(column);
        Object value;
        if (isNumeric(type))
            value = new Double(rs.getDouble(column));
        else if (type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP)
            value = rs.getTimestamp(column);
        else
            value = rs.getObject(column);
        // wasNull refers to the column just read, so SQL NULL gives null instead of getDouble's
        // 0.0.
        return rs.wasNull() ? null : value;
    }
}
