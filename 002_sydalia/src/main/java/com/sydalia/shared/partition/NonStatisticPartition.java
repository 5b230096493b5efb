/*
 * Holds the table, partition column, value and method for one partition, and derives the partition
 * name once, in the constructor. The name is characters 3 to 6 of the table name, then "_", then
 * the value's text. Timestamp values are cut to their first 19 characters, and '-', ':' and space
 * become '_'. The setters below change single fields and never rebuild the name.
 */
package com.sydalia.shared.partition;

import java.sql.Timestamp;

public class NonStatisticPartition {
    private String m_partitionName=null;
    private String m_tableName=null;
    private String m_partitionColumnName=null;
    private Object m_partitionColumnValue=null;
    private String m_partitionMethod= null;

    /**
     * @param tableName
     * @param partitionColumnName
     * @param partitionColumnValue
     * @param partitionMethod
     */
    public NonStatisticPartition(String tableName,
            String partitionColumnName, Object partitionColumnValue,
            String partitionMethod){
        
        m_tableName = tableName; 
        m_partitionColumnName = partitionColumnName; 
        m_partitionColumnValue = partitionColumnValue; 
        m_partitionMethod= partitionMethod;
        setPertitionName();
    }
    
    
    
    /**
     * Builds the partition name from the table prefix and the partition value.
     */
    private void setPertitionName() {
        // Takes characters at indexes 3 to 6, so the table name must be at least 7 characters long
        // or this throws StringIndexOutOfBoundsException. For example, "XYZORDERS" gives "ORDE".
        String tablePrefix = m_tableName.substring(3,7);
        String suffix;
        // A null partition value throws NullPointerException here, before the Timestamp check.
        suffix = m_partitionColumnValue.toString();
        if (m_partitionColumnValue instanceof Timestamp) {
            // Timestamp.toString has the form "yyyy-mm-dd hh:mm:ss.fffffffff". The first 19
            // characters drop the fraction, and the replacements give "yyyy_mm_dd_hh_mm_ss".
            suffix = m_partitionColumnValue.toString().substring(0, 19).replace('-', '_').replace(':', '_')
                    .replace(' ', '_');
        }
        m_partitionName = new StringBuffer().append(tablePrefix).append("_")
                .append(suffix).toString();
    }

    public void setPartitionName(String partitionName) {
        this.m_partitionName = partitionName;
    }

    /**
     * Changing the table name or value with these setters leaves m_partitionName as the
     * constructor computed it; only setPartitionName changes it.
     */
    public void setTableName(String tableName) {
        this.m_tableName = tableName;
    }

    public void setPartitionColumnName(String partitionColumnName) {
        this.m_partitionColumnName = partitionColumnName;
    }

    public void setPartitionColumnValue(Object partitionColumnValue) {
        this.m_partitionColumnValue = partitionColumnValue;
    }

    /**
     * @return Returns the partition name.
     */
    public String getPartitionName() {
        return m_partitionName;
    }
    public String getPartitionColumnName() {
        return m_partitionColumnName;
    }

    
    /**
     * @return Returns the table name.
     */
    public String getTableName() {
        return m_tableName;
    }
    /**
     * @return Returns the patition value.
     */
    public Object getPatitionValue() {
        return m_partitionColumnValue;
    }

    /**
     * @return Returns the partitionMethod.
     */
    public String getPartitionMethod() {
        return m_partitionMethod;
    }
  
}
