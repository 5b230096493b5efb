/*
 * Exports database tables to flat files and records each table's export status in a control XML
 * document that is saved after every change, so a later run redoes entries marked as failed and
 * skips those marked as done. main checks the arguments and starts the handler as the task of a
 * new thread in a logging thread group; run loads the logger, starts listeners and calls
 * runExportHandler, which opens the connection, loads or creates the control document and chooses
 * the tables to export. expTables walks the DDML tables and expNotStatisticsTable walks plain
 * table entries of a list file; both call export, which builds a query-unloader request, reads its
 * XML reply through a pipe and lets checkExportStatus set affectedRows. The callers read that
 * field to decide whether to add a new entry to the control document.
 */
package com.sydalia.pw.reload;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.unloader.BindVariable;
import com.sydalia.shared.unloader.MetaDataBuilder;
import com.sydalia.shared.unloader.QueriesBuilder;
import com.sydalia.shared.unloader.QueriesHandler;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 ****************************************************************************
 * Check the path that passed to read from file the list of tables to export.
 * If the XML file isn't exist, it creates a new XML file with path element
 * for export the statements tables to the flat file,
 * in addition it creates each time the Query Unloader XML package and use the
 * QueriesHandler in order to export the statement tables.
 * If the XML file is exist, it checks if there is a new baseline table or not,
 * if there is a new table that should be loaded it export it and update the
 * XML file with the export-status, if all the table is exported, there is no
 * needs to create Query Unloader XML file because nothing should be exported.
 **/
public class ExportHandler extends Thread
{
	// Constants that used to create the XML package.
	public static final String VALUE = "value";
    /**
     * Child element of each table entry in the control document; its value attribute holds OK or
     * FAILED, and entries holding FAILED are exported again on the next run.
     */
    public static final String EXPSTATUS = "export-status";
    public static final String FAILED = "export failed";
    public static final String OK = "export ok";
    public static final String LOADED = "LOADED";
    public static final String IMPFILE = "file";
    public static final String TABLE = "table";
    public static final String TIME_COLUMN = "time_column";
    /**
     * Element name in the list file whose name attribute selects a DDML table for expTables; TABLE
     * elements in that same file are handled by expNotStatisticsTable instead.
     */
    public static final String STATISTICS_TABLE = "statistics-table";
    public static final String TABLES = "tables";
    public static final String NAME = "name";
    public static final String PW = "PW";
    /**
     * Element written once into a new control document, with the output path as its value
     * attribute.
     */
    public static final String PATH = "PATH";
    
    // Holds the number of rows affected by the last export.
    int affectedRows = 0;
    
    // Logger
    private Logger logger = null;
    
    // connection objects
	Connection con = null;
	/**
	 * Taken from the pool in runExportHandler and freed there on both the success and failure
	 * paths; checkExportStatus also uses them when parsing fails.
	 */
	ConnectionManager cm = null;
	
    /**
     * Relative paths, resolved against the working directory: FILE is the control document,
     * FILE_TABLES the default list file, and FILE_PATH the folder a list name given on the command
     * line is joined to.
     */
    private static final String FILE = "products//pw//etc//reload_control.xml";
    private static final String FILE_TABLES = "products//pw//etc//unload_tables.xml";
    private static final String FILE_PATH = "products//pw//etc//";
    /**
     * Set in runExportHandler before any save; every save writes the whole control document back
     * to this file.
     */
    File m_file = null;
    File fileTables = null;
    /**
     * tableSumCount grows by one for each baseline or summary name buildTableList adds for a
     * statistics table; tableSumCoun grows by one for each plain table.
     */
    int tableSumCount = 0;
    int tableSumCoun = 0;
    
    /**
     * Both dates stay null unless main was given four arguments, and then no time range is applied
     * in export.
     */
    private String m_outPutFilePath = null;
    private String m_fileExportName = null;
    private Timestamp m_fromDate = null;
    private Timestamp m_toDate = null;
    
    		
    /***********************************************************************
     * constructor.
     **/
    public ExportHandler(Timestamp fromDate, Timestamp toDate, 
    		String outPath, String fileExportName)
    {
    	m_toDate = toDate;
    	m_fromDate = fromDate;
    	m_outPutFilePath = outPath;
    	m_fileExportName = fileExportName;
    }
    
    /***********************************************************************
     * main function.
     */
    static public void main(String[] args)
    {
    	// Any exception while checking the arguments or starting the thread prints a stack trace
    	// and ends the process with -1.
    	try 
    	{ 
	    	// Check the input values.
        if ((args.length != 1) && (args.length != 2) && (args.length != 4))
        {
            System.out.println("Usage is : <PATH - output exported files path>, " + 
            		"<XML name with list of tables that should be exported or " +
            		"ALL/all to export all the tables in the pw user> [from date] [to date]"); 
           System.exit(-1);
        }
		
        // create the export handler instance

        Timestamp fromDate = null;
        Timestamp toDate = null;
        if (args.length >= 2)
        {
        	if (args.length == 4)
        	{
        		try
        		{
        			// Timestamp.valueOf needs the JDBC escape form shown in the error text, with
        			// an optional fraction of a second; anything else throws
        			// IllegalArgumentException and exits with -1.
        			fromDate = Timestamp.valueOf(args[2]);
        	    	toDate = Timestamp.valueOf(args[3]);
        		}
        		catch (IllegalArgumentException err)
        		{
        			System.err.println("Error the dates should have the format yyyy-mm-dd hh:mm:ss");
        			System.exit(-1);
        		}
        	}
        }
        // With a single argument the list name is null, which runExportHandler treats like the
        // default list file.
        ExportHandler exp = new ExportHandler(fromDate, toDate, args[0], (args.length >= 2) ? args[1] : null);
        
		// set the logger
        String productLogFile = "pw.reload";
        // exp is passed as a Runnable, so its run method executes in a new thread that belongs to
        // this logging thread group.
        ThreadGroup pssThreadGroup = new LogThreadGroupExtension(productLogFile, PW, "FP", null, null);
        new Thread(pssThreadGroup, exp).start();
        
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		System.exit(-1);
    	}
    }
    
    /***********************************************************************
     * runExportHandler method.
     **/
    public synchronized void runExportHandler() throws Exception
    {
        // eLoad and expTableNameFromXml hold the current list-file entry; firstTime and
        // unloadExist are passed down to expTables to choose its branches.
        Element eLoad = null;
        String expTableNameFromXml = null;
        boolean firstTime = false;
        boolean unloadExist = false;
		Document outputDoc = null;
		Document unLoadDoc = null;
		String fileName = null;
		boolean exportAll = false;
		
		try
		{
			// create connection
	        cm = ConnectionManager.getInstance();
			// The pool entry named pw is used; auto-commit is turned off on it before any export
			// begins.
			con = cm.getConnection("pw");
			con.setAutoCommit(false);
	    
        	logger.info("2000044", null, null);
        	
        	// check if the file.xml is exist or not, 
        	// if the file is exist then load it, else create new file.
        	m_file = new File(FILE);
	        // An existing control document keeps the statuses from earlier runs; a new one gets
	        // only the PATH element, is saved at once, and sets firstTime so the exporters append
	        // entries without searching.
	        if (m_file.exists())
	        {
	            outputDoc = loadDocument(m_file);
	        }
	        else
	        {
	            outputDoc = createDocument(m_outPutFilePath);
	            save(m_file, outputDoc);
	            firstTime = true;
	        }

	        // Chooses the list file: null or ALL in any case gives FILE_TABLES, any other name is
	        // joined to FILE_PATH, so "my.xml" gives products//pw//etc//my.xml.
	        if (m_fileExportName != null)
	        {
	        	if (m_fileExportName.equalsIgnoreCase("ALL"))
	        	{
	        		fileName = FILE_TABLES;
	        		exportAll = true;
	        	}
	        	else if (m_fileExportName != null)
	        	{
	        		fileName = FILE_PATH + m_fileExportName;
	        	}
	        }
	        else
	        {	 
	        	fileName = FILE_TABLES;
	        }
        		
			fileTables = new File(fileName);
	        // With ALL the list file is never read, and a named file that does not exist also
	        // falls through to the else branch, so in both cases every DDML table that is not
	        // excluded gets exported.
	        if (fileTables.exists() && !exportAll)
	        {
	        	unLoadDoc = loadDocument(fileTables);
	        	unloadExist = true;
	        	Element root = unLoadDoc.getRootElement();
	        	// Each statistics-table entry causes a full pass over the DDML tables in
	        	// expTables, which exports only the table whose name matches the entry.
	        	List<Element> unLoadTablesList = XmlUtility.getChildren(root, STATISTICS_TABLE);
	        	for (int counterLoad = 0; counterLoad < unLoadTablesList.size(); counterLoad++)
	        	{
	        		eLoad = unLoadTablesList.get(counterLoad);
	        		expTableNameFromXml = eLoad.getAttribute(NAME).getValue();
	        		expTables(outputDoc, firstTime, unloadExist, expTableNameFromXml);
	        	}
	        	// check if there is non statistics tables in the unload file.
	        	expNotStatisticsTable(outputDoc, root, firstTime);
	        }
	        else
	        {

        		// A null name with unloadExist false makes expTables export every DDML table it
        		// does not skip.
        		expTables(outputDoc, firstTime, unloadExist, null);
	        }

    		// close connection
		    cm.freeConnection("pw", con);
		    
			logger.info("2000045", null, null);
		}
        catch (Exception ex)
        {
        	// The exception is logged and rethrown, so run prints it and ends the process with -1.
        	cm.freeConnection("pw", con);
        	logger.log(Level.SEVERE, "2000046", null, null, ex);
        	throw ex;
        }
    }
    
    /***********************************************************************
     * expTables method.
     **/
    public String expTables(Document outputDoc, boolean firstTime, boolean
        unloadExist, String expTableNameFromXml) throws Exception
    {
        // Returns OK unless an exception escapes; a failed export of one table is stored as a
        // status in the control document instead of being thrown.
        Element e = null;
        String expStatus = null;
        String expTableName = null;
        boolean doneExp = false;
        boolean tableExist = false;
            
    	try
    	{
    		// get DDML tables.
    		Tables tables = (DdmlFilesReader.getInstance("pw")).getTables();
        	List<Element> expTablesList = XmlUtility.getChildren(outputDoc.getRootElement(), TABLE);
            for (int counter = 0; counter < tables.getTablesNumber(); counter++)
            {
            	Table table = tables.getTable(counter);
            	
            	// Skips tables whose product is IN or FS, whose name starts with PS_FS or PW_FS,
            	// or whose product equals PW_PWGI_GENERAL_INFORMATION.
            	if (((table.getProduct().equalsIgnoreCase("IN")) || (table.getName().startsWith("PS_FS")) || (table.getName().startsWith("PW_FS")) 
            	    || (table.getProduct().equalsIgnoreCase("FS")) || (table.getProduct().equalsIgnoreCase("PW_PWGI_GENERAL_INFORMATION"))))
            	{
            		continue;
            	}
            	// Up to six names padded with null; the inner loop stops at the first null slot.
            	String[] sumTableList = buildTableList(table);
            	doneExp = false;
            	tableExist = false;
            	for (int count = 0; ((count < sumTableList.length) && (sumTableList[count] != null)); count++)
            	{
            		// With a list file only the DDML table named there passes, and then its
            		// baseline and all its summary tables are exported; without a list file every
            		// table passes.
            		if ((tables.getTable(counter).getName().equals(expTableNameFromXml)) || (!unloadExist))
            		{
	                    // On a later run the control document is searched for an entry with the
	                    // same name before exporting.
	                    if (!firstTime)
	                    {
	                        for (int counter1 = 0; counter1 < expTablesList.size(); counter1++)
	                        {
	                            e = expTablesList.get(counter1);
	                            expTableName = e.getAttribute(NAME).getValue();
	    	                    if ((sumTableList[count] == null) || (!sumTableList[count].equals(expTableName)))
	    	                    {
	    	                    	continue;
	    	                    }
	    	                    // An entry marked FAILED is exported again and its status
	    	                    // overwritten, then saved at once so progress survives a later
	    	                    // failure; an entry marked OK is only noted as existing and
	    	                    // skipped.
	    	                    if (e.getChild(EXPSTATUS).getAttribute(VALUE).getValue().equals(FAILED))
	                            {
	                            	expStatus = export(expTableName, m_outPutFilePath, outputDoc, tables.getTable(counter));
	                           		updateStatusTable(e, expStatus);
	                           		save(m_file, outputDoc);
	                           		doneExp = true;
	                            }
	    						tableExist = true;
	                            break;
	                        }
	                        // With no entry found, the table is exported, and an entry is added
	                        // only if rows were exported, so a table with zero rows gets no entry
	                        // and is tried again on the next run.
	                        if ((!doneExp) && (!tableExist))
	                        {
		                        expStatus = export(sumTableList[count], m_outPutFilePath, outputDoc, tables.getTable(counter));
		                        if (affectedRows > 0)
		                        {
		                        	addTable(sumTableList[count], expStatus, outputDoc);
		                        	save(m_file, outputDoc);
		                        }
	                        }
	                    }
	                    else
	                    {
	                        // On the first run the control document was just created empty, so no
	                        // search is needed.
	                        if (sumTableList[count] != null)
	                        {
	                            expStatus = export(sumTableList[count], m_outPutFilePath, outputDoc, tables.getTable(counter));
	                            if (affectedRows > 0)
	                            {
	                            	addTable(sumTableList[count], expStatus, outputDoc);
	                            	save(m_file, outputDoc);
	                            }
	                        }
	                    }
            		}
            	}
            }
		}    
    	catch (Exception ex)
	    {
    		// The logged name is the list-file entry, or null when all tables are being exported.
    		logger.log(Level.SEVERE, "2000047", null, new Object[]{expTableNameFromXml}, ex);
            throw ex;
    	}

    	return OK;
    }
    
    /***********************************************************************
     * expNotStatisticsTable method.
     **/
    public void expNotStatisticsTable(Document outputDoc, Element root, 
        boolean firstTime) throws Exception
    {
        // Exports the plain table entries of the list file by name, with the same search, retry
        // and save steps as expTables.
        String expStatus = null;
        String expTableNameFromXml = null;
        Element e = null;
        Element eLoad = null;
        boolean doneExp = false;
        boolean tableExist = false;
        String expTableName = null;
            
    	try
    	{
    		// get the not statistics tables from the XML file
        	List<Element> expTablesList = XmlUtility.getChildren(outputDoc.getRootElement(), TABLE);
        	List<Element> unLoadTablesList = XmlUtility.getChildren(root, TABLE);
        	for (int counterLoad = 0; counterLoad < unLoadTablesList.size(); counterLoad++)
        	{
        		eLoad = unLoadTablesList.get(counterLoad);
        		expTableNameFromXml = eLoad.getAttribute(NAME).getValue();
        		doneExp = false;
        		tableExist = false;
                if (!firstTime)
                {
                    for (int counter1 = 0; counter1 < expTablesList.size(); counter1++)
                    {
                        e = expTablesList.get(counter1);
                        expTableName = e.getAttribute(NAME).getValue();
	                    if (!expTableNameFromXml.equals(expTableName))
	                    {
	                    	continue;
	                    }
	                    if (e.getChild(EXPSTATUS).getAttribute(VALUE).getValue().equals(FAILED))
                        {
                        	// No DDML table is passed, so export never applies a time range to
                        	// these tables.
                        	expStatus = export(expTableName, m_outPutFilePath, outputDoc, null);
                        	if (affectedRows > 0)
                        	{
                        		// Unlike expTables, a FAILED entry is updated only when the new
                        		// export reports rows.
                        		updateStatusTable(e, expStatus);
                        		save(m_file, outputDoc);}
                        	doneExp = true;
                        }
						tableExist = true;
                        break;
                    }
                    if ((!doneExp) && (!tableExist))
                    {
                        expStatus = export(expTableNameFromXml, m_outPutFilePath, outputDoc, null);
                        if (affectedRows > 0)
                        {
                        	addTable(expTableNameFromXml, expStatus, outputDoc);
                        	save(m_file, outputDoc);
                        }
                    }
                }
                else
                {
                    // First run: the new control document has no entries to search.
                    expStatus = export(expTableNameFromXml, m_outPutFilePath, outputDoc, null);
                    if (affectedRows > 0)
                    {
                    	addTable(expTableNameFromXml, expStatus, outputDoc);
                    	save(m_file, outputDoc);
                    }
                }
            }
		}    
    	catch (Exception ex)
	    {
    		logger.log(Level.SEVERE, "2000048", null, new Object[]{expTableNameFromXml}, ex);
            throw ex;
    	}
    }
    
    /***********************************************************************
     * export method.
     **/
    public String export(String tableNameSum, String outPutFilePath, Document doc , Table ddmlTable)
    {
    	// Returns OK or FAILED and never throws; affectedRows is left for the caller to read.
    	String tabStatus = OK;
    	try
    	{
  	    	// A null name exports nothing: affectedRows is reset to 0 so the caller adds no entry,
  	    	// and OK is returned.
  	    	if (tableNameSum != null)
	    	{
	            // Default request exports every record of the table, with no bind variables.
	            String queryName = "get_all_table_records";
	            
	            HashMap<String, String> ht = new HashMap<String, String>();
	            ht.put(TABLE, tableNameSum);
	            ArrayList<BindVariable> bindVars = new ArrayList<BindVariable>();	            
	            
	            // The time range is applied only to the summary tables of a statistics table,
	            // never to its baseline table, and only when m_fromDate and m_toDate are both
	            // set; otherwise all records are exported.
	            if (m_fromDate != null && m_toDate != null &&
	            		ddmlTable != null && ddmlTable instanceof StatisticsTable && 
	            		((StatisticsTable)ddmlTable).getBaselineTable() != null && 
	            		(!((StatisticsTable)ddmlTable).getBaselineTable().getName().equals(tableNameSum)))
	            {
	            	// Bind positions 1 and 2 carry the range as timestamp strings, and the column
	            	// is named from the DDML shortcut, so shortcut AB gives AB_TIMESTAMP.
	            	bindVars.add(new BindVariable(1, m_fromDate.toString(), "timestamp"));
	            	bindVars.add(new BindVariable(2, m_toDate.toString(), "timestamp"));
	            	queryName = "get_time_range_table_records";
	            	ht.put(TIME_COLUMN, ddmlTable.getShortcut() + "_TIMESTAMP");
	            }
	            	            
	            QueriesBuilder qb = new QueriesBuilder("pw");
	            // These three tables are unloaded with the upgrade flag set, the others without; every
	            // file is gzipped, as ImportHandler reads it back.
	            if ((tableNameSum.equalsIgnoreCase("PW_ORST_STATEMENTS"))
	                    || (tableNameSum.equalsIgnoreCase("PS_ORPE_PRECISE_EXPANDED"))
	                    || (tableNameSum.equalsIgnoreCase("PS_PWTR_TABLE_RANGE")))
	            {
	                qb.addPreDefinedRequest(tableNameSum, queryName, "ps_pw_export.xml", 
	                	      new MetaDataBuilder(-1, 0, 10000, outPutFilePath, 10000, true, true, ".dat", true, true), ht, bindVars);
	            }
	            else
	            {
	                qb.addPreDefinedRequest(tableNameSum, queryName, "ps_pw_export.xml", 
	                	      new MetaDataBuilder(-1, 0, 10000, outPutFilePath, 10000, true, true, ".dat", false, true), ht, bindVars);
	            }
	            
	            // QueriesHandler gets the request document and the pipe's output end; once that
	            // end is closed, checkExportStatus parses the written reply from the input end up
	            // to the end of the stream.
	            PipedOutputStream pop = new PipedOutputStream();
	            InputStream is = new PipedInputStream(pop);
	            new QueriesHandler((qb.toDocument()), pop, null);
	            pop.close();
	            tabStatus = checkExportStatus(is);
                
	            // A FAILED status is logged here with the table name; checkExportStatus has
	            // already logged the reason.
	            if (tabStatus.equals(FAILED))
				{
            		logger.log(Level.SEVERE, "2000047", null, new Object[]{tableNameSum});
                }
                // The status from checkExportStatus is returned, so callers store export failed
                // when it reports FAILED and the table is retried later.
                return tabStatus;
	    	}
	    	else
	    	{
	        	// Without this reset the caller would read the row count left by the previous
	        	// table.
	        	affectedRows = 0;
	    		return tabStatus;
	    	}
    	}
    	catch (Exception e)
    	{
    		// Any exception is logged and turned into FAILED, so the caller records it and the
    		// table is retried on a later run.
    		logger.log(Level.SEVERE, "2000047", null, new Object[]{tableNameSum}, e);
    		return FAILED;
    	}
    	
    	finally
    	{
    		// Runs on every path, logging the table name once per call.
    		logger.info("2000086", null, 
    				new Object[]{tableNameSum});
    	}
    }
    
    /***********************************************************************
     * save method.
     **/
    public void save(File file, Document doc) throws Exception
    {
    	try
    	{
            // Rewrites the whole file from the document on every call; any error is logged with
            // the file name and rethrown.
            XMLOutputter outputter = new XMLOutputter();
            FileWriter writer = new FileWriter(file);
            outputter.output(doc, writer);
            writer.close();
    	}
    	catch (Exception e)
    	{
    		logger.log(Level.SEVERE, "2000049", null, new Object[]{file.getName()}, e);
    		throw e;
    	}
    }
    
    /***********************************************************************
     * loadDocument method loads the xml file.
     **/
    private Document loadDocument(File file) throws Exception
    {
        Document doc = null;
        try
        {
            // Used to read both the control document and the list file.
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = builder.build(file);
            return doc;
        }
        catch (Exception e)
        {
    		logger.log(Level.SEVERE, "2000050", null, new Object[]{file.getName()}, e);
    		throw e;
        }

    }
    
    /***********************************************************************
     * createDocument method.
     **/
    private Document createDocument(String outPutFilePath) throws Exception
    {
        Document doc = null;
        try
        {
            // A new control document is <tables> holding one PATH element; table entries are
            // appended later by addTable.
            Element root = new Element(TABLES);
            doc = new Document(root);
            Element outputPath = new Element(PATH);
            outputPath.setAttribute(VALUE, outPutFilePath);
            doc.getRootElement().addContent(outputPath);
            return doc;
        }
        catch (Exception e)
        {
    		logger.log(Level.SEVERE, "2000051", null, new Object[]{m_file.getName()}, e);
    		throw e;
        }
    }
    
    /***********************************************************************
     * addTable method adds a new table element with its export status
     * into the XML document.
     **/
    public void addTable(String tableNameSum, String expStatus, Document doc) throws Exception
    {
        try
        {
                // Builds an entry of the form <table name="..."> holding <export-status
                // value="..."/>, the shape that expTables and expNotStatisticsTable search.
                Element tabXml = new Element(TABLE);
                tabXml.setAttribute(NAME, tableNameSum);
                Element status = new Element(EXPSTATUS);
                status.setAttribute(VALUE, expStatus);
                tabXml.addContent(status);
                Element root = doc.getRootElement();
                List<Element> children = XmlUtility.getChildren(root);
                children.add(tabXml);
        }
        catch (Exception e)
        {
    		logger.log(Level.SEVERE, "2000051", null, new Object[]{m_file.getName()}, e);
    		throw e;
        }
    }
    
    /***********************************************************************
     * updateStatusTable method update new status for the table which is 
     * there with failed status.
     **/
    public void updateStatusTable(Element e, String newStatus) throws Exception
    {
        try
        {
	    	// An entry without an export-status child or value attribute raises an exception that
	    	// is logged and rethrown.
	    	e.getChild(EXPSTATUS).getAttribute(VALUE).setValue(newStatus);
        }
        catch (Exception ex)
        {
    		logger.log(Level.SEVERE, "2000052", null, new Object[]{m_file.getName()}, ex);
    		throw ex;
        }
    }
    
    /***********************************************************************
     * buildTableList method.
     **/
    public String[] buildTableList(Table table) throws Exception
    {   
    	int countList = 0;
    	String[] tableList = null;
        try
        {
        	// The baseline name comes first, then each non-null summary name in order; for
        	// baseline B and summaries {S1, null, S2} the result is {B, S1, S2, null, null, null}.
        	// More than six names raise an exception that is logged and rethrown.
        	tableList = new String[6];
        	if (table instanceof StatisticsTable)
        	{
	            if (((StatisticsTable)table).getBaselineTable() != null)
	            {
	                tableList[countList] = ((StatisticsTable)table).getBaselineTable().getName();
	                countList++;
	                tableSumCount++;
	            }
	            Table[] tabs = ((StatisticsTable)table).getSummaryTables();
	            for (int countStat = 0; countStat < tabs.length; countStat++)
	            {
	            	if (tabs[countStat] != null)
	            	{
	            		tableList[countList] = tabs[countStat].getName();
		            	countList++;
	            		tableSumCount++;
	            	}
	            }
        	}
        	else
        	{
        		// A plain table fills only slot 0, leaving the other five null.
        		tableList[0] = table.getName();
            	tableSumCoun++;
        	}
        	return tableList;
        }
        catch (Exception e)
        {
    		logger.log(Level.SEVERE, "2000051", null, new Object[]{"reload_control.xml"}, e);
    		throw e;
        }
    }
    
    /***********************************************************************
     * checkExportStatus method.
     **/
	public String checkExportStatus(InputStream is) throws Exception
	{
	    try
	    {
	        // Reads the reply as root/error/code, then root/rowset/error/code, then
	        // root/rowset/rowset-info/affected-rows; a missing element raises an exception and
	        // ends in the catch block.
	        SAXBuilder builder = new SAXBuilder();
	        // do not resolve external entities
	        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        Document returnedDoc = builder.build(is);
	        Element root = returnedDoc.getRootElement();
	        Element temp = root.getChild("error");
	        int code = Integer.parseInt(temp.getChild("code").getText());
	        // A non-zero top-level code logs the description and external description and returns
	        // FAILED without changing affectedRows.
	        if (code != 0)
	        {
	    		logger.log(Level.SEVERE, "2000054", 
	    				null, new Object[]{temp.getChild("description").getText(), 
	    				temp.getChild("external-description").getText()});
	            return FAILED;
	        }
	        root = root.getChild("rowset");
	        temp = root.getChild("error");
	        code = Integer.parseInt(temp.getChild("code").getText());
	        // Same check one level down, for the error of the row set itself.
	        if (code != 0)
	        {
	    		logger.log(Level.SEVERE, "2000071", 
	    				null, new Object[]{temp.getChild("description").getText(), 
	    				temp.getChild("external-description").getText()});
	        	return FAILED;
	        }
	        temp = root.getChild("rowset-info");
	        // affectedRows is set only here, on a reply without errors.
	        affectedRows = Integer.parseInt(temp.getChild("affected-rows").getText());
	
	        return OK;
	    }
	    catch (Exception ex)
	    {
	    	// On a parse error the connection is returned to the pool, the error is logged, and
	    	// the exception is rethrown to export, which turns it into FAILED.
	    	cm.freeConnection(con);
	    	logger.log(Level.SEVERE, "2000071", null, null, ex);
			throw ex;
	    }
	}
	
	/***********************************************************************
     * run method.
     */
	public void run()
	{
		try
    	{
			// The logger is created only here, so runExportHandler and the helpers that log must
			// run after this line.
			logger = LogService.loadLogger("com.sydalia.pw.reload", null, PW, 
		                "FP", null, null, false,  null);

			logger.info("2000087", null, new Object[]{m_outPutFilePath, m_fromDate, m_toDate});
			
			// Listeners for the PW product are started before the export begins.
			PreciseServer ps = new PreciseServer(PW);
        	ps.startListeners();

	    	// run the handler
	    	runExportHandler();
    		// The process ends with 0 after a full run; any exception prints a stack trace and
    		// ends it with -1.
    		System.exit(0);
    	}
	    catch (Exception e)
    	{
    		e.printStackTrace();
    		System.exit(-1);
    	}
	    
	}
}
