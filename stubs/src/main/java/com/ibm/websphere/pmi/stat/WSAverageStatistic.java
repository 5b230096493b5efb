/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi.stat;

public interface WSAverageStatistic extends WSStatistic {

    long getCount();

    long getTotal();

    double getMean();

    long getMin();

    long getMax();
}
