/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;

/** A timed statistic: how many samples, their total, lowest and highest value. */
public class TimeStatisticImpl implements Statistic, WSTimeStatistic {

    private final PmiDataInfo dataInfo;
    private long count;
    private long total;
    private long min;
    private long max;

    public TimeStatisticImpl(PmiDataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    /** Adds one sample. */
    public void add(long value) {
        if (count == 0 || value < min) min = value;
        if (count == 0 || value > max) max = value;
        count++;
        total += value;
    }

    public int getId() { return dataInfo.getId(); }

    public String getName() { return dataInfo.getName(); }

    public PmiDataInfo getDataInfo() { return dataInfo; }

    public long getCount() { return count; }

    public long getTotal() { return total; }

    public double getMean() { return count == 0 ? 0 : (double) total / count; }

    public long getMin() { return min; }

    public long getMax() { return max; }
}
