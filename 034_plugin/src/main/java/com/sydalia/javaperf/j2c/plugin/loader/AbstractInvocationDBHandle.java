/*
 * Fills three DataLoader table rows for one invocation: a statistics row
 * (PW_JEIS_INVOCATIONS_STAT_S), a hash row for its name (PW_JEIH_INVOCATION_HASH) and a smartlink
 * node text row (PW_TPNT_NODE_TEXT). The constructor creates all three rows under the same parent,
 * and each setter writes string text into fixed column positions of one or more of them. Values
 * such as the name hash, name and type are therefore written to every row that holds them.
 * Durations pass through DataLoader.alignDuration before being written, and clearFromDB removes
 * all three rows from the loader.
 */
package com.sydalia.javaperf.j2c.plugin.loader;

import com.sydalia.javaperf.j2c.plugin.loader.model.DBRow;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.InvocationHashTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.InvocationStatTable;
import com.sydalia.javaperf.j2c.plugin.loader.model.definitions.SmartlinkHashTable;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * DB row handle for invocations: invocation statistics, invocation hash and smartlink node text rows
 */
public class AbstractInvocationDBHandle
	extends DBHandle
	implements InvocationDBHandle {

    private static final Trace trace = Trace.
                                             getInstance(
                                             AbstractInvocationDBHandle.class);
	
	protected DBRow        invocationStatRow;
	protected DBRow        invocationHashRow;
	protected DBRow        smartlinkHashRow;
	

	/**
	 * Maps each per-type time-sum name to its statistics-row column, 18 through 40, and is filled
	 * once by the static initializer and shared by all instances.
	 */
	private static Map typesColumns = new HashMap();
	
	/**
	 * Leaves the loader and all three rows unset, so a subclass using this constructor must assign
	 * them before any setter or clearFromDB is called.
	 */
	protected AbstractInvocationDBHandle (){
		
	}

	static {
		typesColumns.put("JEIS_HTTP_TIME_SUM", new Integer(18));
		typesColumns.put("JEIS_STRUTS_TIME_SUM", new Integer(19));
		typesColumns.put("JEIS_SPRING_TIME_SUM", new Integer(20));
		typesColumns.put("JEIS_EJB_TIME_SUM", new Integer(21));
		typesColumns.put("JEIS_LOCK_TIME_SUM", new Integer(22));
		typesColumns.put("JEIS_HIBERNATE_JPA_TIME_SUM", new Integer(23));
		typesColumns.put("JEIS_JDBC_TIME_SUM", new Integer(24));
		typesColumns.put("JEIS_WS_TIME_SUM", new Integer(25));
		typesColumns.put("JEIS_RMI_TIME_SUM", new Integer(26));
		typesColumns.put("JEIS_SAP_RFC_TIME_SUM", new Integer(27));
		typesColumns.put("JEIS_TUXEDO_TIME_SUM", new Integer(28));		
		typesColumns.put("JEIS_HTTP_CLIENT_TIME_SUM", new Integer(29));
        typesColumns.put("JEIS_TYPE_1_TIME_SUM", new Integer(30));
        typesColumns.put("JEIS_TYPE_2_TIME_SUM", new Integer(31));
        typesColumns.put("JEIS_TYPE_3_TIME_SUM", new Integer(32));
        typesColumns.put("JEIS_TYPE_4_TIME_SUM", new Integer(33));
        typesColumns.put("JEIS_TYPE_5_TIME_SUM", new Integer(34));
        typesColumns.put("JEIS_TYPE_6_TIME_SUM", new Integer(35));        
        typesColumns.put("JEIS_TYPE_7_TIME_SUM", new Integer(36));   
        typesColumns.put("JEIS_TYPE_8_TIME_SUM", new Integer(37));   
        typesColumns.put("JEIS_TYPE_9_TIME_SUM", new Integer(38));   
        typesColumns.put("JEIS_TYPE_10_TIME_SUM", new Integer(39));   
        typesColumns.put("JEIS_CUSTOM_SUM", new Integer(40));
		// Defines the three tables once, at class load, which runs before any instance of this
		// class creates its rows.
		InvocationStatTable.defineTable();
		InvocationHashTable.defineTable();
		SmartlinkHashTable.defineTable();
	}

	public AbstractInvocationDBHandle(DataLoader loader){
		this(loader,null);
	}

	public AbstractInvocationDBHandle (DataLoader loader, String parent) {
		super(loader);
		// The parent, possibly null, is handed unchanged to the loader for each of the three rows.
		invocationStatRow = loader.createTableRow("PW_JEIS_INVOCATIONS_STAT_S", parent);
		invocationHashRow = loader.createTableRow("PW_JEIH_INVOCATION_HASH", parent);			
		smartlinkHashRow = loader.createTableRow("PW_TPNT_NODE_TEXT", parent);
	}

	public void clearFromDB (){
		// Removes each row under the same table name it was created with.
		loader.removeTableRow("PW_JEIS_INVOCATIONS_STAT_S", invocationStatRow);
		loader.removeTableRow("PW_JEIH_INVOCATION_HASH", invocationHashRow);
		loader.removeTableRow("PW_TPNT_NODE_TEXT", smartlinkHashRow);
	}
	
   public void setType (String value){
      // The type goes to column 11 of the statistics row but to column 3 of the hash and node text
      // rows.
      invocationStatRow.setValue(11, value);
	  invocationHashRow.setValue(3, value);
	  smartlinkHashRow.setValue(3, value);
   }
   
	public void setTimestamp(String formattedTimestamp) {
		invocationStatRow.setValue(1, formattedTimestamp);		
	}


	public void setInstanceID(String value) {
		invocationStatRow.setValue(0, value);		
	}


	public void setInvocationCount(long value) {
		invocationStatRow.setValue(12, Long.toString(value));		
	}


	public void setServiceTime(long value) {
		// Columns 13 to 17 hold durations, each converted by DataLoader.alignDuration and stored
		// as its toString text.
		invocationStatRow.setValue(13, DataLoader.alignDuration(value).toString());		
	}


	public void setMaxServiceTime(long value) {
		invocationStatRow.setValue(14, DataLoader.alignDuration(value).toString());		
	}


	public void setMinServiceTime(long value) {
		invocationStatRow.setValue(15, DataLoader.alignDuration(value).toString());		
	}


	public void setWorkTime(long value) {
		invocationStatRow.setValue(16, DataLoader.alignDuration(value).toString());		
	}


	public void setWorkTimeMax(long value) {
		invocationStatRow.setValue(17, DataLoader.alignDuration(value).toString());		
	}

    /**
     * CPU times use columns 41 to 43, placed after the per-type sums in 18 to 40.
     */
    public void setTotalCPUTime(long value) {
        invocationStatRow.setValue(41, DataLoader.alignDuration(value).
                                   toString());
    }

    public void setMaxCPUTime(long value) {
        invocationStatRow.setValue(42, DataLoader.alignDuration(value).
                                   toString());
    }

    public void setCPUWorkTime(long value) {
        invocationStatRow.setValue(43, DataLoader.alignDuration(value).
                                   toString());
    }
        
    public void setOkSLACount(long value) {
        // SLA counts in columns 44 to 46 are written as plain decimal text.
        invocationStatRow.setValue(44, Long.toString(value));
    }
    
    public void setNearSLACount(long value) {
        invocationStatRow.setValue(45, Long.toString(value));
    }
    
    public void setExceedSLACount(long value) {
        invocationStatRow.setValue(46, Long.toString(value));
    }
    
    public void setHasChildren(boolean value) {
        // Stored as the single letter T or F.
        invocationStatRow.setValue(47, value ? "T" : "F");
    }
    
    public void setDepth(int value) {
        invocationStatRow.setValue(48, Integer.toString(value));
    }
        
	public void setName(String value) {
		invocationHashRow.setValue(1, value);
		smartlinkHashRow.setValue(1, value);
	}


	public void setShortName(String value) {
		invocationHashRow.setValue(2, value);		
	}


	public void setNameHash(String value) {
		// The name hash goes to column 0 of the hash and node text rows and to column 4 of the
		// statistics row.
		invocationHashRow.setValue(0, value);
		invocationStatRow.setValue(4, value);		
		smartlinkHashRow.setValue(0, value);
	}


	/**
	 * Columns 3 to 8 of the statistics row hold context/name hash pairs for the invocation, its
	 * caller and its root, with the context hash first in each pair.
	 */
	public void setContextHash(String value) {
		invocationStatRow.setValue(3, value);
	}


	public void setInvocationPath(String value) throws
		InvalidSubtreeException {
		// A path of 3001 characters is rejected, while exactly 3000 is accepted; on rejection all
		// three rows are removed from the loader before the exception is thrown.
		if (value.length() > 3000) {
			trace.log(TraceLevel.WARNING,
					  "Invocation path too long.");
			clearFromDB();
			throw new InvalidSubtreeException("Invocation path too long");
		}
		invocationStatRow.setValue(9, value);
		
	}


	public void setCallerNameHash(String value) {
		invocationStatRow.setValue(6, value);
		
	}


	public void setCallerContextHash(String value) {
		invocationStatRow.setValue(5, value);		
	}


	public void setRootNameHash(String value) {
		invocationStatRow.setValue(8, value);		
	}


	public void setRootContextHash(String value) {
		invocationStatRow.setValue(7, value);
	}


	public void setTypeTimeSum(String type, long value) {
		// Example: JEIS_JDBC_TIME_SUM maps to column 24, while an unlisted type such as JEIS_FOO
		// logs a warning and its time goes to column 40, the column also used by JEIS_CUSTOM_SUM.
		Integer col = (Integer) getTypesColumns().get(type);
		if (col == null) {
			trace.log(TraceLevel.WARNING, "Got invalid type column, " +
					  "falling back to custom type: " + type);
			invocationStatRow.setValue(40, DataLoader.alignDuration(value).toString());
		}// if col == null
		else
			invocationStatRow.setValue(col.intValue(), DataLoader.alignDuration(value).toString());		
	}

	public void setConnectivityType (int value){
		// Only 0, 1 and 2 are kept; for example 5 logs a warning and 0 is written to column 49.
		if (value != 1 && 
			value != 2 && value != 0){
				trace.log(TraceLevel.WARNING, "Got invalid exit " +
						  "entry connectivity type : " + value + ", falling back to " 
						  + 0);
				value = 0;
		}// if value != ...
		invocationStatRow.setValue(49, Integer.toString(value));
	}
	
	public void setExceptionsCount (long value){
		invocationStatRow.setValue(50, Long.toString(value));
	}


	public boolean isChild() {
		return true;
	}
	/**
	 * Returns the shared map itself, not a copy.
	 */
	protected static Map getTypesColumns (){
		return typesColumns;
	}


	public void setTimesliceSize(String value) {
		invocationStatRow.setValue(2, value);		
	}


    public void setDestination(String type, String destination,
                               String attr1, String attr2,
                               String attr3, String attr4,
                               String attr5) {
    }


    public void setDestinationHash(String destinationHash) {
        invocationStatRow.setValue(51, destinationHash);
        // The level check avoids building the long message string when DEBUG tracing is off.
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this,
                      "setDestinationHash() set done for  PW_JEIS_INVOCATIONS_STAT_S linking it PW_TPDH_DESTINATION_HASH with key:" +
                      destinationHash);
        }
    }

   /**
    * Gives only the runtime class name, without any row contents.
    */
   public String toString (){
	   return (new StringBuffer(getClass().getName())).toString();
   }
	
}//AbstractInvocationDBHandle
