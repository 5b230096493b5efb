package com.sydalia.fs.peri;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The performance data of one entity, one row a time interval. Each row holds a data array for
 * every summary query and every baseline query: the columns of the query's row after the entity ids
 * and the timestamp. A summary array starts with the entity's own columns (its names). The cursor
 * starts on the first row and stays within the rows: next and previous return false at the ends.
 */
public class PerformanceData
{
    private Object[] entityIds;
    /**
     * Data length of each summary query, indexed by query minus 1 and the same for every row.
     */
    private int[] summaryLengths;
    /** each row: Object[] { Timestamp, Object[][] summaries, Object[][] baselines, boolean[] baselineCompleted } */
    private ArrayList<Object[]> rows = new ArrayList<Object[]>();
    /**
     * Index of the current row. With no rows, every getter that reads a row throws.
     */
    private int pos = 0;

    PerformanceData(Object[] entityIds, int[] summaryLengths)
    {
        this.entityIds = entityIds;
        this.summaryLengths = summaryLengths;
    }

    void addRow(Timestamp time, Object[][] summaries, Object[][] baselines, boolean[] baselineCompleted)
    {
        rows.add(new Object[] { time, summaries, baselines, baselineCompleted });
    }

    int numOfRows()
    {
        return rows.size();
    }

    public Object[] getEntityIds()
    {
        return entityIds;
    }

    public boolean first()
    {
        pos = 0;
        // first and last return true even when there are no rows.
        return true;
    }

    public boolean last()
    {
        // With no rows this sets pos to -1. The retriever only keeps data that has rows.
        pos = rows.size() - 1;
        return true;
    }

    public boolean next()
    {
        // On the last row next returns false and leaves pos there. With 3 rows, pos goes 0, 1, 2,
        // then false.
        if (pos >= rows.size() - 1)
            return false;
        pos++;
        return true;
    }

    public boolean previous()
    {
        if (pos <= 0)
            return false;
        pos--;
        return true;
    }

    public Timestamp getTimestamp()
    {
        return (Timestamp) rows.get(pos)[0];
    }

    /** @return the day of the week of the current row, 1 for Monday to 7 for Sunday */
    public int getDayOfWeek()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(getTimestamp());
        // Uses the default time zone of Calendar.getInstance.
        return getDayOfWeek(c);
    }

    public int numOfSummaryQueries()
    {
        return summaryLengths.length;
    }

    public int numOfBaselineQueries()
    {
        // Read from the current row; every row has the same number of baseline queries.
        return ((Object[][]) rows.get(pos)[2]).length;
    }

    /** @param query the summary query, from 1 */
    public Object[] getSummaryDataArray(int query)
    {
        // Queries count from 1, so query 1 is index 0.
        return ((Object[][]) rows.get(pos)[1])[query - 1];
    }

    public int getSummaryDataLength(int query)
    {
        return summaryLengths[query - 1];
    }

    /** @param field the column of the summary array, from 1 */
    public Object getSummaryDataObject(int query, int field)
    {
        return getSummaryDataArray(query)[field - 1];
    }

    public String getSummaryDataString(int query, int field)
    {
        Object value = getSummaryDataObject(query, field);
        return value == null ? null : value.toString();
    }

    /** @return the value as a number, 0 when it is null */
    public double getSummaryDataDouble(int query, int field)
    {
        return toDouble(getSummaryDataObject(query, field));
    }

    public int getSummaryDataInt(int query, int field)
    {
        // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Null gives 0.
        return (int) getSummaryDataDouble(query, field);
    }

    /** @param query the baseline query, from 1 */
    public Object[] getBaselineDataArray(int query)
    {
        return ((Object[][]) rows.get(pos)[2])[query - 1];
    }

    public Object getBaselineDataObject(int query, int field)
    {
        return getBaselineDataArray(query)[field - 1];
    }

    public double getBaselineDataDouble(int query, int field)
    {
        return toDouble(getBaselineDataObject(query, field));
    }

    /** @return true when the baseline query had no row for this interval, so its values were filled in */
    public boolean baselineDataIsCompleted(int query)
    {
        return ((boolean[]) rows.get(pos)[3])[query - 1];
    }

    private static double toDouble(Object value)
    {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        // Text that is not a number throws NumberFormatException.
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

    /**
     * The start of the time interval of the summary level that holds the date: its hour (H, G), day
     * (D), week from Monday (W), month (M) or quarter (Q).
     */
    public static Calendar getTimeIntervalStart(Timestamp date, String summaryLevel)
    {
        // Intervals follow the local calendar, so a daily interval across a daylight saving change
        // is 23 or 25 hours.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        // H and G keep the hour; only minutes, seconds and milliseconds are cleared.
        if (summaryLevel.equals("H") || summaryLevel.equals("G"))
            return c;
        // Every other level starts at midnight, so an unknown level, like D, gives the day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        if (summaryLevel.equals("W"))
            c.add(Calendar.DAY_OF_MONTH, 1 - getDayOfWeek(c));
        else if (summaryLevel.equals("M") || summaryLevel.equals("Q"))
        {
            c.set(Calendar.DAY_OF_MONTH, 1);
            if (summaryLevel.equals("Q"))
                c.add(Calendar.MONTH, -(c.get(Calendar.MONTH) % 3));
        }
        return c;
    }

    /** Moves an interval start to the start of the next interval of the summary level. */
    public static void nextTimeInterval(Calendar c, String summaryLevel)
    {
        // Any level other than H, G, W, M or Q steps one day, matching the day start above.
        if (summaryLevel.equals("H") || summaryLevel.equals("G"))
            c.add(Calendar.HOUR_OF_DAY, 1);
        else if (summaryLevel.equals("W"))
            c.add(Calendar.DAY_OF_MONTH, 7);
        else if (summaryLevel.equals("M"))
            c.add(Calendar.MONTH, 1);
        else if (summaryLevel.equals("Q"))
            c.add(Calendar.MONTH, 3);
        else
            c.add(Calendar.DAY_OF_MONTH, 1);
    }

    /** @return 1 for Monday to 7 for Sunday, weeks starting on Monday as the reports' do */
    public static int getDayOfWeek(Calendar c)
    {
        // Calendar counts Sunday as 1. Sunday gives (1 + 5) % 7 + 1 = 7, Monday (2 + 5) % 7 + 1 =
        // 1, and Saturday (7 + 5) % 7 + 1 = 6.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }
}
