/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.pmi.PmiModuleConfig;

/** The statistics of one PMI module instance, with those of its sub-modules. */
public interface WSStats {

    String getName();

    String getStatsType();

    void setConfig(PmiModuleConfig config);

    WSStatistic[] getStatistics();

    WSStats[] getSubStats();
}
