package com.sydalia.shared.loader;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationPipedInputStream;
import com.sydalia.shared.util.communication.CommunicationPipedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;

public class LoadBuilder {
	public static final char REPLACE_CHAR = '?';
	
    private CommunicationPipedInputStream pis = new CommunicationPipedInputStream();
    private OutputStream pos = null;
    private ClientRequestor requestor = null;
    private boolean isRowsetClosed = true;
    protected boolean m_withRowSets = true;
	public static final String UTF8 = "UTF-8";
	
	public static final boolean DELETE_BEFORE_LOAD = true;
	public static final boolean NO_DELETE_BEFORE_LOAD = false;
	public static final boolean TRUNCATE_BEFORE_LOAD = true;
	public static final boolean NO_TRUNCATE_BEFORE_LOAD = false;
	public static final boolean SINGLE_COMMIT_AFTER_LOAD = true;
	public static final boolean INTERVAL_COMMITS_DURING_LOAD = false;
	public static final boolean IGNORE_DUPLICATES_IN_LOAD = true;
	public static final boolean ERROR_ON_DUPLICATES_IN_LOAD = false;
	
	private static final char SEPARATOR = '^';
	
	public static final String LOADER_MESSAGE_CODE = "pw-data-load";
	
	private List<Object> columnsList = new ArrayList<Object>();

	/**
	 * 
     * Constructor that creates a LoadBuilder object that allows interface 
     * with the PRECISE FrontPorch
     * 
	 * @param os: Handler to the OutputStream Object, where the loader will write to.
	 * @throws IOException
	 */
	public LoadBuilder(OutputStream os) throws IOException
	{
		this(os, "pw");
	}
	
	/**
	 * 
     * Constructor that creates a LoadBuilder object that allows interface 
     * with the PRECISE FrontPorch
     * 
	 * @param os: Handler to the OutputStream Object, where the loader will write to.
	 * @param poolName: Pool Name
	 * @throws IOException
	 */
	public LoadBuilder(OutputStream os, String poolName) throws IOException
	{
		this.pos = os;
		
		String loadText = "<rowsets connection-pool=\"" + poolName + "\" >";
		
		pos.write(loadText.getBytes(UTF8));
		pos.flush();
	}
	
	/**
	 * 
     * Constructor that creates a LoadBuilder object that allows interface 
     * with the PRECISE FrontPorch
     * 
	 * @param os: Handler to the OutputStream Object, where the loader will write to.
	 * @param withRowSets
	 * @throws IOException
	 */
	public LoadBuilder(OutputStream os, boolean withRowSets) throws IOException
	{
		this(os,withRowSets,0);
	}
	
	/**
	 * 
     * Constructor that creates a LoadBuilder object that allows interface 
     * with the PRECISE FrontPorch
	 * 
	 * @param os: Handler to the OutputStream Object, where the loader will write to.
	 * @param withRowSets
	 * @param retryTime: Specify a positive integer (retry time) to try and load or flag again
	 * if in locked state.  If locked state tries reload in specified number of seconds.(0 is the default)(>0 are valid values)
	 * @throws IOException
	 */
	public LoadBuilder(OutputStream os, boolean withRowSets, int retryTime) throws IOException
	{
		this(os, withRowSets, retryTime, false);
	}
	
	/**
	 * 
     * Constructor that creates a LoadBuilder object that allows interface 
     * with the PRECISE FrontPorch
     * 
	 * @param os: Handler to the OutputStream Object, where the loader will write to.
	 * @param withRowSets
	 * @param retryTime: Specify a positive integer (retry time) to try and load or flag again
	 * if in locked state.  If locked state tries reload in specified number of seconds.(0 is the default)(>0 are valid values)
	 * @param continueOnError: Specify true if you want to continue loading rowsets (BROP only) after any rowset that returns an error.
	 * @throws IOException
	 */
	public LoadBuilder(OutputStream os, boolean withRowSets, int retryTime, boolean continueOnError) throws IOException
	{
		m_withRowSets = withRowSets;
		if(m_withRowSets) {
			pos = os;
			 
			String retry = "";
			if(retryTime > 0) {
				retry = "retry-time=\"" + retryTime + "\"";
			} 
			
			String cont = "";
			if(continueOnError) {
				cont = "continue-on-error=\"true\"";
			} else {
				cont = "continue-on-error=\"false\"";
			}
			
			// When retryTime is 0 or less, the retry attribute is left out.
			String loadText = "<rowsets connection-pool=\"pw\" " + retry + " " + cont + " >";
			pos.write(loadText.getBytes(UTF8));
			pos.flush();
		}
		else {
			pos = os;
		}
	}

	
	/**
	 * 
     * Constructor that creates a LoadBuilder object that allows interface 
     * directly with the PRECISE FrontPorch
     * 
	 * @param poolName: PoolName
	 * @throws IOException
	 * 
	 */
	public LoadBuilder(String poolName) throws IOException
	{
		this(poolName, false);
	}
	
	/**
	 * 
     * Constructor that creates a LoadBuilder object that allows interface 
     * directly with the PRECISE FrontPorch
     * 
	 * @param poolName: Pool Name
	 * @param continueOnError: Specify true if you want to continue loading rowsets (BROP only) after any rowset that returns an error.
	 * @throws IOException
	 * 
	 */	
	public LoadBuilder(String poolName, boolean continueOnError) throws IOException
	{
		// Output goes into a pipe whose input side is read later by sendLoadToPW.
		pos = new CommunicationPipedOutputStream(pis);
		
		String cont = "";
		if(continueOnError) {
			cont = "continue-on-error=\"true\"";
		} else {
			cont = "continue-on-error=\"false\"";
		}
		
		String loadText = "<rowsets connection-pool=\"" + poolName + "\" " + cont + " >";
		
		pos.write(loadText.getBytes(UTF8));
		pos.flush();
		
	}
	

	/**
	 * 
	 * @param tableName: Table Name
	 * @param timestamp: Timestamp
	 * @param instanceId : InstanceID
	 * @throws IOException
	 */
	public void addRowset(String tableName, String timestamp, String instanceId) 
			throws IOException
	{
		StringBuffer loadText = new StringBuffer("");
		// Opening a new rowset first closes the previous one, if one is open, so rowsets never
		// nest.
		if(this.isRowsetClosed) {
			this.isRowsetClosed = false;
		} else {
			loadText.append("</");
			loadText.append("rowset");
			loadText.append(">");
		}
		//because the loader sometimes unable to handle lower case table name in an incremental load
		
		tableName = EnhancedString.upper(tableName);
		
		loadText.append("<");
		loadText.append("rowset");
		loadText.append(" ");
		
		loadText.append("object");
		loadText.append("=\"");
		loadText.append(tableName);
		loadText.append("\" ");
		
		
		loadText.append("set-timestamp");
		loadText.append("=\"");
		loadText.append(timestamp);
		loadText.append("\" ");
		
		loadText.append("instance-id");
		loadText.append("=\"");
		loadText.append(instanceId);
		loadText.append("\" ");
		
		loadText.append(">");

		try {
			pos.write(loadText.toString().getBytes(UTF8));
			pos.flush();
		} catch(IOException io) {
			pos.close();
			throw io;
		}		

	}
	
	/**
	 * 
	 * @param tableName: Table Name
	 * @param columns: List of Columns
	 * @throws IOException
	 */
	public void addRowset(String tableName, List<Object> columns) 
			throws IOException
	{
		addRowset(tableName, columns, false, false, false, false, false, false, false, null);
	}
	
	/**
	 * 
	 * @param tableName: Table Name
	 * @param columns: List of Columns
	 * @param delete: Delete all data in the table before loading
	 * @param truncate
	 * @param singleCommit
	 * @param ignoreDups
	 * @throws IOException
	 */
	public void addRowset(String tableName, List<Object> columns, boolean delete,
			boolean truncate, boolean singleCommit, boolean ignoreDups) 
			throws IOException
	{
		addRowset(tableName, columns, delete, truncate, singleCommit, ignoreDups, false, false, false, null);
	}
	
	/**
	 * 
	 * @param tableName: Table Name
	 * @param columns: List of Columns
	 * @param delete: Delete all data in the table before loading
	 * @param truncate
	 * @param singleCommit
	 * @param ignoreDups
	 * @param singleInserts
	 * @throws IOException
	 */
	public void addRowset(String tableName, List<Object> columns, boolean delete,
			boolean truncate, boolean singleCommit, boolean ignoreDups, boolean singleInserts) 
			throws IOException
	{
		addRowset(tableName, columns, delete, truncate, singleCommit, ignoreDups, singleInserts, false, false, null);
	}
	
	/**
	 * 
     * Use for adding a rowset with all attributes including (possible) sql upgrade.
     * 
	 * @param tableName: The table being loaded to.
	 * @param columns: Ordered list of the columns the being loaded.
	 * @param delete: Specify true if you want to delete all data in the table before loading.
	 * @param truncate: Specify true if you want to truncate the table before loading.
	 * @param singleCommit: Specify true if you want to commit data just once after all data is loaded for PRECISE load.
	 * @param ignoreDups: Specify true if you are willing to ignore the duplicate records (also specifies SINGLE INSERTS mode).
	 * @param singleInserts: Specify true if you want to commit after each row is inserted to the DB.
	 * @param isUpgrade: Specify true if want to run a upgrade dump support.
	 * @param noCommit: Specify true to mark the rowset with the no-commit attribute.
	 * @param rowsetName: When loading using BROP you can give the rowset a special name which will appear in all log messages.
	 * @throws IOException
	 */
	public void addRowset(String tableName,
						  List<Object> columns, 
						  boolean delete,
						  boolean truncate, 
						  boolean singleCommit, 
						  boolean ignoreDups, 
						  boolean singleInserts,							   
						  boolean isUpgrade,
						  boolean noCommit,
						  String rowsetName) 
		throws IOException
	{
		StringBuffer loadText = new StringBuffer("");	
		if(this.isRowsetClosed) {
			this.isRowsetClosed = false;
		} else {
			loadText.append("</");
			loadText.append("rowset");
			loadText.append(">");
		}
		
		//because the loader sometimes unable to handle lower case table name in an incremental load
		tableName = EnhancedString.upper(tableName);
		
		loadText.append("<");
		loadText.append("rowset");
		loadText.append(" ");
		
		// The closing quote of each attribute is written when the next attribute is opened, or by
		// the final "\" " below. Keep this order when adding attributes.
		loadText.append("object");
		loadText.append("=\"");
		loadText.append(tableName);
		
		if(delete) {
			loadText.append("\" ");
			loadText.append("delete");
			loadText.append("=\"");
			loadText.append("true");
		}
		if(truncate) {
			loadText.append("\" ");
			loadText.append("truncate");
			loadText.append("=\"");
			loadText.append("true");
		}
		if(singleCommit) {
			loadText.append("\" ");
			loadText.append("single-commit");
			loadText.append("=\"");
			loadText.append("true");
		}
		if(noCommit) {
			loadText.append("\" ");
			loadText.append("no-commit");
			loadText.append("=\"");
			loadText.append("true");
		}
		if(ignoreDups) {
			loadText.append("\" ");
			loadText.append("ignore-duplicates");
			loadText.append("=\"");
			loadText.append("true");
		}
		if(singleInserts) {
			loadText.append("\" ");
			loadText.append("single-inserts");
			loadText.append("=\"");
			loadText.append("true");
		}		
		if(isUpgrade) {
			loadText.append("\" ");
			loadText.append("upgrade");
			loadText.append("=\"");
			loadText.append("true");
		}
		if(rowsetName != null) {
			loadText.append("\" ");
			loadText.append("name");
			loadText.append("=\"");
			loadText.append(rowsetName);
		}		
		loadText.append("\" ");
		loadText.append(">");

		try {
			pos.write(loadText.toString().getBytes(UTF8));
			pos.flush();
			sendColumns(columns);			
		} catch(IOException io) {
			pos.close();
			throw io;
		}
	}
	
	private void sendColumns(List<Object> columns) throws IOException
	{
		if(columns != null) {
			StringBuffer loadText = new StringBuffer("");
			loadText.append("<columns>");
			
			Object col;
			// Remembered so that addRowToRowset can check each row against this rowset's column
			// count.
			columnsList = columns;

			for(int counter=0;counter<columns.size();counter++)
			{			
				col = columnsList.get(counter);
				loadText.append("<column");
				// Plain objects are written by their toString only. LoadColumn objects also carry
				// a loadType attribute.
				if(col instanceof LoadColumn) {
					loadText.append(" loadType=\"");
					loadText.append(((LoadColumn)col).getLoadType());
					loadText.append("\"");
				}
				loadText.append(">");
				
				//because the loader sometimes unable to handle lower case column name
				loadText.append(EnhancedString.upper(col.toString()));
				
				loadText.append("</column>");
			}
			loadText.append("</columns>");
			pos.write(loadText.toString().getBytes(UTF8));
			pos.flush();
		}		
	}
	
	
	public void addRowToRowset(List<Object> values) throws IOException, LoaderException
	{
		addRowToRowset(values, true);
	}
	
    /**
     * replace the chars that are illegal in UTF-8 standard
     * (see UTF-8 standard)
     * @param input
     * @return the input with the illegal chars replaced, or null if the input is null
     */
	private String replaceIllegalChars(String input) {
		if(input != null) {
		    EnhancedString enhancedString = new EnhancedString(input);
		    return enhancedString.replaceUtf8IllegalChars(REPLACE_CHAR);		    
			}
		return null;
	}
  
	public void addErrorToResponse(int code, String description) throws IOException
	{
		StringBuffer loadText = new StringBuffer("");
		loadText.append("<error>");
		
		loadText.append("<code>" + code + "</code>");
		
		if(description != null) {
			// Turns "]]>" into "]|>" so the description cannot end its CDATA section early.
			description = StringUtil.findAndReplace(description, "]]>", "]|>");
			loadText.append("<description><![CDATA[" + description + "]]></description>");
		}
		loadText.append("</error>");
		try {
			pos.write(loadText.toString().getBytes(UTF8));		
		} catch(IOException io) {
			pos.close();
			throw io;
		}
	}
	
	public void addRowToRowset(List<Object> values, boolean convertEncoding) throws IOException, LoaderException
	{
		// Rows are only accepted after sendColumns has stored a non-empty column list of the same
		// size.
		if(columnsList.size() == 0) {
			throw new LoaderException("ERROR values list is empty.");
		}
		
		if(columnsList.size() != values.size()) {
			throw new LoaderException("ERROR values number does not match columns number");
		}
		
		if(this.isRowsetClosed) {
			throw new LoaderException("ERROR create rowset first to add the rows into");
		}
		StringBuffer loadText = new StringBuffer("");
		loadText.append("<");
		loadText.append("row");
		loadText.append("><![CDATA[");
		
		Object value;
		String currValue;
		for(int counter=0;counter<columnsList.size();counter++)
		{			
			int lenLength = 0;
			
			value = values.get(counter);
			
			// A null value and the literal string "null" are both sent as an empty value.
			if(null != value && (!(value instanceof String) || !value.equals("null")))
			{
				currValue = value.toString();

				/* we must filter the illegal UTF-8 chars in the value to be inserted to the DB
				 * in-order to avoid Front Porch errors or UTF-8 encoding errors on specific language support like Japanese */
				if(convertEncoding){
					currValue = replaceIllegalChars(currValue);
				}

				// Sequences of "]]>" are changed so they cannot end the CDATA section, and
				// carriage returns are removed.
				currValue = StringUtil.findAndReplace(currValue, "]]>", "]|>");
				currValue = StringUtil.findAndReplace(currValue, "\r", "");
			}
			else
			{
				currValue = "";
			}
			
			// number of digits in the value's length
			for(int i = currValue.length(); i > 0; i = i/10)
				lenLength++;
				
			loadText.append(lenLength);
			if (lenLength > 0)
			{
				loadText.append(currValue.length());
				loadText.append(currValue);
			}
			loadText.append(SEPARATOR);
		}				
		loadText.append("]]></row>");
		try {
			pos.write(loadText.toString().getBytes(UTF8));
		} catch(IOException io) {
			pos.close();
			throw io;
		}
	}
	
	public void addStatement(String statement) throws IOException
	{
		StringBuffer loadText = new StringBuffer("");
		
		
		if(statement != null) {
			statement = StringUtil.findAndReplace(statement, "]]>", "]|>");
			statement = replaceIllegalChars(statement);
		}
		//close currently opened rowset before writing the statement
		if(!this.isRowsetClosed) {
			loadText.append("</");
			loadText.append("rowset");
			loadText.append(">");
			this.isRowsetClosed = true;
		}
		
		
				
		loadText.append("<");
		loadText.append("statement");
		loadText.append("><![CDATA[");
		// A null statement is written as the text "null".
		loadText.append(statement);
		loadText.append("]]></");
		loadText.append("statement");
		loadText.append(">");
						
		try {
			pos.write(loadText.toString().getBytes(UTF8));
		} catch(IOException io) {
			pos.close();
			throw io;
		}		
	}
	
	
	public void flushStream() throws IOException
	{
		String loadText = "";
		//close currently opened & unclosed rowset
		if(!this.isRowsetClosed) {
			loadText = "</rowset>";
			this.isRowsetClosed = true;
		}
		
		// The closing rowsets tag is written only when this builder wrote the opening tag. Two of
		// the constructors write it without setting this flag, but the flag is already true by
		// default.
		if(m_withRowSets)
			loadText += "</" + "rowsets" + ">";
		
		pos.write(loadText.getBytes(UTF8));
		pos.flush();
		
	}
	
	
	/**
	 * Closing the stream first ends the piped data, then the request is sent. This works only with
	 * the pool-name constructors, because only they connect pis.
	 */
	public Document getResponse() throws IOException, LoaderException
	{
		flushStream();
		pos.close();
		return sendLoadToPW();
	}
	
	
	/**
	 * 
	 * @return Document: Loaderresponse
	 * 
	 * Initialize the ClientRequestor and send data via CommunicationPipedInputStream to the server.
	 * @throws LoaderException 
	 *  
	 */
	private Document sendLoadToPW() throws LoaderException 
	{
        try {
            ClientData  data = new ClientData(pis);
            requestor = new ClientRequestor(LOADER_MESSAGE_CODE,"/product_n_code/PW/FP");
            data = requestor.sendAndReceive(data);
            return data.getReturnedXml();
        } catch (Exception e) {
            throw new LoaderException("ERROR unable to send request via communication", e);
        }
	}
	
	public void closeHandler() {
	    try {
	        pos.close();
	    }catch(Exception e){}
	}
	
	public static void main(String[] args)
	{
		try
		{
			LoadBuilder lb = new LoadBuilder(System.out);
			List<Object> columns = new ArrayList<Object>();
			columns.add("A");
			columns.add("B");
			columns.add("C");
			
			List<Object> values1 = new ArrayList<Object>();
			values1.add("abc");
			values1.add("abcde");
			values1.add("12345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890");
			
			List<Object> values2 = new ArrayList<Object>();
			values2.add("aaaa");
			values2.add("null");
			values2.add("");

            lb.addRowset("TestTable", columns);			
			lb.addRowToRowset(values1);
			lb.addRowToRowset(values2);
			lb.flushStream();
			
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		
	}
}
