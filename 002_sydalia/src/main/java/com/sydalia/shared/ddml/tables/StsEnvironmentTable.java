package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.partition.PartitionUtilitySQLServer;

import org.jdom.Element;

/**
 * Instances of this class represent environmental tables.
 * 
 */
public class StsEnvironmentTable extends StsTable {
	
	protected static String[][] mandatoryColumns = {
			{ "ENV_ID", "INTEGER", "IDENTIFIER", "9", "FALSE" },
			{ "TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE" },
			{ "RECIEVED_TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE" }
    };
	
	/**
	 * Create a new StsEnvironmentTable based on table in input Element tag.
	 * 
	 * @param inputTable XML element that defined the given table
	 */
	public StsEnvironmentTable(Element inputTable) {
		super(inputTable);
	}
	
	/**
	 * Returns the name of the column that conatins the instance id, for env tables
	 * of this subtype this is the column named <SHORTCUT>_ENV_ID.
	 * 
	 * @return <SHORTCUT>_ENV_ID
	 */
	public String getInstanceColumnName() {
		// Environment tables identify instances by the ENV_ID column, one of the mandatory
		// columns, prefixed with the shortcut.
		return new StringBuffer().append(getShortcut()).append("_ENV_ID").toString();
	}
	
	/**
	 * Get the type of sts environment table this is.
	 * @return		"ENVIRONMENT"
	 */
	public String getTableType() {
		return "ENVIRONMENT";
	}
	
	/**
	 * Get the tablespace to use for the table.
	 * For mssql with composite partitioning no tablespace is used.
	 * 
	 * @param dbms 			The dbms being used.
	 * @param version 		The db schema version.
	 * @param usePartitions	true - use partitioning in table DDL
	 * 						false - do not use partitioning in table DDL
	 * @return The tablespace that should be used for the table, otherwise ""
	 */
	public String getTablespace(String dbms, String version, boolean usePartitions) {
		if(!dbms.equalsIgnoreCase("mssql"))
			return super.getTablespace(dbms, version, usePartitions);
		// With SQL Server composite partitioning the table is placed by its partition scheme, so
		// no tablespace is returned.
		if (PartitionUtilitySQLServer.isCompositePartition(version,dbms,usePartitions)) 
			return "";
		return super.getTablespace(dbms, version, usePartitions);
	}	
}
