package com.sydalia.javaperf.metrics.plugin.connector;

import com.sydalia.javaperf.metrics.plugin.table.Table;

/**
 * A class that provides access to tables maintained by a Collector.
 * @see Collector
 * @see Table
 */
public interface Database {

    /**
     * Returns the previous version of the table for the specified
     * table name.
     * @param name the name of the table.
     * @return the table, if exists; otherwise null.
     */
    Table getPreviousTable(String name);

    /**
     * Returns the current version of the table for the specified
     * table name.
     * @param name the name of the table.
     * @return the table, if exists; otherwise null.
     */
    Table getCurrentTable(String name);
}
