/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.pmi.PmiDataInfo;

/** A counter. */
public class CountStatisticImpl implements Statistic, WSCountStatistic {

    private final PmiDataInfo dataInfo;
    private long count;

    public CountStatisticImpl(PmiDataInfo dataInfo, long count) {
        this.dataInfo = dataInfo;
        this.count = count;
    }

    public int getId() { return dataInfo.getId(); }

    public String getName() { return dataInfo.getName(); }

    public PmiDataInfo getDataInfo() { return dataInfo; }

    public long getCount() { return count; }
}
