package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.util.hash.ConsistentHashValue;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Describes a normalized PS/PW table in the DB.
 * <p>
 * This class represents a normalized PW/PS table -
 * adds some NT-specific methods to Table.
 * Creates the additional columns that belong only to normalized tables:
 * ID, HASH_VALUE, STRING_VALUE, TIMESTAMP.
 * Creates the additional index that belong only to normalized tables:
 * clustered unique index on ID column, unique index on HASH_VALUE column.
 *
 */
public class NormalizedTable extends Table {
	
	public static final String cleanS = "clean";
	protected static final String syncS = "sync";
	protected static final String initializeCacheSizeS = "initialize-cache-size";
	protected static final String maxCacheSizeS = "max-cache-size";
	protected static final String idS = "ID";
	protected static final String hashValueS = "HASH_VALUE";
	protected static final String stringValueS = "STRING_VALUE";
	protected static final String timeStampS = "TIMESTAMP";
	protected List<String[]> syncColumns = null;
	protected boolean clean=false;
	protected int initializeCacheSize=2000;
	protected int maxCacheSize=10000;
	/**
	 * Names must look like PW_ or PS_, four upper-case letters or digits, a 2 to 20 character body
	 * and a trailing _N, e.g. PW_TAWH_WEB_SQL_HASH_N.
	 */
	private static final String  normalizedTableNameRegExpS = "^(P[W|S])_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,20})_[N]$";
	
	/**
	 * Creates a new NormalizedTable object with information from inputTable.
	 * <p>
	 * @param inputTable current table that is being processed from the XML DDML
	 */
	public NormalizedTable(Element inputTable) {
    	super(inputTable);
    	// Sync columns and the clean flag are read from the element; the cache sizes follow, with
    	// the initial size read first so the maximum can be raised to at least it.
    	setSyncColumns(inputTable.getAttributeValue(syncS));
    	setCleanFlag(inputTable.getAttributeValue(cleanS));
    	setInitializeCacheSize(inputTable.getAttributeValue(initializeCacheSizeS));
    	setMaxCacheSize(inputTable.getAttributeValue(maxCacheSizeS));
    }

	/**
	 * Performs validation checks specific to normalized tables, and fills in table data.
	 * Overrides validate in Table.
	 * 
	 * @param table			XML element describing current table
	 */
 	protected void validate(Element table) {

 		if (!table.getName().equalsIgnoreCase("table-definition")) {
 			DdmlLogger.println("Error: Encountered invalid tag: <" + table.getName() + ">. Expected: <" + "table-definition" + "> tag.");
 			valid = false;
 		}
 		super.validateEntity(table);
    	setProduct(table.getAttributeValue("product"));
    	setName(table.getAttributeValue("name"));
    	
		String tSize = table.getAttributeValue("tablespace-size");
    	if (tSize != null && tSize.length() > 0) 
			setTablespaceSize(tSize);
		else 
			setTablespaceSize("medium");
		setTablespace();

		String colSize = table.getAttributeValue("size");
		if (colSize == null) {
			// The STRING_VALUE column length defaults to 2048 and is capped at 2048; a non-numeric
			// size marks the table invalid and is still used as the length.
			colSize = "2048";
		} else {
			try {
				int colSizeInt = Integer.parseInt(colSize);
				if (colSizeInt > 2048) {
					colSize = "2048";
					DdmlLogger.println("Error: Exceeded maximum size value. Truncated to 2048.");
				}
			} catch (Exception e) {	
			 	DdmlLogger.println("Error: Encountered invalid size value: " + colSize + ".");
			 	valid = false;
			}
		}
		// NT tables cannot have explicit column tags
		List<Element> tableChildren = XmlUtility.getChildren(table);
		
		// Normalized tables must not declare their own column tags; the four standard columns are
		// generated below instead.
		if (tableChildren.size() > 0){
			DdmlLogger.println("Error : Normalized table has no children ");	
			valid = false;
		}		  
		
		// add columns common in all normalized tables
		
		String columnPrefix = new StringBuffer().append(table.getAttributeValue("name").substring(3, 7)).append("_").toString();
		
		Element id = new Element("column-definition");
		id.setAttribute("name",	new StringBuffer().append(columnPrefix).append(idS).toString());
		id.setAttribute("data-type","INTEGER");
		// PW_TAWH_WEB_SQL_HASH_N gets a 20 digit ID column,
		// all other normalized tables get a 9 digit ID column.
		if(m_name.equalsIgnoreCase("PW_TAWH_WEB_SQL_HASH_N")){
			id.setAttribute("data-length", "20");
		}
		else{
			id.setAttribute("data-length", "9");
		}
		id.setAttribute("null","FALSE");
		tableChildren.add(id);
			
		Element hashValue = new Element("column-definition");
		hashValue.setAttribute("name", new StringBuffer().append(columnPrefix).append(hashValueS).toString());
		hashValue.setAttribute("data-type","INTEGER");
		hashValue.setAttribute("data-length", "20");
		hashValue.setAttribute("null","FALSE");
		tableChildren.add(hashValue);

		Element string = new Element("column-definition");
		string.setAttribute("name", new StringBuffer().append(columnPrefix).append(stringValueS).toString());
		string.setAttribute("data-type","VARCHAR");
		string.setAttribute("data-length", colSize);
		string.setAttribute("null","FALSE");

		tableChildren.add(string);
		
		Element timestamp = new Element("column-definition");
		timestamp.setAttribute("name", new StringBuffer().append(columnPrefix).append(timeStampS).toString());
		timestamp.setAttribute("data-type","TIMESTAMP");
		timestamp.setAttribute("null","TRUE");
		timestamp.setAttribute("default","CURRENT TIMESTAMP");
		tableChildren.add(timestamp);
 		
 		// Register the common columns
		Iterator<Element> childIterator = tableChildren.iterator();
		// The generated columns are registered through handleChild like declared ones, so they
		// reach the table's column list.
		while (childIterator.hasNext()) {
			Element tableChild = childIterator.next();
			handleChild(tableChild, table);
		}
						
		Index ind = null;

		// Clustered primary key index on the ID column
		Element clusterdIndex = new Element("index-definition");
		clusterdIndex.setAttribute("name", new StringBuffer().append("IS_").append(columnPrefix).append("PK").toString());
		clusterdIndex.setAttribute("unique", "TRUE");
		clusterdIndex.setAttribute("primary", "TRUE");
		clusterdIndex.setAttribute("clustered", "TRUE");
		clusterdIndex.setAttribute("columns-order", new StringBuffer().append(columnPrefix).append(idS).append(" ").append("ASC").toString());
		// This primary key index is generated only for SQL Server; on Oracle the key is declared
		// inline by addPrimaryKey.
		clusterdIndex.setAttribute("dbms","mssql");

		ind = IndicesFactory.createIndex(clusterdIndex,this);
		m_indices.add(ind);
		
		// Unique index on the HASH_VALUE column
		Element uniqueIndex = new Element("index-definition");
		uniqueIndex.setAttribute("name", new StringBuffer().append("IS_").append(columnPrefix).append("HASH").toString());
		uniqueIndex.setAttribute("unique", "TRUE");
		uniqueIndex.setAttribute("primary", "FALSE");
		uniqueIndex.setAttribute("clustered", "FALSE");
		uniqueIndex.setAttribute("columns-order", new StringBuffer().append(columnPrefix).append(hashValueS).append(" ").append("ASC").toString());
		
		ind = IndicesFactory.createIndex(uniqueIndex,this);
		m_indices.add(ind);
    }

	/**
	 * Returns the attribute names that are valid for this table.
	 * Extends the parent's list with the normalized table attributes.
	 * <p>
	 * @return List
	 */
	protected List<String> getValidAttributesNames() {
		List<String> addValidAttribute = super.getValidAttributesNames();
		addValidAttribute.add("name");
		addValidAttribute.add("type");
		addValidAttribute.add("clean");
		addValidAttribute.add("sync");
		addValidAttribute.add("size");
		addValidAttribute.add("initialize-cache-size");
		addValidAttribute.add("max-cache-size");
		return addValidAttribute;
	}

     /**
     * Set regex for this table.
      * <p>
     * @param inputName name of current table
     */
	protected void setName(String inputName) {
		tableNameRegExpS = normalizedTableNameRegExpS;
		super.setName(inputName);
	}

  	  /**
     * Set the clean flag for current table, indicates if the cache needs to be flushed
     * at the end of current cycle.
     * <p>
     * @param cleanFlag indicates the clean flag for current table
     */
  	protected void setCleanFlag(String cleanFlag) {
  		clean = (cleanFlag != null && cleanFlag.equalsIgnoreCase("TRUE"));
  	}

  	 /**
     * Set the synchronization columns for current table, given as
     * space separated table~column entries.
     * <p>
     * @param columnsList list of synchronized table~column entries.
     */
	protected void setSyncColumns(String columnsList) {
		// Always creates a fresh list, so getSyncColumns never returns null after construction; a
		// null attribute gives an empty list.
		syncColumns = new ArrayList<String[]>();				
		if(columnsList !=  null) {
			String currTableColumn;
			// Tokenize the table-column data into its appropriate categories
			StringTokenizer st = new StringTokenizer(columnsList, " ");			
			// Process all of the table-column data				
			while (st.hasMoreTokens()){
				currTableColumn= st.nextToken();
				// Each token is split at its first '~' into table and column; a token without '~'
				// makes indexOf return -1 and substring throw.
				int seperator = currTableColumn.indexOf('~');
				// Found a table~column
				syncColumns.add(new String[] {currTableColumn.substring(0, seperator), currTableColumn.substring(seperator+1,currTableColumn.length()) } );			
			}
		}
	}
	

	/**
	 * Set the maximum cache size; it is never less than the initial cache size.
	 * 
	 * @param attributeValue the maximum cache size, or null to keep the default
	 */
	private void setMaxCacheSize(String attributeValue) {
		if (attributeValue != null)
			maxCacheSize = Integer.parseInt(attributeValue);
		
		// Clamped up to the initial size, e.g. max 1000 with initial 2000 becomes 2000; this needs
		// setInitializeCacheSize to have run first.
		if (maxCacheSize < initializeCacheSize)
			maxCacheSize = initializeCacheSize;
	}


	/**
	 * Set the initial cache size.
	 * 
	 * @param attributeValue the initial cache size, or null to keep the default
	 */
	private void setInitializeCacheSize(String attributeValue) {
		if (attributeValue != null)
			initializeCacheSize = Integer.parseInt(attributeValue);
	}


	/**
	 * Returns the synchronization columns list.
	 * <p>
	 * @return List list of synchronized columns
	 */
	 public List<String[]> getSyncColumns() {
		return syncColumns;
	}

  	  /**
     * Returns true if table must be cleaned at the end of each cycle.
     * <p>
     * @return boolean clean flag
     */
	public boolean getCleanFlag() {
		return clean;
	}
	
	/**
	 * Get the type of table.
	 * @return		"NORMALIZED"
	 */
	public String getTableType() {
		return "NORMALIZED";
	}

	  /**
         * Returns the DDL statement for creating the current table, followed by
         * the statements that insert the default row.
         * <p>
         * @param dbms                name of dbms for which DDL is done
         * @param version             version for the schema
         * @param usePartition        true - use partitioning in table DDL
         *                            false - do not use partitioning in table DDL
         * @param delimiter           DDL offset delimiter
         * @param indentation         charcters to indent sql text with, if needed
         * @param inScript            boolean to check if it is part of a unix shell script
         * @param tableName           name of the table newTableName
         * @param installationType 	  Used internal applications installations.  Leave blank for external.
         * @return DDL statement for creating the table - returns null if the
         *         PRES commands could not be substituted
     */
    public String getDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation,
					boolean inScript, String tableName, boolean externalTable, String installationType) {

	    StringBuffer sqlText = new StringBuffer();
		
	   	sqlText.append(super.getDDL(dbms, version, usePartition, delimiter, indentation, 
			   inScript, tableName, externalTable, installationType));
	   	// Deletes any existing row with ID 0 before inserting it, so running the script again does
	   	// not break the unique ID and hash indexes.
	   	sqlText.append(new StringBuffer().append("DELETE FROM ").append(tableName != null ? tableName : m_name).append(" WHERE ").append(getShortcut()).append("_").append("ID = 0").toString());  
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		
		// Inserts the default row: ID 0, the hash of _I3OTHER_, that string, and the current time.
		// The values are positional and follow the generated column order ID, HASH_VALUE,
		// STRING_VALUE, TIMESTAMP.
		sqlText.append(new StringBuffer().append("INSERT INTO ").append(tableName != null ? tableName : m_name).append(" VALUES( 0,").append(ConsistentHashValue.getHashValue("_I3OTHER_")).append(",'_I3OTHER_',{pss getdate()})").toString());	   	
		DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
		
		try {
		    SyntaxParser parser = new SyntaxParser();
		    // The {pss ...} command in the insert is expanded here for the target DBMS; any
		    // failure is logged and null is returned instead of DDL.
		    return parser.substitutePresCommands(sqlText.toString(), dbms, version);                
		} catch (Throwable th) {
		    DdmlLogger.println("Error : unable to run the PRES parser for command "+sqlText.toString());
		    th.printStackTrace();
		    return null;
		}

         
    }

	

    /**
     * Add primary key first to the table definition.
     * <p>
     * @param dbms name of dbms for which DDL is done
     * @param version 	 the schema version for the dbms.
     * @return 			 sql fragment
     */
    public String addPrimaryKey(String dbms, String version, String tableNameToCreate) {

		if (dbms.equals("oracle"))
	    	return new StringBuffer().append(" ,constraint IS_").append(getShortcut()).append("_PK ").append("primary key (").append(getShortcut()).append("_").append(idS).append(")").toString();
	    return "";
    }

    /**
     * Add organization index first to the table definition.
     * <p>
     * @param dbms name of dbms for which DDL is done
	 * @param version 	 the schema version for the dbms.
     * @return 			 sql fragment
     */
    protected String addOrganizationIndex(String dbms, String version) {

		if (dbms.equals("oracle"))
	    	return " organization index ";
		return "";
    }


	
	 /**
	 * Get the tablespace to use for the table.
	 * Overrides Table's getTablespace(); for oracle an overflow tablespace is added.
	 * 
	 * @param dbms 			The dbms being used.
	 * @param version 		The db schema version.
	 * @param usePartitioning	true - use partitioning in table DDL
	 * 							false - do not use partitioning in table DDL
	 * @return The tablespace that should be used for the table, otherwise ""
	 */
	public String getTablespace(String dbms, String version, boolean usePartitioning) {
		
		if (dbms.equals("oracle")) {
	
			String result = super.getTablespace(dbms, version, usePartitioning);
			// Oracle index-organized tables take an overflow segment, placed in the same
			// tablespace as the table.
			result = result + " overflow " + super.getTablespace(dbms, version, usePartitioning) + " ";
			return result;	
	
		} else if (dbms.equals("mssql")) {
	        
		    
			return super.getTablespace(dbms, version, usePartitioning);
		} else {
			// DBMSs other than Oracle and SQL Server get no tablespace clause.
			return "";
		}
	
	}
	
	/**
	 * @return Returns the initializeCacheSize.
	 */
	public int getInitializeCacheSize() {
		return initializeCacheSize;
	}
	/**
	 * @return Returns the maxCacheSize.
	 */
	public int getMaxCacheSize() {
		return maxCacheSize;
	}


	protected String getTableTypeElementName() {
		return "normalized-fg-name";
	}
}
