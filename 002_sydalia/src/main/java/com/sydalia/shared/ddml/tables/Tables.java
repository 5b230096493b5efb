package com.sydalia.shared.ddml.tables;

import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.ErrorTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.SqlTypes;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.dataTyps.DataTypes;
import com.sydalia.shared.ddml.ddls.Ddl;
import com.sydalia.shared.ddml.ddls.DdlsFactory;
import com.sydalia.shared.ddml.exceptions.SqlDetailException;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.ddml.views.ViewsFactory;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Contains a list of tables and other objects that comprise a
 * Data Definition Markup Language (DDML) document.
 *
 */
public class Tables {
	
	// XML NODE CONSTANT(S)
	// the tag name of the node containing all the table definitions
	public static final String TABLES = 			"tables-definition";
	// the name of the attribute containing the product
	public static final String PRODUCT =			"product";
	public static final String FORMER_VERSION_FILE_NAME =		"former-version-file-name";
	
	public static final String EXECUTION_DELIMITER = 	"^";
	private static final String PRECISE_DELIMITER = "\n\nPreciseDelimiter\n\n";
    
    //Atributes for log
    private static final Logger m_logger = LogService.loadLogger(
	    "com.sydalia.shared.ddml.tables",          //plugin name
	    null,                              //intf name
	    "IN",                              //plugin code
	    "INBA",                            //intf code
	    null,                              //first message code
	    null,                              //last message code
	    false,                             //use DB   
	    null,                              //user password
	    InstanceServersController.getInstance());                                            

	// -------------------------------------------------------------------------
	// DATA MEMBERS
	// -------------------------------------------------------------------------
	/** Is this a valid Tables object (ie., is this tables XML document valid)? */
	protected boolean valid;	
	/** List of tables. */
	protected ArrayList<Table> m_tables;
	/** List of views. */
	protected ArrayList<View> views;
	/** List of ddls. */
	protected ArrayList<Ddl> ddls;
	/** List of indices. */
	protected ArrayList<Index> indices;
	/** The product. */	
	protected String m_productCode;
	/** The substitutions. */	
	private Map<String, String> substitutions;
	private Set<String> keySet;
	

	/* Data Types */
	protected DataTypes m_dataTypes = null; // Default data types
	protected HashMap<String, DataTypes> m_productDataTypes = null;
	protected boolean m_DataTypesDeffinition = false;
	/* technologies - product for data types manager */
	protected HashMap<String, String> m_techProduct = null;

	/*
	 * The PW topology DBMS type and version (only tables matching the DBMS type
	 * and version are added to m_tables).
	 */
	protected String m_pwDbmsType = null;
	protected String m_pwDbmsVersion = null;
	
	private String m_originFile_name = null; // the DDML file name used for upgrades
	private String m_formerVersionName = null;

    // -------------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------------    
    /**
     * Constructor without substitutions.
     * 
     * @param inputDocument	the input XML document
     */
    public Tables(Document inputDocument, PrintStream out, String dbmsType, String version) {
    	this(inputDocument, out, null, dbmsType, version);
    }
    
    /**
     * Set the File Name for this doc (for upgrades) 
     * @param name 	the File Name
     */
    public void setOriginFilename(String	 name) {
    	m_originFile_name = name;
    }

    /**
     * Get the File Name for this doc
     * @param considerFormerFile 	orig FileName or former version file Name
     */
    public String getOriginFileNameForUpgrade(boolean considerFormerFile) {
    	if (m_formerVersionName == null)
    		return m_originFile_name;
    	if (considerFormerFile)
    		return m_formerVersionName;
    	return m_originFile_name;
    }
    
    /**
     * Checks whether a former version file name was given for this doc
     */
    public boolean isFormerVersionFileWasInUse() {
    	if (m_formerVersionName == null)
    		return false;
    	else
    		return true;
    }
    
    /**
     * Get the substitutions
     */
    public Map<String, String> getsubStitutions() {
    	return substitutions;
    }

    
	/**
     * Constructor.
     * 
     * @param inputDocument			the input XML document
     * @param inputSubstitutions	a Map yielding values for tokens in the input.
     */
    public Tables(Document inputDocument, PrintStream out, Map<String, String> inputSubstitutions, String dbmsType, String version) {
    	DdmlLogger.setOutStream(out);
    	this.valid = true;
        this.m_tables = new ArrayList<Table>();
        m_productDataTypes = new HashMap<String, DataTypes>();
        this.views = new ArrayList<View>();
        this.ddls = new ArrayList<Ddl>();
        this.indices = new ArrayList<Index>();
        this.substitutions=inputSubstitutions;
        if (substitutions!=null) keySet = substitutions.keySet();
        m_pwDbmsType = dbmsType;
        DdmlFileReader.dbms = dbmsType;
        m_pwDbmsVersion = version;
        validate(inputDocument);
        DdmlLogger.clearOutStream();
    }
    

    protected void validate(Document doc) {
    	try {
	    	Element root = doc.getRootElement(); // the root element
	    	// check the root element tag name
	    	if (!root.getName().equals(Tables.TABLES)) {
	    		DdmlLogger.println("Error: Encountered invalid root element tag: <" + root.getName() +
		    			">. Root element tag must be the <" + Tables.TABLES + "> tag.");
	    	}
	    	m_formerVersionName = root.getAttributeValue(FORMER_VERSION_FILE_NAME);
	
	    	m_productCode = root.getAttributeValue(Tables.PRODUCT);
	    	if (m_productCode == null) {
	    	    DdmlLogger.println("Error: Missing product attribute in <tables-definition> tag.");
	    	    this.valid = false;
	    	}
	    	
	    	m_techProduct = new HashMap<String, String>();	    	

	    	Element dataTypeElm = root.getChild("data-types-definition");
			// Only this line is governed by the if; m_dataTypes is always built from the element,
			// even when it is null.
			if (dataTypeElm != null) // data types is optional
			m_DataTypesDeffinition = true;			
			m_dataTypes = new DataTypes(dataTypeElm, m_productCode);
			if (! m_dataTypes.isValid()) // error in data types
			this.valid = false;
			
			// The document's own data types are registered under its product code, so
			// getProductDataTypes can find them through m_techProduct.
			m_productDataTypes.put(m_productCode, m_dataTypes);
			
			int dataTypeElmCount=0;
	
	    	List<Element> tablesList = XmlUtility.getChildren(root);
	    	for (Iterator<Element> i = tablesList.iterator(); i.hasNext(); ) {
	    	    Element element = i.next();
	    	    if (element.getName().equals("table-definition")) {
	    		// add the product to each table node
				element.setAttribute(Tables.PRODUCT, m_productCode);
				Table tab = TablesFactory.createTable(element);
	
				// An invalid or uncreatable table clears valid, but a non-null invalid table is
				// still considered for adding below.
				if (tab == null || !tab.isValid()) // error in the table
				    this.valid = false;				
	
				if (tab != null) {
					// When no DBMS type or version was passed in, they are read from the "pw"
					// connection pool on the first table and then cached for later tables.
					if (m_pwDbmsType == null) {
					    m_pwDbmsType = ConnectionManager.getInstance().getPoolType("pw");
					}

					if (m_pwDbmsVersion == null) {
					    m_pwDbmsVersion = ConnectionManager.getInstance().getPoolVersion("pw");
					}
					// Tables for another DBMS, or for a version that fails checkVersion, are
					// skipped: they are not added, typed or given a technology. valid is not
					// changed by this skip.
					if (tab.getDbms() != null) {
					    if (!tab.getDbms().equalsIgnoreCase(m_pwDbmsType) || !tab.checkVersion(m_pwDbmsVersion)) {
							continue;
					    }
					} else {
					    if (!tab.checkVersion(m_pwDbmsVersion)) {
							continue;
					    }
					}

					setTableDataType(element, tab);
					m_tables.add(tab);
					// The first product to declare a technology wins; later ones do not overwrite
					// it.
					addTech(m_productCode,tab.getTechnology()); //address tables tech define in product		

				}
	    	    } else if (element.getName().equals("view-definition")) {
		    		View view = ViewsFactory.createView(element);
		
					if (view == null || !view.isValid()) // error in the view
					    this.valid = false;
		
			    	// A view is kept only if it passes its own DBMS-specific type check; an
			    	// invalid view may still be added if that check passes.
			    	if (view != null && view.validateDmbsSpesificViewType()) {
			    		this.views.add(view);
					}
	    	    } else if (element.getName().equals("ddl-definition")) {
		    		Ddl ddl = DdlsFactory.createDdl(element);
		
					if (ddl == null || !ddl.isValid()) // error in the ddl
					    this.valid = false;
			
					if (ddl != null) {
							this.ddls.add(ddl);
					}
	    	    }  else if (element.getName().equals("index-definition")) {
		    	// add the product to each index node
		    	element.setAttribute(Tables.PRODUCT, m_productCode);
				Index index = IndicesFactory.createIndex(element);
	
				if (index == null || !index.isValid()) // error in the index
				    this.valid = false;				
	
				if (index != null) {
					this.indices.add(index);
				}					    	    
	    	    }  else if (element.getName().equals("data-types-definition")) {			    	
	    	    	dataTypeElmCount++;
	    	    	// The first data-types-definition child is accepted; each extra one clears
	    	    	// valid.
	    	    	if (dataTypeElmCount > 1 ) {
	    	    		DdmlLogger.println("Error: Encountered more then one tag <data-types-definition>. Only one is allowed.");
	    	    		this.valid = false;
	    	    	}
	    	    }  else {
	    	    	// Any other child tag is an error, even though the message lists only table
	    	    	// and view tags.
	    	    	DdmlLogger.println("Error: Encountered invalid tag: <" + element.getName() +
		    			">. Only <" + "table-definition" + "> and <" + "view-definition" + "> tags are valid under the <" + Tables.TABLES + "> tag.");
		    	this.valid = false;
	    	    }
	    	} // for every element
	    	
	    	// Runs only after every table has been added, so forward references between tables
	    	// resolve.
	    	addSourceTables();
		} 
		catch (Exception e) {
			e.printStackTrace();
		    	DdmlLogger.println("Error - " + e.getMessage());	
		    	this.valid = false;
		 }  	
    }
    
    private void addSourceTables() {
    	for (int i=0; i<m_tables.size(); i++) {
    		Table tab = m_tables.get(i);
    		String source = tab.getSource();
    		if (source != null) {
    			// Source is a comma-separated list of names. The first name matching a STATISTICS
    			// or ENVIRONMENT table becomes the source table. Names are not trimmed, so "A, B"
    			// looks up " B".
    			String[] sourceTabNames = source.split(",");
                for (String sourceTabName : sourceTabNames) {
                    Table sourceTable = getTable(sourceTabName);
                    if ((sourceTable != null) && 
                            (sourceTable.getTableType().equals("STATISTICS") ||
                             sourceTable.getTableType().equals("ENVIRONMENT"))) {
                        tab.setSourceTable(sourceTable);
                        break;
                    }
                }
    		}
    	}
    }

    // ----------------------------------
    // OTHER PUBLIC METHODS
    // ----------------------------------
    /**
     * Append the tables and views of the input object to this
     * object. Any duplicate table or view found in the input object
     * will not be added, and <code>false</code> is returned.
     * 
     * @param tablesToAdd	the input <code>Tables</code> object
     * @return				<code>true</code> if all the tables in the input object
     * 						were successfully added, <code>false</code> if a duplicate
     * 						table name was found.
     */
    public boolean append(Tables tablesToAdd) {
	// A null input adds nothing and counts as success.
	if (tablesToAdd == null)
	    return true;
	
	boolean success = true;
	int addedTablesNumber = tablesToAdd.getTablesNumber();
	int addedViewsNumber = tablesToAdd.getViewsNumber();
	int addedDdlsNumber = tablesToAdd.getDdlsNumber();
	
	for (int currentAddedTable = 0; currentAddedTable < addedTablesNumber; currentAddedTable++) {
	    // Duplicate table or view names are skipped and make the result false, but the rest are
	    // still added. DDLs are appended without any duplicate check.
	    if (getTable(tablesToAdd.getTable(currentAddedTable).getName()) != null) {
		success = false;
	    } else {
	    	m_tables.add(tablesToAdd.getTable(currentAddedTable));
	    }
	}
	
	for (int currentAddedView = 0; currentAddedView < addedViewsNumber; currentAddedView++) {
	    if (getView(tablesToAdd.getView(currentAddedView).getName()) != null) {
		success = false;
	    } else {	
	    	this.views.add(tablesToAdd.getView(currentAddedView));
	    }
	}
	
	for (int currentAddedDdl = 0; currentAddedDdl < addedDdlsNumber; currentAddedDdl++) {
		this.ddls.add(tablesToAdd.getDdl(currentAddedDdl));
	}
	
	// The other document's data types replace any already held under the same product code. Its
	// technology mappings overwrite existing ones, unlike addTech, which keeps the first.
	m_productDataTypes.put(tablesToAdd.m_productCode, tablesToAdd.m_dataTypes);
	HashMap<String, String> tablesToAddProdcut = tablesToAdd.m_techProduct;
	for (Iterator<Map.Entry<String, String>> iter = tablesToAddProdcut.entrySet().iterator(); iter.hasNext(); ) {
		Map.Entry<String, String> curProduct = iter.next();
		m_techProduct.put(curProduct.getKey(), curProduct.getValue());
	}
	return success;
    }

    /**
     * Get DDL.
     * @param index	the index of the DDL in the DDL array.
     * 
     * @return	DDL
     */
    public Ddl getDdl(int index) {
	return ddls.get(index);
    }

    /**
     * Returns the number of tables.
     * 
     * @return	the number of <code>Table</code>s in this <code>Tables</code>
     */
    public int getTablesNumber() {
	return this.m_tables.size();
    }

    /**
     * Get a table by index
     * 
     * @param index	the index of the table in the table array.
     * @return	Table
     */
    public Table getTable(int index) {
	return this.m_tables.get(index);
    }

    /**
     * Get a table given its name. Returns <code>null</code> if the table is not found.
     * 
     * @param tableName	the name of the <code>Table</code> to be retrieved.	
     * @return			the <code>Table</code> object with the specified name
     * 					if it exists within this Tables object. If it does 
     * 					not exist, <code>null</code> is returned.
     */
    public Table getTable(String tableName) {
	for (Iterator<Table> i = this.m_tables.iterator(); i.hasNext(); ) {
	    Table tab = i.next();
	    
	    // Besides top-level tables, names are matched against each statistics table's summary
	    // tables. The first match in list order wins.
	    if (tab.getName().equals(tableName)) {
	    	return tab;
	    }

	    //now search in statistics summary tables
	    if (tab instanceof StatisticsTable) {
            StatisticsTable statTab = (StatisticsTable) tab;
            Table[] summaryTables = statTab.getSummaryTables();
            if (summaryTables != null) {
                for (int counter = 0; counter < summaryTables.length; counter++) {
                    Table tabSum = summaryTables[counter];
                    if (tabSum != null && tabSum.getName().equals(tableName)) {
                        return tabSum;
                    }
                }
            }
        }
	}
	
	return null;
    }
    
    /**
     * Checks if an index with given name exists in this object.
     * If an index is found, compares its dbms type and version with the
     * given index.  
     * 
     * @param indexName		the name of the <code>Index</code> to be searched.	
     * @param likeIndex		the <code>Index</code> object with which to compare the found index object.
     * @return			the <code>Index</code> with the same name and same dbms type and version, 
     * 					<code>null</code> otherwise.
     */
    public Index getSameIndex(String indexName, Index likeIndex) {
    	for (Index index : this.indices) {
    	    String dbmsName = index.getDbms();
    	    // An index with no DBMS matches any DBMS; one with a DBMS must equal likeIndex's. It
    	    // also has to pass the version check.
    	    if (index.getName().equals(indexName) && ((dbmsName != null && dbmsName.equals(likeIndex.getDbms())) || dbmsName == null)) {
                if (index.isSameDBEntityVersion(likeIndex)) {
                    return index;
                }
    	    }
    	}    	
    	return null;
    }

    /**
     * Returns the statistics tables in this <code>Tables</code> object.
     * 
     * @return	the statistics tables in this <code>Tables</code> object.
     */  
    public ArrayList<StatisticsTable> getStatisticTables() {
	ArrayList<StatisticsTable> statTables = new ArrayList<StatisticsTable>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObject = getTable(currentTable);
	    // StsTable is a kind of StatisticsTable; this method excludes it, while
	    // getStatisticAndStsTables includes it.
	    if (currentTableObject instanceof StatisticsTable
	    		&& !(currentTableObject instanceof StsTable)) {
	    	statTables.add((StatisticsTable)currentTableObject);
	    }
	}
	
	return statTables;
    }
    public ArrayList<StatisticsTable> getStatisticAndStsTables() {
    	ArrayList<StatisticsTable> statTables = new ArrayList<StatisticsTable>();

    	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObject = getTable(currentTable);
	    if (currentTableObject instanceof StatisticsTable) {
	    	statTables.add((StatisticsTable)currentTableObject);
	    }
    	}

    	return statTables;
    }
    /**
     * Same result as getStatisticAndStsTables.
     */
    public ArrayList<StatisticsTable> getAllStatisticsTables() {
    	ArrayList<StatisticsTable> statTables = new ArrayList<StatisticsTable>();

    	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObject = getTable(currentTable);
	    if (currentTableObject instanceof StatisticsTable) {
	    	statTables.add((StatisticsTable)currentTableObject);
	    }
    	}

    	return statTables;
    }

    public ArrayList<StsTable> getStsTables() {
    	ArrayList<StsTable> stsTables = new ArrayList<StsTable>();

    	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
    		Table currentTableObject = getTable(currentTable);
    		if (currentTableObject instanceof StsTable) {
    			stsTables.add((StsTable)currentTableObject);
    		}
    	}

    	return stsTables;
    }
    
    public ArrayList<StsTable> getStsEnvironmentTables() {
    	ArrayList<StsTable> stsTables = new ArrayList<StsTable>();

    	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
    		Table currentTableObject = getTable(currentTable);
    		if (currentTableObject instanceof StsEnvironmentTable) {
    			stsTables.add((StsTable)currentTableObject);
    		}
    	}

    	return stsTables;
    }

    public ArrayList<StsTable> getStsTablesOfProduct(String productCode) {
    	ArrayList<StsTable> stsTables = new ArrayList<StsTable>();
    	
    	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
    		if ((getTable(currentTable) instanceof StsTable) &&
    				(getTable(currentTable).getProduct().equals(productCode))) {
    			stsTables.add((StsTable)getTable(currentTable));
    		}
    	}
    	
    	return stsTables;
    }
    
    /**
     * Returns the dimension tables in this <code>Tables</code> object.
     * 
     * @return	the dimension tables in this <code>Tables</code> object.
     */  
    public ArrayList<Table> getDimensionTables() {
	ArrayList<Table> dimTables = new ArrayList<Table>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObject = getTable(currentTable);
	    if (currentTableObject instanceof DimensionTable) {
	    	dimTables.add(currentTableObject);
	    }
	}
	
	return dimTables;
    }

    /**
     * Returns the non-statistics tables in this <code>Tables</code> object.
     * 
     * @return	the non-statistics tables in this <code>Tables</code> object.
     */  
    public ArrayList<Table> getNonStatisticTables() {
	ArrayList<Table> statTables = new ArrayList<Table>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
    	Table currentTableObject = getTable(currentTable);
	    if (currentTableObject instanceof NonStatisticsTable) {
	    	statTables.add(currentTableObject);
	    }
	}
	
	return statTables;
    }	

    /**
     * Returns the normalized tables in this <code>Tables</code> object.
     * 
     * @return	the normalized tables in this <code>Tables</code> object.
     */      
    public ArrayList<NormalizedTable> getNormalizedTables() {
	ArrayList<NormalizedTable> normalizedTables = new ArrayList<NormalizedTable>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObject = getTable(currentTable);
		if (currentTableObject instanceof NormalizedTable) {			
	    	normalizedTables.add((NormalizedTable)currentTableObject);
		}
	}
	
	return normalizedTables;
    }

    public ArrayList<Table> getAnalyzeDailyTables() {
	ArrayList<Table> tables = new ArrayList<Table>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObject = getTable(currentTable);
	    if (currentTableObject.isAnalyzeDaily()) {
	    	tables.add(currentTableObject);
	    }
	}
    
	return tables;
    }
    /**
     * Get the tables whose data should be cleared
     * when an instance is deleted.    
     */      
	public ArrayList<Table> getClearDeletedInstanceDataTables() {
		ArrayList<Table> tables = new ArrayList<Table>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObject = getTable(currentTable);
	    if (currentTableObject instanceof NonStatisticsTable) {
		    	NonStatisticsTable currentTabalsObject = (NonStatisticsTable) currentTableObject;
		    	if (currentTabalsObject.clearDeletedInstanceData()) {
		    		tables.add(currentTableObject);
	    	}
	    }
	}
    
	return tables;
    }    
	
	public ArrayList<Table> getExternalPurgeTables() {
		ArrayList<Table> tables = new ArrayList<Table>();
		
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table table = getTable(currentTable);
	    if (table instanceof StatisticsTable) {
		    	StatisticsTable tab = (StatisticsTable) table;
		    	
		    	if (tab.getExternalPurge() != null) {
		    		tables.add(table);
	    	}
	    }
	}
    
	return tables;
    }

    /**
     * Returns the normalized tables of the input product in this <code>Tables</code> object.
     * 
     * @return	the normalized tables of the input product in this <code>Tables</code> object.
     */      
    public ArrayList<NormalizedTable>  getNormalizedTablesOfProduct(String productCode) {
	ArrayList<NormalizedTable> normalizedTables = new ArrayList<NormalizedTable>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObj = getTable(currentTable);
	    if ((currentTableObj instanceof NormalizedTable) && 
		    (currentTableObj.getProduct().equals(productCode))) {	
	    	normalizedTables.add((NormalizedTable)currentTableObj);
	    }
	}
	
	return normalizedTables;
    }

    /**
     * Returns the internal tables of the input product in this <code>Tables</code> object.
     * 
     * @return	the internal tables of the input product in this <code>Tables</code> object.
     */      
    public ArrayList<NonStatisticsTable> getInternalTablesOfProduct(String productCode) {
	ArrayList<NonStatisticsTable> normalizedTables = new ArrayList<NonStatisticsTable>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    Table currentTableObj = getTable(currentTable);
	    if (((currentTableObj instanceof InternalTable) || (currentTableObj instanceof EventsTable)) && 
	    	(currentTableObj.getProduct().equals(productCode))) {	
	    	normalizedTables.add((NonStatisticsTable) getTable(currentTable));
	    }
	} 
	
	return normalizedTables;
    }

    /**
     * Returns the statistics tables in this <code>Tables</code> object given a product.
     * 
     * @return	the statistics tables in this <code>Tables</code> object.
     */  
    public ArrayList<StatisticsTable> getStatisticsTablesOfProduct(String productCode) {
    ArrayList<StatisticsTable> statTables = new ArrayList<StatisticsTable>();
	
	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
	    if ((getTable(currentTable) instanceof StatisticsTable)
	    		&& !(getTable(currentTable) instanceof StsTable)
	    		&& (getTable(currentTable).getProduct().equals(productCode))) {
	    	statTables.add((StatisticsTable)getTable(currentTable));
	    }
	}
	
	return statTables;
    }
    
    /*
     * Return the statistics tables of the product that are not ignored on load.
     */
    public ArrayList<StatisticsTable> getStatisticsTablesOfProductForLoad(String productCode) {
    	ArrayList<StatisticsTable> statTables = new ArrayList<StatisticsTable>();
    	
    	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
    		Table table = getTable(currentTable);
    		if ((table instanceof StatisticsTable)
    				&& !(table instanceof StsTable)
    				&& (table.getProduct().equals(productCode))
    				&& !((StatisticsTable)table).getIgnoreOnLoad()) {
    			statTables.add((StatisticsTable)table);
    		}
    	}
    	
    	return statTables;
    }
    
    /**
	 * Returns a hashtable containing the normalized mappings of all
	 * tables, statistics and summary tables.
	 * 
	 * @return the hashtable where the key is the normalized table name, and the
	 *         value is a List of 2D arrays. Each array in the List contains two
	 *         elements, the first of which is a table, and the second,
	 *         its column.
	 */
    public HashMap<String, ArrayList<Object[]>> getNormalizedTablesColumns() {
		HashMap<String, ArrayList<Object[]>> normalizedTablesHash = new HashMap<String, ArrayList<Object[]>>();
		List<NormalizedTable> normalizedTablesList = getNormalizedTables();

		// m_tables first, then any summary tables not already present, so list order follows the
		// DDML and summaries come last.
		ArrayList<Table> tabs= new ArrayList<Table>(m_tables);
		Table tab;
		Iterator<Table> i = getStatisticsAndSummaryTables().values().iterator();
		while (i.hasNext()) {
			tab = i.next();
			if (!tabs.contains(tab))
					tabs.add(tab); //order like in the DDML
		}
		
		for (int currTable = 0; currTable < tabs.size(); currTable++) { // for
			// every
			// table
			Table table = tabs.get(currTable);
			for (int currColumn = 0; currColumn < table.getColumnsNumber(); currColumn++) { // for
				// every
				// column
				String normTableName = table.getColumn(currColumn)
				.getNormalizedValue();
				if (normTableName != null) { // the column has a normalized entry
					// attribute
					ArrayList<Object[]> columnsVec = normalizedTablesHash
					.get(normTableName);
					Object[] tableColumn = new Object[] { table,
							table.getColumn(currColumn) };
					if (columnsVec == null) { // this is the first time found
						columnsVec = new ArrayList<Object[]>();
						normalizedTablesHash.put(normTableName, columnsVec);
					}
					columnsVec.add(tableColumn);
				}
			}
		}

		for (int currTable = 0; currTable < normalizedTablesList.size(); currTable++) { // for
			// every
			// table
			NormalizedTable normTable = normalizedTablesList.get(currTable);
			String normTableName = normTable.getName();
			Object[] tableColumn;
			List<String[]> syncColumns = normTable.getSyncColumns();
			// Each sync entry is a pair of table name and column name. It resolves to the first
			// table in tabs with that name.
			for (int syncColumnIndex = 0; syncColumnIndex < syncColumns.size(); syncColumnIndex++) { // for
				// each
				// sync
				// attribute
				// in
				// the
				// normalized
				// table
				ArrayList<Object[]> columnsVec = normalizedTablesHash
				.get(normTableName);
				String tabName = syncColumns.get(syncColumnIndex)[0];

				Table table = null;
				// searching for the first table that have this name
				for (int tabIndex = 0; tabIndex < tabs.size(); tabIndex++) {
					if (tabs.get(tabIndex).getName().equals(
							tabName)) {
						table = tabs.get(tabIndex);
						break;
					}
				}
				// Sync columns are added only when some table already put an entry for this
				// normalized name. Otherwise an empty list is registered, so every normalized
				// table with sync columns ends up with a key.
				if (table != null && columnsVec != null) {
					tableColumn = new Object[] {
							table,
							table.getColumn(syncColumns
									.get(syncColumnIndex)[1]) };
					columnsVec.add(tableColumn);
				}

				if (columnsVec == null) { // this is the first time found
					columnsVec = new ArrayList<Object[]>();
					normalizedTablesHash.put(normTableName, columnsVec);
				}
			}
		}
		return normalizedTablesHash;
	}	

    /**
     * Returns a map containing the statistics and summary tables that compose it.
     */  
    public HashMap<String, Table> getStatisticsAndSummaryTables() {
	HashMap<String, Table> returnedTables = new HashMap<String, Table>();
	//get the statistics tables
	ArrayList<StatisticsTable> statTable = getStatisticTables();
    StatisticsTable  tab = null;
	
    //build an array with all the tables
	for(int counter = 0; counter < statTable.size(); counter++) {
		tab = statTable.get(counter);		
		returnedTables.put(tab.getName(), tab);
		if (tab.getSummaryTables() != null){
			Table summaryTables[] = tab.getSummaryTables();
			for (int counter1=0; counter1 < summaryTables.length; counter1++) {
				Table tabSum = summaryTables[counter1];
				if (tabSum != null) { 
					returnedTables.put(tabSum.getName(), summaryTables[counter1]);
				}
			}
		}
	}
	
	return returnedTables;
    }
    public HashMap<String, Table> getStatAndSummaryTables() {
    	HashMap<String, Table> returnedTables = new HashMap<String, Table>();
    	//get the statistics tables
    	ArrayList<StatisticsTable> statTable = getStatisticAndStsTables();
        StatisticsTable  tab = null;
    	
        //build an array with all the tables
    	for(int counter = 0; counter < statTable.size(); counter++) {
    		tab = statTable.get(counter);
    		String tabName = tab.getName();
    		// Top-level names ending in "_S" are left out, though summary tables are still added
    		// under their own names.
    		if (!tabName.endsWith("_S")) {
    			returnedTables.put(tabName, tab);
    		}
    		if (tab.getSummaryTables() != null){
    			Table summaryTables[] = tab.getSummaryTables();
    			for (int counter1=0; counter1 < summaryTables.length; counter1++) {
    				Table tabSum = summaryTables[counter1];
    				if (tabSum != null) { 
    					returnedTables.put(tabSum.getName(), summaryTables[counter1]);
    				}
    			}
    		}
    	}
    	
    	return returnedTables;
        }

    /**
     * Returns a map containing the statistics and summary tables of a product.
     */  
    public HashMap<String, StatisticsTable> getStatAndSummaryTablesOfProduct(String product) {
    	HashMap<String, StatisticsTable> returnedTables = new HashMap<String, StatisticsTable>();
		//get the statistics tables
		ArrayList<StatisticsTable> statTable = getStatisticAndStsTables();
		StatisticsTable  tab = null;
		
		//build an array with all the tables
		for(int counter = 0; counter < statTable.size(); counter++) {
			tab = statTable.get(counter);
			String tabName = tab.getName();
			String tabProduct = EnhancedString.lower(tab.getProduct());
			
			// Product matching is a case-insensitive prefix test for top-level tables. Summary
			// tables match only if their product starts with the all-lower or all-upper form of
			// product.
			if (!tabName.endsWith("_S") &&
				tabProduct.startsWith(EnhancedString.lower(product))) {
			    returnedTables.put(tabName, tab);
			}
			if (tab.getSummaryTables() != null){
				StatisticsTable summaryTables[] = tab.getSummaryTables();
				for (int counter1 = 0; counter1 < summaryTables.length; counter1++) {
				    Table tabSum = summaryTables[counter1];
		
				    if (tabSum != null && (tabSum.getProduct().startsWith(product.toLowerCase()) || tabSum.getProduct().startsWith(product.toUpperCase()))) {
				    returnedTables.put(tabSum.getName(), summaryTables[counter1]);
				}
			}
		}
	}
	
	return returnedTables;
    }

    /**
     * Returns the number of views.
     * 
     * @return	the number of <code>View</code>s in this <code>Tables</code>
     */
    public int getViewsNumber() {
	return this.views.size();   
    }
    
    /**
     * Returns the number of ddls.
     * 
     * @return	the number of <code>Ddl</code>s in this <code>Tables</code>
     */
    public int getDdlsNumber() {
	return this.ddls.size();   
    }
   
    /**
     * Get a view by index.
     * 
     * @param index	the index
     */
    public View getView(int index) {
	return this.views.get(index);
    }    	

    /**
     * Get a view by name.
     * Returns <code>null</code> if the view is not found.
     * 
     * @param viewName	the view's name
     * @return			the <code>View</code> with this name, or <code>null</code>
     */
    public View getView(String viewName) {
	for (int currentView = 0; currentView < getViewsNumber(); currentView++) {
	    View view = getView(currentView);
	    if (view.getName().equals(viewName)) {
	    	return view;
	    }
	}
	return null;
    }
    
    /**
     * Checks if a view with the same name exists in this object.
     * If a view is found, compares its dbms type and version with the
     * given view.  
     * 
     * @param likeView	the view with which to compare the found view object.
     * @return			the <code>View</code> with the same name and same dbms type and version, 
     * 					<code>null</code> otherwise.
     */
    public View getSameView(View likeView) {
	for (int currentView = 0; currentView < getViewsNumber(); currentView++) {
	    View view = getView(currentView);
	    if (view.getName().equals(likeView.getName())) {		
	    	// A view with no DBMS matches any DBMS; otherwise both DBMS and version must agree.
	    	if (((view.getDbms() != null) && (view.getDbms().equals(likeView.getDbms())) || (view.getDbms() == null)) 
	    	&& view.isSameDBEntityVersion(likeView)) {
	    	    return view;
	    	}
	    }
	}
	return null;
    }
    
	/**
     * The product. 
	 */
    public String getProduct() {
    	return m_productCode;
    }


    // ----------------------------------
    // DDL METHODS
    // ----------------------------------
	public String getDBMSSpecificDDLStatements(String dbms, String version, String event, String delimiter, String indentation, boolean inScript, boolean dbaCommands, String installationType) {
		StringBuffer createTablesStrBuf = new StringBuffer();
		String ddlStatement;
		
		try {
			for (int currentDdl = 0; currentDdl < ddls.size(); currentDdl++) {
			    ddlStatement = (ddls.get(currentDdl)).getDBMSSpecificDDL(event, dbms, version, delimiter, indentation, inScript, installationType);
			    // When dbaCommands is set, only statements that need DBA rights are kept;
			    // otherwise every statement is kept.
			    if (!dbaCommands || (dbaCommands && SqlTypes.requiresDba(dbms, version, ddlStatement))) {
			    	createTablesStrBuf.append(ddlStatement);
			    }
			}
		} catch (InvalidDbmsTypeException e) {
			// just exit
			DdmlLogger.println("Invalid DBMS type: " + dbms);
			// An invalid DBMS type discards everything built so far and returns an empty script.
			return "";
		}
		
		return createTablesStrBuf.toString();
	}

	public String getDBMSSpecificDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType) {
    	StringBuffer sqlText = new StringBuffer();
    	
        // Source-table references are refreshed before any table DDL is generated, since table DDL
        // may depend on them.
        StatisticsTable.refreshSourceTables();   // refresh the reference to the source tables    
    	// Output order is PREINSTALL DDLs, tables, views, indices, then INSTALL DDLs, so views and
    	// indices are emitted only after the tables they reference.
    	sqlText.append(getDBMSSpecificDDLStatements(dbms, version, "PREINSTALL", delimiter, indentation, inScript, false, installationType));
		
		for (int currentTable = 0; currentTable < m_tables.size(); currentTable++) {
		    Table currentTableObject = m_tables.get(currentTable);
		    
		    sqlText.append(currentTableObject.getDDL(dbms, version, usePartition, delimiter, indentation, inScript, null, false, installationType));
		}		    
		
		for (int currentView = 0; currentView < views.size(); currentView++) {
		    View currentViewObject = views.get(currentView);
		    
		    sqlText.append(currentViewObject.getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType));		    
		}	
		
		for (int currentIndex = 0; currentIndex < indices.size(); currentIndex++) {
		    Index currentIndexObject = indices.get(currentIndex);		    		    
		    
		    sqlText.append(currentIndexObject.getDBMSSpecificDDL (dbms, version, delimiter, indentation, inScript, null, false, installationType, null, false));
	 	}	
		
		sqlText.append(getDBMSSpecificDDLStatements(dbms, version, "INSTALL", delimiter, indentation, inScript, false, installationType));

		return sqlText.toString();    	
    }
    
    public String getDBMSSpecificDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation, String linePrefix, boolean inScript, boolean dbaCommands, String installationType) {
    	StringBuffer ddlStringBuilder = new StringBuffer();
    	StringBuffer result = new StringBuffer();
    	String ddlString;
    	
    	// DBA mode outputs only DDL-element statements; tables, views and indices are skipped.
    	if (dbaCommands) {
			ddlStringBuilder.append(getDBMSSpecificDDLStatements(dbms, version, "PREINSTALL", delimiter, indentation, inScript, true, installationType));
			ddlStringBuilder.append(getDBMSSpecificDDLStatements(dbms, version, "INSTALL", delimiter, indentation, inScript, true, installationType));
			ddlString = ddlStringBuilder.toString();
    	} else {
    		ddlString = getDBMSSpecificDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType);
    	}
    	
	    // supporting substituions
	    ddlString = substitute(ddlString);
	    
	    // StringTokenizer treats every character of delimiter as a separator and drops empty
	    // tokens, so consecutive delimiters collapse and blank statements vanish. Each surviving
	    // token gets linePrefix in front and the delimiter appended again.
	    StringTokenizer st = new StringTokenizer(ddlString, delimiter);
	    while(st.hasMoreTokens()) {
	    	result.append(linePrefix + st.nextToken() + delimiter);
	    }
    	
    	return result.toString();
    }
    
    public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType) { 	
    	StringBuffer dropTablesStrBuf = new StringBuffer();
    	
		for (int currentDdl = 0; currentDdl < ddls.size(); currentDdl++) {
			dropTablesStrBuf.append((ddls.get(currentDdl)).getDBMSSpecificDDL("PREUNINSTALL", dbms, version, delimiter, indentation, inScript, installationType));
		}
		
		for (int currentView = 0; currentView < views.size(); currentView++) { 
		    dropTablesStrBuf.append((views.get(currentView)).getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
		}
		
			//drop the tables in reverse order
		for (int currentTable = m_tables.size() - 1; currentTable >= 0; currentTable--) {
		    Table tab = m_tables.get(currentTable);
		    
		    dropTablesStrBuf.append(tab.getDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
		}
		
		for (int currentDdl = 0; currentDdl < ddls.size(); currentDdl++) {
			dropTablesStrBuf.append((ddls.get(currentDdl)).getDBMSSpecificDDL("UNINSTALL", dbms, version, delimiter, indentation, inScript, installationType));
		}
		
		return dropTablesStrBuf.toString(); 
    }
    
    /**
     * Returns an <code>ArrayList</code> containing the snapshot tables.
     * 
     * @return		an <code>ArrayList</code> containing the snapshot tables.
     */
    public ArrayList<Table> getSnapshotsTables() {
    	ArrayList<Table> snapshotTables = new ArrayList<Table>();
    	
    	for (int currentTable = 0; currentTable < getTablesNumber(); currentTable++) {
    		Table curr = getTable(currentTable);
    		
    	    // A table that has a source or full text is a snapshot. Its non-null summary tables
    	    // are listed before the table itself.
    	    if (curr.getSource() != null || curr.getFullText()!= null) {
				if (curr instanceof StatisticsTable) {
					StatisticsTable statTable = (StatisticsTable) curr;
					Table[] summaryTables = statTable.getSummaryTables();
					if (summaryTables != null) {					
						for (int i = 0; i < summaryTables.length; i++) {
							if (summaryTables[i] != null) {
								snapshotTables.add(summaryTables[i]);
							}
						}
					}
				}

				snapshotTables.add(curr);	    
		    }
    	}
    	
    	return snapshotTables;
    }
    
    /**
     * Returns an array list containing the sts tables that have the same input source.
     *
     * @param pivotTabName The source table name
     * @return	 an array list containing the sts tables that have the same input source.
     */
    public ArrayList<Table> getSnapshotsTablesByStsTable(String pivotTabName) {
    	ArrayList<Table> snapshotTables = new ArrayList<Table>();
    	
    	Iterator<StsTable> stsIterator = getStsTables().iterator();
    	while (stsIterator.hasNext()) {
    		Table stsTab = stsIterator.next();
    		// An exact match on the whole source string is needed, so an StsTable with several
    		// comma-separated sources matches only that full string.
    		if (stsTab.getSource() != null &&
    				stsTab.getSource().equals(pivotTabName)) {
    			snapshotTables.add(stsTab);
    		}
    	}
    	
    	return snapshotTables;
    }
    
    /** 
     * Substitute the substitutions in the ddl script
     * @param input		the script text
	 * @return	the text with all %%key%% tokens replaced
     **/
	public String substitute(String input) {
	    //support dividing and appending substituions
	    int index = 0;
	    boolean finishedSubst = false;
	    String replaceWith;
		
	    String inputString = input;
	    
	    // no substitutions were given
	    if (keySet == null) {
	    	return inputString;
	    }
	    
	    while (finishedSubst == false) {
		finishedSubst = true;
		for (Iterator<String> keyIter=keySet.iterator(); keyIter.hasNext(); ) {
		    String lookFor = keyIter.next();
		    String lookForStr = "%%"+lookFor+"%%";
		    if ((index = inputString.indexOf(lookForStr))!=-1) {
			//found a substituion to replace
			finishedSubst = false;
			replaceWith = substitutions.get(lookFor);
			// Replaces only the first occurrence of this key, then restarts the key scan from
			// scratch; the loop ends only after a full pass finds no %%key%% left. Example: with
			// {a→"x"}, "%%a%% and %%a%%" takes two passes to become "x and x". If a value itself
			// contains its own %%key%% token, the loop never terminates.
			inputString = inputString.substring(0,index) + replaceWith + inputString.substring(index+lookForStr.length());
			break;
		    }
		}
	    }
	    return inputString;
	}    
    
    

	/**
	 * Executes the <code>DROP</code> statements of all the DBMS specific objects
	 * created under a given DBMS in the metadata.
	 * 
	 * @param dbms
	 *                the <code>String</code> object indicating the DBMS type
	 *                to be used for the drop
	 * @param version
	 *                the <code>String</code> object indicating the version
	 *                to be used for the drop
	 * @param conn
	 *                a <code>Connection</code> object to execute the drop
	 *                statements
	 * @param acceptNonExistingObjects
	 *                Indicates if non existing objects should be accepted. If
	 *                this is set to true, all errors with codes that indicates a
	 *                non existing object are ignored.
	 * @param logger
	 *                the logger used to write to the log file                
	 * @throws SQLException
	 *                 thrown in case of an error drom the driver during the
	 *                uninstall
	 * @throws SqlDetailException
	 *                 thrown in case of an error
	 */
	public void executeDBMSSpecificDropDDL(String dbms, String version,
			Connection conn, boolean acceptNonExistingObjects, Logger logger, String installationType) throws SqlDetailException,
			SQLException {
		// Statements are split on EXECUTION_DELIMITER below, so the tables must emit that same
		// end-of-statement marker first; otherwise the whole script would run as one statement.
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String createTables = getDBMSSpecificDropDDL(dbms, version, "", "",
				true, installationType);

		// A "^" inside statement text would also split a statement here, since StringTokenizer
		// splits on every occurrence.
		StringTokenizer st = new StringTokenizer(createTables,
				EXECUTION_DELIMITER);
		Statement stmt = null;

		String line;

		try {
			stmt = conn.createStatement();

			while (st.hasMoreTokens()) {
				line = st.nextToken();

				// substitute the substitutions in the ddl script
				line = substitute(line);

				try {
					if (logger != null)
						logger.fine("Executing the following command: " + line);
					stmt.executeUpdate(line);
					if (logger != null)
						logger.fine("Successful");
				} catch (SQLException sql) {
					ErrorCodesHolder ech = null;
					try {
					    ech = ErrorCodesHolder.getInstance();
					} catch (Exception e) {
						if (logger != null)
							logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()), line + "SQL cause: " + sql});
					    throw new SqlDetailException(sql, line);
					}
					// Without a DBMS type, error codes cannot be classified, so any failure aborts
					// the drop.
					if (dbms == null) {
						if (logger != null)
							logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()), line + "SQL cause: " + sql});
					    throw new SqlDetailException(sql, line);
					}
					// object not exist
					if (acceptNonExistingObjects
							&& ech.isObjectNotExistsSqlCode(dbms, null, sql
									.getErrorCode())) {
						if (logger != null)
							logger.fine("Received the following code from the DBMS which is acceptable during uninstall: "	+ sql.getErrorCode());
					} else {
						if (logger != null)
							logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()), line + "SQL cause: " + sql});
						// different error was thrown by the driver, we should
						// stop the execution
						throw new SqlDetailException(sql, line);
					}
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	public void ddmlFix(String dbms, String version, boolean usePartitions,
			Connection conn, boolean acceptExistingObjects, Logger logger, String installationType) throws Exception {
	
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		StringBuffer sqlText = new StringBuffer();
		
		for (Table table : m_tables) {
			// Each table builds its fix SQL with the class logger, not the logger parameter. All
			// statements then run together through the install error rules.
			String result = table.ddmlFix(dbms, version, usePartitions, conn, acceptExistingObjects, m_logger, installationType);
			sqlText.append(result);
		}
		UpgradeLogger.getLogger().config("1000178", "sql text", new Object[]{sqlText});
		// This ConnectionTimestamp is built and flagged but is not the connection the statements
		// run on; conn is used directly.
		ConnectionTimestamp connection = new ConnectionTimestamp(conn, dbms, version, usePartitions, 
				 4, 30, "schema creator", false, false);
		connection.setActivatePres(true);
		
		
		// Run the SQL text
		executeStatements(dbms, version, conn, acceptExistingObjects, logger,
				sqlText.toString());
	}
	

	/**
	 * Executes the DDL statements of all the DBMS specific objects created
	 * under a given DBMS in the metadata.
	 * 
	 * @param dbms
	 *            the <code>String</code> object indicating the DBMS type to
	 *            be used for the creation
	 * @param version
	 *            the <code>String</code> object indicating the version to be
	 *            used for the creation
	 * @param usePartitions
	 *            the <code>boolean</code> object indicating the use of
	 *            partitions in the creation
	 * @param conn
	 *            a <code>Connection</code> object to execute the creation
	 *            statements
	 * @param acceptExistingObjects
	 *            Indicates if existing objects should be accepted. If this is
	 *            set to true, all errors with codes that indicate an existing
	 *            object are ignored.
	 * @param logger
	 *            the logger used to write to the log file 
	 * @throws SQLException
	 *            thrown in case of an error from the driver during the
	 *            creation
	 * @throws SqlDetailException
	 *            thrown in case of an error
	 */
	public void executeDBMSSpecificDDL(String dbms, String version,
			boolean usePartitions, Connection conn,
			boolean acceptExistingObjects, Logger logger, String installationType) throws Exception {		
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String createTables = getDBMSSpecificDDL(dbms, version, usePartitions, "", "", true, installationType); 
		executeStatements(dbms, version, conn, acceptExistingObjects, logger, createTables);
	}

	private void executeStatements(String dbms, String version,
			Connection conn, boolean acceptExistingObjects, Logger logger,
			String sqlText) throws Exception, SqlDetailException, SQLException {
		StringTokenizer st = new StringTokenizer(sqlText, EXECUTION_DELIMITER);
		Statement stmt = null;
		String line;

		try {
			stmt = conn.createStatement();

			while (st.hasMoreTokens()) {
				line = st.nextToken();

				// substitute the substitutions in the ddl script
				line = substitute(line);

				try {
					if (logger != null)
						logger
								.fine("Executing the following command: "
										+ line);
					stmt.executeUpdate(line);
					if (logger != null)
						logger.fine("Successful");
				} catch (SQLException sql) {
					ErrorCodesHolder ech = null;
					try {
						ech = ErrorCodesHolder.getInstance();
					} catch (Exception e) {
						if (logger != null)
							logger.log(Level.SEVERE, "2050155", null,
									new Object[] {
											new Integer(sql.getErrorCode()),
											line + "SQL cause: " + sql });
						throw new SqlDetailException(sql, line);
					}

					// non standard errors (different between DBs, not
					// supported by SPM infra)
					if (ErrorTypes.isInstallAcceptable(dbms, version,
							line, sql.getErrorCode())) {
						if (logger != null)
							logger.fine("Received the following code from the"
											+ " DBMS which is acceptable during install: "
											+ sql.getErrorCode());
						continue;
					}

					// object exists
					if (acceptExistingObjects
							&& ech.isObjectExistsSqlCode(dbms, null, sql
									.getErrorCode())) {
						if (logger != null)
							logger
									.fine("Received the following code from the"
											+ " DBMS which is acceptable during reinstall: "
											+ sql.getErrorCode());
						continue;
					}

					if (logger != null)
						logger.log(Level.SEVERE, "2050155", null, new Object[] {
								new Integer(sql.getErrorCode()),
								line + "SQL cause: " + sql });
					throw new SqlDetailException(sql, line);

				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Checks if this tables document is valid, i.e. it contains no syntax
	 * errors.
	 * 
	 * @return <code>true</code> if the document contains no syntax errors, <code>false</code>
	 *         otherwise.
	 */
	public boolean isValid() {
		return valid;
	}   
    
	/**
	 * In this function we set the data type for the table we create. 
	 * The data type defined in the table tag is used when data types are
	 * defined for the document, otherwise the default data type is used.
	 * @param elm
	 * @param tab
	 */
	public void setTableDataType(Element elm, Table tab) {
		String dataTypeAtr = elm.getAttributeValue("table-data-type");
		// The document default type applies unless the table names one and the document defines
		// data types. A non-numeric attribute throws NumberFormatException, which propagates out
		// of validate.
		int resource = m_dataTypes.getDefualtDataType();
		if (dataTypeAtr != null && m_DataTypesDeffinition)
		{
			resource = Integer.parseInt(dataTypeAtr);
			if (! m_dataTypes.isValidDataType(resource))
			{
			}
		}
		tab.setDataType(resource);
		// Only statistics and environment tables are registered with the data types object, under
		// the resolved type.
		if ((tab instanceof StatisticsTable) || (tab instanceof EnvironmentTable))
		{
			// We use the use table set by the table data type attribute table
			m_dataTypes.addTable(tab, resource);
		}
	}
	
	/**
	 * Get the data types for the product by the tech
	 * return null if the product/tech not support yet.
	 * @param tech
	 * @return
	 */
	public DataTypes getProductDataTypes(String tech)
	{
		if (m_techProduct != null)
			if (!m_techProduct.containsKey(tech)) {
			}
		// An unknown technology gives a null product, and the lookup then returns whatever is
		// stored under the null key, normally nothing.
		String product = m_techProduct.get(tech);
		if (m_productDataTypes== null)
			return null;
		return m_productDataTypes.get(product);
	}
	
	/**
	 * Inserting the tech and the product to m_techProduct table.
	 * @param product
	 * @param tech
	 */
	private void addTech(String product, String tech)	{		
		if (!m_techProduct.containsKey(tech)) {			
			m_techProduct.put(tech, product);				
		}	
	}
	
	/** 
	 * Returns the upgrade DDL of the tables, indices, views and DDLs
	 * compared to the old DDML definition.
	 */
	public String getUpgradeDDL(String dbms, String version, boolean usePartition, 
			String delimiter, String indentation, boolean inScript, String installationType, 
			Tables oldDDMLTab) throws PssInternalException {
		StringBuffer upgradeTablesStrBuf = new StringBuffer();
				 
        StatisticsTable.refreshSourceTables();   // refresh the reference to the source tables
           
        // Order is tables, indices, views, then UPGRADE DDLs. DDLs run last, after every table
        // exists in its new form.
        upgradeTablesStrBuf.append(upgradeTables(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldDDMLTab));
        upgradeTablesStrBuf.append(upgradeIndices(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldDDMLTab, false));
        upgradeTablesStrBuf.append(upgradeViews(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldDDMLTab));
        // DDLs are upgraded last, after all tables have been created / updated
        upgradeTablesStrBuf.append(getDBMSSpecificUpgradeDDLStatements(dbms, version, "UPGRADE", delimiter, indentation, inScript, false, null, installationType));

		return upgradeTablesStrBuf.toString();
	}
	
	private String getDBMSSpecificUpgradeDDLStatements(String dbms, String version, String eventUpgrade, String delimiter, String indentation, boolean inScript, boolean dbaCommands, Object upgradeContext, String installationType) {
		StringBuffer upgradeTablesStrBuf = new StringBuffer();
		String ddlStatement;
		
		for (int currentDdl = 0; currentDdl < ddls.size(); currentDdl++) {
		    ddlStatement = (ddls.get(currentDdl)).getDBMSSpecificDDL("UPGRADE", dbms, version, delimiter, indentation, inScript, installationType);
			upgradeTablesStrBuf.append(ddlStatement);
		}
		
		return upgradeTablesStrBuf.toString();
	}

	private String upgradeTables(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType, Tables oldDDMLTab) throws PssInternalException {
		StringBuffer sqlText = new StringBuffer();
		
		for (Table newTable : m_tables)
			sqlText.append(upgradeTable(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldDDMLTab, newTable));

		//drop the obsolete tables
		for (Table oldTable : oldDDMLTab.m_tables) { 
			if (oldTable.getOldElementToBeDroppedInUpgrade())    
				sqlText.append(oldTable.getDropDDLUpgrade(dbms, version, delimiter, indentation, inScript, installationType));
		}
		
		return sqlText.toString();
	}
 
	private String upgradeTable(String dbms, String version, boolean usePartition, 
			String delimiter, String indentation, boolean inScript, String installationType, 
			Tables oldDDMLTab, Table newTable) throws PssInternalException {
		StringBuffer sqlText = new StringBuffer();
		String tableName;
		
    	// A renamed table is looked up in the old document by its former name.
    	if (newTable.isChangedName) {
    		tableName = newTable.getOldName();
    	} else {
    		tableName = newTable.getName();
    	}
	    Table oldTable = oldDDMLTab.getTable(tableName);
	    
		if (oldTable==null) {
		
			// For a new "_S" StsTable with no old entry, the old _T, _H or _D table is reused. Its
			// STS table is created and the old definition adjusted, so the regular upgrade diff
			// runs against it.
			oldTable = upgradeTableNewStsLevel(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldDDMLTab, newTable, sqlText, tableName, oldTable);
	    }
		
		sqlText.append(newTable.getUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType, false, oldTable, indices));
		
		// A matched old table is marked as kept so the drop loop in upgradeTables skips it.
		if (oldTable != null) 
			oldTable.setOldTableToBeDroppedInUpgrade(false);
		return sqlText.toString();
	}

	private Table upgradeTableNewStsLevel(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType, Tables oldDDMLTab,
			Table newTable, StringBuffer sqlText, String tableName,
			Table oldTable) throws PssInternalException {
		
		// Only "_S" StsTable names take this path; anything else is a plain new table with no old
		// counterpart.
		if (tableName.endsWith("_S") == false) {
			return null;
		}
		if (newTable instanceof StsTable == false)
			return null;
		StsTable newTableSts = (StsTable)newTable;
		
		//we do not have new Sts old table (should be D or T table
		oldTable = getTableBeforeSTS(oldDDMLTab, tableName); //find table 
		if (oldTable == null) {// we do not have old table
			return null;
		}
		// The old table is already an StsTable, so no conversion is needed.
		if (oldTable instanceof StsTable) {//we already have ajusted
			return null;
		}
		

		sqlText.append(createStsTableForUpgrade(newTableSts, dbms, 
				version, usePartition, delimiter, indentation, inScript, tableName, false, installationType));
		
	    //adjust the table to the new definition	
	    StatisticsTable oldTableStatistics = (StatisticsTable)oldTable;
	    oldTableStatistics.updateForAddSts(newTableSts);
	    
	    return oldTable;
	}

	private String createStsTableForUpgrade(StsTable newTable, String dbms,
			String version, boolean usePartition, String delimiter,
			String indentation, boolean inScript, String tableName, boolean externalTable, String installationType) {
		m_logger.fine ("creating upgrade STS level");
		StringBuffer sqlText = new StringBuffer();
		/* for MSSQL the PF is created by date */
		if (dbms != null &&
		    dbms.equalsIgnoreCase("mssql") &&
		    PartitionUtilitySQLServer.isCompositePartition(version, dbms, usePartition)) {
		    m_logger.fine ("creating PF for new STS level");
		    sqlText.append(PartitionUtilitySQLServer.getPFCreateByDateStmt(dbms, version, newTable.getName(), delimiter, indentation, inScript));
		    sqlText.append(PartitionUtilitySQLServer.getPSCreateByDateStmt(dbms, version, newTable.getName(), delimiter, indentation, inScript));
		}
		/* compute upgrade DDl for new sts table */
		sqlText.append(newTable.getTableCreationClause(dbms, version, usePartition, delimiter, indentation, inScript, tableName, false, installationType));
		return sqlText.toString();
	}

	private Table getTableBeforeSTS(Tables oldDDMLTab, String tableName) {
		Table oldTab=null;

		oldTab = oldDDMLTab.getTable(tableName);
		if (oldTab!=null) return oldTab;
					
		// Strips the two-character "_S" suffix and tries the alternatives in order: _T, then _H,
		// then _D. Example: "X_S" tries "X_T", then "X_H", then "X_D".
		String prefixTabName = tableName.substring(0, tableName.length()-2);
		oldTab = oldDDMLTab.getTable(prefixTabName+"_T");
		if (oldTab!=null) return oldTab;
		
		oldTab = oldDDMLTab.getTable(prefixTabName+"_H");
		if (oldTab!=null) return oldTab;

		oldTab = oldDDMLTab.getTable(prefixTabName+"_D");
		if (oldTab!=null) return oldTab;
		
		return oldTab;
		
	}

	private String upgradeViews(String dbms, String version,
			boolean usePartition, String delimiter, String indentation,
			boolean inScript, String installationType, Tables oldDDMLTab) {
		StringBuffer upgraViewsStrBuf = new StringBuffer();
		
		for (int currentView = 0; currentView < views.size(); currentView++) {
			View newView = views.get(currentView);
			// Views are matched by name plus DBMS and version, not renamed. Unmatched old views
			// stay flagged and are dropped below.
			View oldView = oldDDMLTab.getSameView(newView);		
			if (oldView!=null)
				oldView.setOldTableToBeDroppedInUpgrade(false); 
	    	
		    upgraViewsStrBuf.append(newView.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldView));
		}

		for (int currentView = 0; currentView < oldDDMLTab.views.size(); currentView++) {
			View oldView = oldDDMLTab.views.get(currentView);
			if (oldView.getOldElementToBeDroppedInUpgrade())    
				upgraViewsStrBuf.append(oldView.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType));
		}
		
		return upgraViewsStrBuf.toString();
	}


	/**
	 * Builds the upgrade DDL of the indexes specified in the metadata and
	 * the drop DDL of the obsolete indexes.
	 * 
	 * @param dbms
	 *            the <code>String</code> object indicating the DBMS type to
	 *            be used for DDL
	 * @param version
	 *            the <code>String</code> object indicating the version to be
	 *            used for DDL
	 * @param usePartition
	 *            the <code>boolean</code> object indicating the use of
	 *            partitions in the creation
	 * @param externalTable
	 *            the <code>boolean</code> object indicating the creation of
	 *            external tables only
	 */ 
	private String upgradeIndices(String dbms, String version,
	boolean usePartition, String delimiter, String indentation,
	boolean inScript, String installationType, Tables oldDDMLTab, boolean externalTable) {
		StringBuffer sqlText = new StringBuffer();
	
		for (Index newIndex : this.indices) {
			// Indices already marked as upgraded are skipped in both the create and the drop
			// passes.
			if (newIndex.isUpgraded())
				continue;
			
			String indexName;
	    	if (newIndex.isChangedName()) {
	    		indexName = newIndex.getOldName();
	    	} else {
	    		indexName = newIndex.getName();
	    	}
			// A renamed index is matched by its old name. Matched old indices are cleared from the
			// drop list.
			Index oldIndex = oldDDMLTab.getSameIndex(indexName, newIndex);		
			sqlText.append(newIndex.getDBMSSpecificUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldIndex, externalTable, null, false));
			if (oldIndex != null)
		    	oldIndex.setOldTableToBeDroppedInUpgrade(false);									
		}

			//drop the obsolete indexes
		for (Index oldIndex : oldDDMLTab.indices) {
			if (oldIndex.isUpgraded()) 
				continue;
	    	if (oldIndex.getOldElementToBeDroppedInUpgrade()) {    	    
		       sqlText.append(oldIndex.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, oldIndex.getMotherTableName()));
	    	}
		}
	
		return sqlText.toString();
	}
    
	public void executeUpdateDDL(String dbms, String version,
			boolean usePartitions, ConnectionTimestamp conn,
			boolean acceptExistingObjects, Logger logger, String installationType, Tables oldDDMLTab) throws SqlDetailException,
			SQLException, PssInternalException {

		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String upgradeTables = getUpgradeDDL(dbms, version, usePartitions, "", "", true, installationType, oldDDMLTab);

		//add upgrade statments to log
		String logUpgradeTables = "Upgrade commands:"+"\t"+"\n";
		// For the log only, each "^" is replaced with a blank-line separator so statements read
		// apart; the executed text still splits on "^".
		logUpgradeTables += upgradeTables.replace(EXECUTION_DELIMITER, PRECISE_DELIMITER);			
		logger.info("2050037","%s",new Object[]{logUpgradeTables});

		StringTokenizer st = new StringTokenizer(upgradeTables,
		EXECUTION_DELIMITER);
		Statement stmt = null; 

		String line;
		
		try {
			stmt = conn.createStatement();
	
			while (st.hasMoreTokens()) {
	            line = st.nextToken();
	
				// substitute the substitutions in the ddl script
				line = substitute(line);
	
				try {
					logger.fine("Executing the following command: " + line);
					stmt.executeUpdate(line);
					logger.fine("Successful"); 
				} catch (SQLException sql) {
					ErrorCodesHolder ech = null;
					try {
						ech = ErrorCodesHolder.getInstance();
					} catch (Exception e) {
					        logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()),  line + "SQL cause: " + sql});
						throw new SqlDetailException(sql, line);
					}
					
					// During upgrade, exists, not-exists and null-to-null errors are always
					// tolerated and logged at info level; there is no flag to make them fatal.
					if (ech.isObjectExistsSqlCode(dbms, null, sql
							.getErrorCode())
							|| ech.isObjectNotExistsSqlCode(dbms, null, sql
							.getErrorCode())
							|| ech.isNullToNull(dbms, null, sql
							.getErrorCode())) {
					    	logger.info("2050037","%s",new Object[]{"After executing the following command: \"" + line + "\" Received the following code from the DBMS which is acceptable during upgrade: " + sql.getErrorCode()});
					} else {
						logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()),  line + "SQL cause: " + sql});
						// different error was thrown by the driver, we should
						// stop the execution
						throw new SqlDetailException(sql, line);
					}
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public void executeDBMSSpecificCreateForiegnKeys(String dbms, String version, boolean usePartitions, Connection conn, boolean acceptExistingObjects, Logger logger, String installationType) throws Exception {		
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String createFK = getDBMSSpecificCreateForiegnKeys(dbms, version, usePartitions, "", "", true, installationType); 

		String logCreateFK = "Create FK commands:"+"\t"+"\n";
		logCreateFK += createFK.replace(EXECUTION_DELIMITER, PRECISE_DELIMITER);
		logger.info("2050037","%s",new Object[]{logCreateFK});
		
		StringTokenizer st = new StringTokenizer(createFK,
		EXECUTION_DELIMITER);
		Statement stmt = null; 
		String line;
		
		try {
			stmt = conn.createStatement();
	
			while (st.hasMoreTokens()) {
	            line = st.nextToken();
	
				// substitute the substitutions in the ddl script
				line = substitute(line);
	
				try {
					logger.fine("Executing the following command: " + line);
					stmt.executeUpdate(line);
					logger.fine("Successful"); 
				} catch (SQLException sql) {
					ErrorCodesHolder ech = null;
					try {
						ech = ErrorCodesHolder.getInstance();
					} catch (Exception e) {
					        logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()),  line + "SQL cause: " + sql});
						throw new SqlDetailException(sql, line);
					}

					if (ech.isObjectExistsSqlCode(dbms, null, sql
							.getErrorCode())
							|| ech.isObjectNotExistsSqlCode(dbms, null, sql
							.getErrorCode())
							|| ech.isNullToNull(dbms, null, sql
							.getErrorCode())) {
						logger.info("2050037","%s",new Object[]{"After executing the following command: \"" + line + "\" Received the following code from the DBMS which is acceptable during upgrade: " + sql.getErrorCode()});
					} else {
						logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()),  line + "SQL cause: " + sql});
						// different	error was thrown by the driver, we should
						// stop the execution
						throw new SqlDetailException(sql, line);
					}
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	private String getDBMSSpecificCreateForiegnKeys(String dbms,
		String version, boolean usePartition, String delimiter,
		String indentation, boolean inScript, String installationType) {
			StringBuffer createForeignKeysDDL = new StringBuffer();
			
		// Foreign keys are produced per table in list order, separately from table DDL, so they
		// can run after all tables exist.
		for (Table table : m_tables)			
			createForeignKeysDDL.append(table.getCreateForeignKeys(dbms, version, delimiter, indentation, inScript, installationType));
		
		return createForeignKeysDDL.toString();
	}	
	
	public void executeDBMSSpecificDropForiengnKeys(String dbms, String version, boolean usePartitions, Connection conn, boolean acceptExistingObjects, Logger logger, String installationType) throws Exception {		
		Table.patchEndOfStatementIndicator(EXECUTION_DELIMITER);
		String dropFK = getDBMSSpecificDropForiegnKeys(dbms, version, usePartitions, "", "", true, installationType); 

		String logUpgradeTables = "Drop FK commands:"+"\t"+"\n";
		logUpgradeTables += dropFK.replace(EXECUTION_DELIMITER, PRECISE_DELIMITER);
		logger.info("2050037","%s",new Object[]{logUpgradeTables});
		
		StringTokenizer st = new StringTokenizer(dropFK,
			EXECUTION_DELIMITER);
		Statement stmt = null; 
		String line;
		
		try {
		    stmt = conn.createStatement();
	
		    while (st.hasMoreTokens()) {
				line = st.nextToken();
	
				// substitute the substitutions in the ddl script
				line = substitute(line);
	
				try {
					logger.fine("Executing the following command: " + line);
					stmt.executeUpdate(line);
					logger.fine("Successful"); 
				} catch (SQLException sql) {
					ErrorCodesHolder ech = null;
					try {
						ech = ErrorCodesHolder.getInstance();
					} catch (Exception e) {
						logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()),  line});
						throw new SqlDetailException(sql, line);
					}

					if (ech.isObjectExistsSqlCode(dbms, null, sql
							.getErrorCode())
							|| ech.isObjectNotExistsSqlCode(dbms, null, sql
							.getErrorCode())
							|| ech.isNullToNull(dbms, null, sql
							.getErrorCode())) {
						logger.info("2050037","%s",new Object[]{"After executing the following command: \"" + line + "\" Received the following code from the DBMS which is acceptable during upgrade: " + sql.getErrorCode()});
					} else {
						logger.log(Level.SEVERE,"2050155",null, new Object[] {new Integer(sql.getErrorCode()),  line + "SQL cause: " + sql});
						// different	error was thrown by the driver, we should
						// stop the execution
						throw new SqlDetailException(sql, line);
					}
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	
	private String getDBMSSpecificDropForiegnKeys(String dbms,
			String version, boolean usePartition, String delimiter,
			String indentation, boolean inScript, String installationType) {
				StringBuffer dropForeignKeysDDL = new StringBuffer();
				
			for (Table table : m_tables)			
				dropForeignKeysDDL.append(table.getDropForeignKeys(dbms, version, delimiter, indentation, inScript, installationType));
			
			return dropForeignKeysDDL.toString();
	}
	
}
