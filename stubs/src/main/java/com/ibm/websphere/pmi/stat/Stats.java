/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi.stat;

import com.ibm.websphere.management.statistics.Statistic;
import com.ibm.websphere.pmi.PmiModuleConfig;

/** The statistics of one PMI module instance in the older client API, with its sub-modules. */
public class Stats {

    private final String name;
    private final Statistic[] statistics;
    private final Stats[] subStats;
    private PmiModuleConfig config;

    public Stats(String name, com.ibm.websphere.pmi.stat.Statistic[] statistics, Stats[] subStats) {
        this.name = name;
        this.statistics = statistics;
        this.subStats = subStats;
    }

    public String getName() { return name; }

    /** The configuration of the module these statistics belong to. */
    public void setConfig(PmiModuleConfig config) { this.config = config; }

    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < statistics.length; i++) {
            names[i] = statistics[i].getName();
        }
        return names;
    }

    public Statistic[] getStatistics() { return statistics; }

    public Stats[] getSubStats() { return subStats; }
}
