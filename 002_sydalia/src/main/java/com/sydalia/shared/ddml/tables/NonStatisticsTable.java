package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Timestamp;
import java.util.List;

import org.jdom.Element;

/**
 * Base class for tables that are not statistics tables.
 */
public abstract class NonStatisticsTable extends Table {	
	
	/**
	 * Holds the parsed clear-deleted-instance-data flag; false unless setClearDeletedInstanceData
	 * reads a value that converts to true.
	 */
	protected boolean m_clearDeletedInstanceData;

	/**
	 * Create a new NonStatisticsTable object.
	 * 
	 * @param inputTable XML element that defined the given table
	 */
	public NonStatisticsTable(Element inputTable) {
		super(inputTable);
		String tSize = inputTable.getAttributeValue("tablespace-size");
		if (tSize != null && tSize.length() > 0) {
			setTablespaceSize(tSize);
		}
		// Runs after the tablespace size is applied so the tablespace is chosen with that size; an
		// empty or missing attribute keeps whatever size the parent set.
		setTablespace();
	}

	/**
	 * Returns the attribute names that are valid for this table.
	 * Extends the parent's list with the version, partitioning and
	 * clear-deleted-instance-data attributes.
	 * <p>
	 * @return List
	 */
	protected List<String> getValidAttributesNames() {
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add("version-greater");
		addValidAttribute.add("version-less");
		addValidAttribute.add("version-greater-equal");
		addValidAttribute.add("partition-column");
		addValidAttribute.add("partition-by");
		addValidAttribute.add("clear-deleted-instance-data");
		return addValidAttribute;
	}
	
	/**
	 * Set the partition column for a table.
	 * 
	 * @param partCol the partition column
	 */
	protected void setPartitionColumn(String partCol) {
		// Null or empty input leaves the current partition column unchanged, so a missing
		// attribute never clears a column set earlier.
		if (partCol != null && partCol.length() > 0)
			partitionColumn = partCol;
	}
	
	
	/**
	 * Set the partitioning method used for a table.
	 * 
	 * @param partBy the partition method
	 */
	protected void setPartitionMethod(String partBy) {
		if (partBy != null) {
			// Only RANGE, LIST and HASH are kept, stored upper-case because later code compares
			// with equals; any other value falls back to LIST.
			if (partBy.equalsIgnoreCase("RANGE") || partBy.equalsIgnoreCase("LIST") || partBy.equalsIgnoreCase("HASH")) {
				partitionBy = EnhancedString.upper(partBy);
			} else
				partitionBy = "LIST";
		} else if (partitionColumn != null) // if no by is specified then default is to do a list partitioning
			partitionBy = "LIST";
	}
	
	protected void setClearDeletedInstanceData(String attributeValue) {
		if (attributeValue != null) {
			// A value the converter rejects is treated as false instead of failing table
			// construction; null is also false.
			try {
				m_clearDeletedInstanceData = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
			} catch (IllegalArgumentException e) {
				m_clearDeletedInstanceData = false;
			}
		} else 
			m_clearDeletedInstanceData = false;
	}
	
	protected boolean clearDeletedInstanceData() {
		return m_clearDeletedInstanceData;
	}
	
	/**
	 * Get the DDL statement for creating the current table.
	 * 
	 * @param iDbms 			name of dbms for which DDL is done
	 * @param version 			The db schema version for which DDL is done.
	 * @param usePartition		true - use partitioning in table DDL
	 * 							false - do not use partitioning in table DDL
	 * @param delimiter 		DDL offset delimiter
	 * @param indentation 		charcters to indent sql text with, if needed
	 * @param inScript			boolean to check if it is part of a unix shell script
	 * @param tableName			name of the table newTableName
	 * @param externalTable		true - external table
	 * 							false - normal table
	 * @param installationType	Used for internal applications installations only.  Leave blank for external.
	 * @return DDL statement for creating the table - returns "" if table is not
	 * supported for specified DBMS or installation type
	 */
	public String getDDL(String iDbms, String version, boolean usePartition,
						String delimiter, String indentation,
						boolean inScript, String tableName, 
						boolean externalTable,
						String installationType) {

		// A table tied to one DBMS or installation type yields empty DDL for any other, so callers
		// can concatenate results for every table.
		if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(iDbms)) {
			return "";
		}
		if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType)) {
			return "";
	   	}
		
		StringBuffer createTableStrBuf = new StringBuffer();
		
		if (partitionColumn != null) {				
			// SQL Server composite range partitioning needs its partition function and scheme to
			// exist before the table that is created on the scheme, so they are appended first.
			if (partitionBy.equals("RANGE") && iDbms.equalsIgnoreCase("mssql") && PartitionUtilitySQLServer.isCompositePartition(version,iDbms,usePartition)) {
				createTableStrBuf.append(PartitionUtilitySQLServer.getPFCreateByDateStmt(iDbms, version,getName(), delimiter, indentation, inScript));
				createTableStrBuf.append(PartitionUtilitySQLServer.getPSCreateByDateStmt(iDbms, version,getName(), delimiter, indentation, inScript));
			}
		}
			
		createTableStrBuf.append(super.getDDL(iDbms, version, usePartition, 
				delimiter, indentation, inScript, tableName, externalTable, installationType));		
		
		// Any table whose name contains PS_PE also gets a second table with the same definition
		// named <name>_STAGING.
		if (m_name != null && m_name.contains("PS_PE")) {
			String stagingTable = new StringBuffer().append(m_name).append("_STAGING").toString();	
			createTableStrBuf.append(super.getDDL(iDbms, version, usePartition, 
				delimiter, indentation, inScript, stagingTable, externalTable, installationType));
		}

		return createTableStrBuf.toString();
	}
	
	/**
	 * Get the partitioning substring for this table, used as part of the DDL.
	 * 
	 * @param dbms the name of dbms for which DDL is done
	 * @param version version for the schema
	 * @param usePartition whether to use partition in table DDL
	 * @return partitioning substring for this table's DDL
	 */

	public String getPartitioning(String dbms, String version, boolean usePartition) {
		String partitionStr = ""; 
		
		// Partitioning text is produced only when partitioning is requested and a partition column
		// is set; otherwise the result is empty.
		if (usePartition && partitionColumn != null) {
			if (dbms.equalsIgnoreCase("oracle")) {
				// partitionBy is compared case-sensitively here, relying on setPartitionMethod
				// having stored it upper-case.
				if (partitionBy.equals("LIST")) {
					partitionStr = new StringBuffer().append("\nPARTITION BY LIST(").append(
						partitionColumn).append(")(\n").append("PARTITION ").append(m_shortcut).append(
						"_DEFAULT_PART VALUES (NULL)").append(")").toString();
				} else if (partitionBy.equals("RANGE")) {
					// Current time shifted back by the configured hour offset.
					
					Timestamp currentTime = new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));

					// Adds one sec to the currentTime, as the time stamps accessed are exclusive and not inclusive 
					// so, to include the last time stamp we add 1 sec to the end of current day.
					Timestamp partitionHighValueTimestamp = DateUtil.addSecs(DateUtil.getEndOfDayInLocalTime(currentTime), 1);
					
					// Get rid of nanoseconds from the partition high value timestamp. that should give the timestamp in form 
					// yyyy-mm-dd hh:mm:ss.
					// Replace ':' by '_' to ensure that the name is a valid for Oracle
					String partitionName = new StringBuffer().append(m_shortcut).append("_").append(
						(partitionHighValueTimestamp.toString().substring(0, 19).replace('-', '_').replace(':', '_').replace(' ', '_'))).toString();

					// The table starts with a single range partition whose bound is the end of the
					// current day plus one second, e.g. a day ending 23:59:59 gives a bound at
					// 00:00:00 of the next day and a name like <shortcut>_yyyy_mm_dd_00_00_00.
					partitionStr = new StringBuffer().append("\nPARTITION BY RANGE(").append(
						partitionColumn).append(")(\n").append("PARTITION ").append(partitionName).append(
						" VALUES LESS THAN (").append(OracleDateUtil.getOracleToDate(partitionHighValueTimestamp)).append(")").append(")").toString();
				} else if (partitionBy.equals("HASH")) {
					partitionStr = new StringBuffer().append("\nPARTITION BY HASH(").append(
						partitionColumn).append(")(\n").append("PARTITION ").append(m_shortcut).append(
						"_DEFAULT_PART)").toString();
				}
			} else if (dbms.equalsIgnoreCase("mssql") &&  PartitionUtilitySQLServer.isCompositePartition(version,dbms,usePartition) && partitionBy.equals("RANGE")){
			 
				StringBuffer str = new StringBuffer("");
					
				// On SQL Server the table is placed on the partition scheme named by
				// getPartitionSchemeName, keyed by the partition column.
				str.append(" on "); 
				str.append(getPartitionSchemeName());
				str.append(" (");
				str.append(partitionColumn);
				str.append(") ");
				partitionStr = str.toString();
		 	}
		}
		return partitionStr;
	}
	
	public String getPartitionSchemeName() {
		return new StringBuffer().append(getName()).append("_PARTITION_SCHEMA").toString();
	}
	
	public  String getPartitionFunctionName() {
		return new StringBuffer().append(getName()).append("_PARTITION_FUNC").toString();
	}
	
	
	public String getDBMSSpecificDDLTableOnly(String dbms, String version, boolean usePartition,
						String delimiter, String indentation,
						boolean inScript, String partitionLevel,
						String tableName, boolean externalTable,
						boolean getSubstitute, String installationType)
				throws PssInternalException {
		// Returns empty when no upgrade is required for this DBMS, installation type and version,
		// so nothing is emitted for such tables.
		if (!isUpgradeRequired(dbms, installationType, version)) {
			return "";
		}

		StringBuffer createTablesStrBuf = new StringBuffer();

		createTablesStrBuf.append(super.getDDL(dbms, version, usePartition, 
				delimiter, indentation, inScript, tableName, externalTable, installationType));									

		if (getSubstitute) {
			// With getSubstitute set, the DDL is passed through DdmlFilesReader.getSubstituted
			// before it is returned.
			return DdmlFilesReader.getSubstituted(createTablesStrBuf.toString());
		} else {
		
			return createTablesStrBuf.toString();
		} 
	}
	
	
		/**
		 * Get the tablespace to use for the table.
		 * Overrides Table's getTablespace().
		 * 
		 * @param dbms 			The dbms being used.
		 * @param version 		The db schema version.
		 * @param usePartitions	Are partitions used?
		 * @return The tablespace that should be used for the table
		 */
		public String getTablespace(String dbms, String version, boolean usePartitions) {
			
			if(!dbms.equalsIgnoreCase("mssql"))
				return super.getTablespace(dbms, version, usePartitions);
		
			if (PartitionUtilitySQLServer.isCompositePartition(version,dbms,usePartitions)) 
				return super.getTablespace(dbms, version, usePartitions);
			
			return super.getTablespace(dbms, version, usePartitions);
		}

	/**
	 * Find the filegroup clause which should be added for this table.
	 * If partitions are used and there's a partition column, no
	 * filegroup clause is added.
	 * 
	 * @param usePartition	true - use partitions if applicable
	 * 						false - do not use partitions even if they can be applied
	 * @return	The filegroup clause to use, or "" for partitioned tables
	 */
	protected String getSpecificFileGroupClause(boolean usePartition) {
	
		// A partitioned table is placed by its partition scheme, so no filegroup clause is added
		// for it.
		if (usePartition && partitionColumn != null) {	
			return "";
		} else {
			return super.getSpecificFileGroupClause(usePartition);
		}
	}
}
