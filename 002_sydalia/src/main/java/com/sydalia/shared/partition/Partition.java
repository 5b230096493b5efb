package com.sydalia.shared.partition;

import java.sql.Timestamp;

/**
 * A time-bounded partition of a table for one instance and summary level; partitions can be
 * chained through the next partition.
 */
public class Partition {
	
	private Timestamp m_startDate = null;
	private Timestamp m_endDate = null;
	private String m_partitionName = null;
        /**
         * Null when the partition has no subpartition.
         */
        private String m_subPartitionName = null; 
	private String m_tableName = null;
	private int m_instance = 0;
	private int m_summaryLevel = 0;
	/**
	 * Forms a singly linked chain of partitions; null ends the chain.
	 */
	private Partition m_nextPartition = null;
        
	
	public Partition() {
	}
	
	/**
	 * @param partitionName
	 * @param tableName
	 * @param startDate
	 * @param endDate
	 * @param instance
	 * @param summaryLevel
	 * @param subPartitionName
	 */
	public Partition(String partitionName, String tableName, Timestamp startDate, Timestamp endDate, int instance, int summaryLevel, String subPartitionName) {
		m_partitionName = partitionName;
		m_tableName = tableName;
		m_startDate = startDate;
		m_endDate = endDate;
		m_instance = instance;
		m_summaryLevel = summaryLevel;
                m_subPartitionName = subPartitionName;
	}
	
	/**
	 * @return Returns the endDate.
	 */
	public Timestamp getEndDate() {
		return m_endDate;
	}
	/**
	 * @param date The endDate to set.
	 */
	public synchronized void setEndDate(Timestamp date) {
		m_endDate = date;
	}
	/**
	 * @return Returns the instance.
	 */
	public int getInstance() {
		return m_instance;
	}
	/**
	 * @param instance The instance to set.
	 */
	public synchronized void setInstance(int instance) {
		m_instance = instance;
	}
	/**
	 * @return Returns the partitionName.
	 */
	public String getPartitionName() {
		return m_partitionName;
	}
	/**
	 * @param name The partitionName to set.
	 */
	public synchronized void setPartitionName(String name) {
		m_partitionName = name;
	}
        /**
         * @param name The tableName to set.
         */
        public void setTableName(String name) {
                m_tableName = name;
        }
	/**
	 * @return Returns the table name
	 */
	public String getTableName() {
		return m_tableName;
	}
        
        /**
         * @return Returns the sub partition name
         */
        public String getSubPartitionName() {
                return m_subPartitionName;
        }
	/**
	 * @return Returns the startDate.
	 */
	public Timestamp getStartDate() { 
		return m_startDate;
	}
	/**
	 * @param date The startDate to set.
	 */
	public synchronized void setStartDate(Timestamp date) {
		m_startDate = date;
	}
	/**
	 * @return Returns the summaryLevel.
	 */
	public int getSummaryLevel() {
		return m_summaryLevel;
	}
	/**
	 * @param level The summaryLevel to set.
	 */
	public synchronized void setSummaryLevel(int level) {
		m_summaryLevel = level;
	}
	
	/**
	 * @return Returns the nextPartition.
	 */
	public Partition getNextPartition() {
		return m_nextPartition;
	}
	/**
	 * @param partition The nextPartition to set.
	 */
	public void setNextPartition(Partition partition) {
		m_nextPartition = partition;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Returns just the partition name, which can be null for an instance made with the
		// no-argument constructor.
		return m_partitionName;
	}
	
	
	
}
