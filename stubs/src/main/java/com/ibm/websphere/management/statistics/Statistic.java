/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.management.statistics;

/** A named statistic of a PMI module. */
public interface Statistic {

    String getName();
}
