/*
 * Declares a row whose cells are read and written by either column index or column name.
 */
package com.sydalia.javaperf.metrics.plugin.table;

public interface Row {


    public Object getObject(int index) ;

    public Object getObject(String columnName);

    public void setObject(int index,Object value);

    public void setObject(String columnName,Object value);

    public Object[] getKey() ;

}
