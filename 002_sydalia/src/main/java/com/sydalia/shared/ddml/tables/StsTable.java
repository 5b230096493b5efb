package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom.Element;

/**
 * This class handles STS tables.
 * The STS table has distinct suffix StsTable.TABLE_NAME_SUFFIX ("_S").
 * The instance id column is named <the_table_shortcut>_PWII_INSTANCE_ID in order to allow
 * approaching the column by the regular column name.
 */
public class StsTable extends StatisticsTable {
    protected static final String TABLE_NAME_SUFFIX = "_S";
    protected static final int TIMESLICE_MILLIS = 900000;
	public static final String instIdS = "_PWII_INSTANCE_ID";
    protected static String[][] mandatoryColumns = {
    		{"PWII_INSTANCE_ID", "INTEGER", "IDENTIFIER", "9", "FALSE"},
            {"TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE"},
            {"RECIEVED_TIMESTAMP", "TIMESTAMP", "DATE", null, "FALSE"} 
            };
    
    public StsTable(Element inputTable)
    {
        super(inputTable);
        tbsSize = "sts";
    }
 
    /**
     * Returns the valid attribute names applicable to this class.
     */
    protected List<String> getValidAttributesNames()
    {
        List<String> addValidAttribute = super.getValidAttributesNames();

        return addValidAttribute;
    }
    
    protected void validate(Element table)
    {
        super.validate(table);
        
        // sts tables always go to the sts tablespace
        setTablespaceSize("sts");
        // the tablespace is set after setting the tablespace size
        setTablespace();
        // Add clustered index if it's STS and we are on MS SQL Server
        if(DdmlFileReader.dbms.equals("mssql"))
        {
        	Element uniqueIndex = new Element("index-definition");
        	// The name carries the "_S" suffix and is checked below so that validating twice does
        	// not add the same clustered index again.
        	String indexName = "IW_" + getShortcut() + "_CLUS" + "_S";
        	uniqueIndex.setAttribute("name", indexName);
        	uniqueIndex.setAttribute("unique", "FALSE");
        	uniqueIndex.setAttribute("primary", "FALSE");
        	uniqueIndex.setAttribute("clustered", "TRUE");
        	uniqueIndex.setAttribute("sts-only-index", "TRUE");
        	// The clustered key is instance id then timestamp, both ascending, matching the
        	// subpartition and range keys used for partitioning.
        	uniqueIndex.setAttribute("columns-order", 
        					getInstanceColumnName() + " " +
        		            "ASC" + " " +
        		            getShortcut() + "_TIMESTAMP" + " " +
        		            "ASC");
        	Index ind = IndicesFactory.createIndex(uniqueIndex, this);
        	// Check if an index with this name exists in the indexes vector
        	Index existInd = getIndex(indexName, "mssql");
        	if (existInd == null) {
        		m_indices.add(ind);
        	}
        }
        
        // A full-text-select attribute marks the table invalid but validation still finishes.
        if(table.getAttribute("full-text-select")!= null)
        {
        	DdmlLogger.println("Error: Invalid attribute name \"full-text-select\" found in <table-definition> tag of statistics table");
        	valid = false;
        }
    }
    /**
     * Returns the name of the instance id column of this table.
     */
    
    public String getInstanceColumnName()
    {
    	return getShortcut() + instIdS;
    }

    protected void setPctfree( String inputPctfree)
    {
        // The input is ignored; STS tables always use pctfree 0, matching the PCTFREE 0 on each
        // Oracle partition.
        pctfree = 0;
        pctfreeSpecified = true;
    }

	public String getPartitioning(String dbms, String version, boolean usePartition) 
	{
		if (dbms.equalsIgnoreCase("oracle"))
		{
			if (DdmlFileReader.partitionEnabled)
			{
				ArrayList<Timestamp> partLimits = StsTable.createInitialPartitionLimits();
				StringBuffer partitionsDdl = new StringBuffer("");
                                // generate the partition definitions one by one
				for(Timestamp limit : partLimits)
				{
					oracleSinglePartitionCreationDdl(partitionsDdl, limit);
				}				
				// Range partitions on the timestamp column, each with one default list
				// subpartition on the instance id column, so every instance id falls in that
				// subpartition.
				return new StringBuffer()
    	    								.append(" PARTITION BY RANGE(")
    	    								.append(getShortcut())
    	    								.append("_TIMESTAMP) ")
    	    								.append("SUBPARTITION BY LIST(")
    	    								.append(getInstanceColumnName())
    	    								.append(") ")
    	    								.append("SUBPARTITION TEMPLATE (")
    	    								.append("SUBPARTITION ")
    	    								.append(getShortcut())
    	    								.append("_DFLT ")
    	    								.append(" values ( DEFAULT ) )")
    	    								.append("(")
    	    								.append(partitionsDdl.toString())
    	    								.append(")")
    	    							.toString();
			}
			else
			{
				return "";
			}
		}
		else if(dbms.equalsIgnoreCase("mssql"))
		{
			if (DdmlFileReader.partitionEnabled)
			{
				// On SQL Server the table is placed on a partition scheme named after the table
				// and keyed by its timestamp column.
				return getSqlPartitionStatement();
			
			}
			else
			{
				return "";
			}
		}
		
		// Any other dbms gets no partitioning clause.
		return "";
	}
	
	protected String getSqlPartitionStatement()
	{
    	StringBuffer ddl = new StringBuffer()
    						.append(" ON ")
    						.append(getName())
    						.append("_")
    						.append("PARTITION_SCHEMA")
    						.append(" (")
    						.append(getShortcut())
    						.append("_TIMESTAMP)");
    	String result = ddl.toString();
    	
    	return result;
	}
	

	// Creates the initial partition limits:
	// 1. the first limit is the end of the current 15 minute slice
	//      (e.g. if the current time is 8:01 the slice ends at 8:15)
	// 2. further limits follow every 15 minutes up to 3:15 of the next day
	//      (or of the day after, if the first limit is at 22:00 or later)
	protected static ArrayList<Timestamp> createInitialPartitionLimits()
	{
		// Rounds the current time down to a 15 minute boundary and adds one slice, so the first
		// limit is the end of the current slice, e.g. 8:01 gives 8:15 and exactly 8:15 gives 8:30.
		long nextPartition = (I3Time.getTime()/TIMESLICE_MILLIS)*TIMESLICE_MILLIS + TIMESLICE_MILLIS;
		Timestamp firstPartitionLimit = new Timestamp(nextPartition);
		ArrayList<Timestamp> partitionsLimits = new ArrayList<Timestamp>();
		//create the last timestamp
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(nextPartition);
		// Hours 22 and 23 push the last limit two days ahead, so a table created late in the
		// evening still gets partitions through the whole next day.
		if(cal.get(Calendar.HOUR_OF_DAY) > 21)
		{
			//the time is 22:00 or later -> add two days ahead
			cal.add(Calendar.DAY_OF_MONTH, 2);
		}
		else
		{
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// The last limit is 3:15 on the chosen day; the loop below stops before it, so 3:15 itself
		// is never a limit.
		cal.set(Calendar.HOUR_OF_DAY, 3);
		cal.set(Calendar.MINUTE, 15);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Timestamp lastPartitionLimit = new Timestamp(cal.getTimeInMillis());
		
		Timestamp currentPartLimit = firstPartitionLimit;
		while(currentPartLimit.before(lastPartitionLimit))
		{
			partitionsLimits.add(currentPartLimit);
			// Steps by 15 minutes through the daylight-aware helper, so limits stay on slice
			// boundaries across a clock change.
			currentPartLimit = DateUtil.addMinutesWithDayLight(currentPartLimit, 15);
		}
		
		return partitionsLimits;
	}
	
	// Appends the DDL of a single partition to the given buffer
	protected StringBuffer oracleSinglePartitionCreationDdl(StringBuffer ddl, Timestamp partitionLimit)
	{
		//here we generate e.g.
		// PARTITION <name> VALUES LESS THAN(<date>) PCTFREE 0
		if(!ddl.toString().equals("")) 
		{
			ddl.append(", ");
		}
		ddl.append(new StringBuffer()	
									.append("\nPARTITION ")
									.append(OracleDateUtil.getStsPartitionNameByTimestamp(partitionLimit))
									.append(" VALUES LESS THAN(")
									.append(OracleDateUtil.getOracleToDate(partitionLimit))
									.append(") PCTFREE 0")
								.toString());
		return ddl;
	}
	
    
    public String addPrimaryKey(String dbms, String version, String tableNameToCreate)
    {
    	 // STS tables never get a primary key from this method.
    	 return "";
    }

    protected String getTableTypeElementName()
    {
        return "sts-fg-name";
    }
    
    public static void main(String[] args)
    {
		ArrayList<Timestamp> partitionLimits = createInitialPartitionLimits();
		
		for(Timestamp limit:partitionLimits)
		{
			System.out.println(limit.toString());
		}
    }
}
