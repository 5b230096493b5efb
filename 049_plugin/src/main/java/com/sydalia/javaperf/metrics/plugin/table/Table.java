/*
 * Declares a table with named columns and per-column defaults, holding rows that are added from
 * value arrays, iterated, cleared, and looked up by primary key.
 */
package com.sydalia.javaperf.metrics.plugin.table;

import java.util.Iterator;

public interface Table {
    public int getColumnCount() ;

    public int getRowCount() ;

    public String getColumnName(int index);

    public String getDefaultColumnValue(int index) ;

    public Row add(Object[] rowData);

    public Iterator iterator();

    public void load(Table table);

    public void clear();

    public Row findByPrimaryKey(Object[] primaryKey);

}
