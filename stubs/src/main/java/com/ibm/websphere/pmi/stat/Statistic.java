/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi.stat;

/** A statistic of the older PMI client API, which carries its data info. */
public interface Statistic extends com.ibm.websphere.management.statistics.Statistic, WSStatistic {
}
