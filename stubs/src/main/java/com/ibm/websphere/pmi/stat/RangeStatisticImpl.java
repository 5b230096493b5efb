/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;

/** A level that moves up and down: its current value, its low and high water marks and mean. */
public class RangeStatisticImpl implements Statistic, WSRangeStatistic {

    private final PmiDataInfo dataInfo;
    private long current;
    private long lowWaterMark;
    private long highWaterMark;
    private long samples;
    private long sum;

    public RangeStatisticImpl(PmiDataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    /** Sets the current value. */
    public void set(long value) {
        if (samples == 0 || value < lowWaterMark) lowWaterMark = value;
        if (samples == 0 || value > highWaterMark) highWaterMark = value;
        samples++;
        sum += value;
        current = value;
    }

    public int getId() { return dataInfo.getId(); }

    public String getName() { return dataInfo.getName(); }

    public PmiDataInfo getDataInfo() { return dataInfo; }

    public long getCurrent() { return current; }

    public long getLowWaterMark() { return lowWaterMark; }

    public long getHighWaterMark() { return highWaterMark; }

    /**
     * Each set value counts once in this mean; WebSphere weights a range statistic's mean by time.
     */
    public double getMean() { return samples == 0 ? 0 : (double) sum / samples; }
}
