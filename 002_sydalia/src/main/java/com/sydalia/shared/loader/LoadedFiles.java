package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class reads information from the database regarding the files loaded by a loader
 */
public class LoadedFiles {
	public static final String ROOT_NAME = "loaded-files";
	public static final String PRODUCT = "product";
	public static final String TECHNOLGY = "technology";
	public static final String INSTANCE = "instance";
	public static final String SERVER = "server";
	public static final String FILES = "files";
	public static final String FILE = "file";
	public static final String FILE_NAME = "name";
	public static final String FILE_ERROR = "error";
	public static final String FILE_PRODUCT_STATUS = "product-status";
	public static final String FILE_LOAD_STATUS = "load-status";
	public static final String FILE_STATUS_OK = "OK";
	public static final String FILE_STATUS_FAIL = "FAIL";
	public static final String FILE_LOADED_TIME = "loaded-time";
	public static final String FILE_IS_LOADED = "is-loaded";

	public static final int DB_STATUS_STARTED = 0;
	public static final int DB_STATUS_SUCCESS = 1;
	public static final int DB_STATUS_FAILURE = 2;
	/**
	 * Number of rows per request return
	 */
	public static final int ROWS_PER_REQUEST = 200;
	protected Logger log = LogService.loadLogger("com.sydalia.shared.loader", null, "IN", "INBA", null, null,
			false, null, InstanceServersController.getInstance() );
	private static ConnectionManager cm = null;
	public int instance = -1;
	public String productCode = null;
	public String techCode = null;
	public String serverName = null;

	public LoadedFiles(int _instance, String _productCode, String _techCode, String _serverName) throws ConnectionPoolException {
		this.instance = _instance;
		this.productCode = _productCode;
		this.techCode = _techCode;
		// get the connection manager
		cm = ConnectionManager.getInstance();
		this.serverName   = _serverName;
	} // end LoadedFiles

	//get a connection from the connection manager
	private Connection getConnection() throws SQLException, ConnectionPoolException
	{
		try
		{
			if (cm == null)
			{
				// get the connection manager
				cm = ConnectionManager.getInstance();
			}
			return cm.getConnection("pw");
		}
		catch(ConnectionPoolException cpe)
		{
			throw new SQLException("ERROR unable to get connection from ConnectionManager because :" + cpe.getMessage());
		}
	} // end getConnection

	/**
	 * Add an entry for this loader/rowset to specify that it wasn't loaded yet
	 * @param fileName
	 * @param timeInsert
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 * @return    - true if entry added and false if entry not added because it already exists
	 */
	public boolean addEntry(String fileName, java.sql.Timestamp timeInsert) throws SQLException, ConnectionPoolException
	{
		// Passing false matches a row in any status, so a file already recorded as started, failed
		// or loaded is never inserted twice for this product, technology, instance and server.
		if (isFileLoaded(fileName, false)) {
			return false;
		}
		log.finer("adding entry for rowset: " + fileName + " for product " + productCode + "/" + instance);
		Connection con = this.getConnection();
		PreparedStatement pstmt = null;
		try
		{
			// A new row starts in DB_STATUS_STARTED; getFilesLoaded and deleteFilesLoaded both
			// skip rows in that status until one of the update methods moves it on.
			pstmt = con.prepareStatement("INSERT INTO PW_PWLF_LOADED_FILES" +
										 "(PWLF_IID," +
										 "PWLF_PRODUCT_CODE, " +
										 "PWLF_SERVER_NAME, " +
										 "PWLF_FILE_NAME," +
										 "PWLF_LOADED_TIME, " +
										 "PWLF_STATUS, " +
										 "PWLF_TECHNOLOGY) VALUES(?,?,?,?,?,?,?)");
			pstmt.setInt(1, instance);
			pstmt.setString(2, productCode);
			// A null server name is stored as SQL NULL, while the other queries leave out the
			// server filter entirely when serverName is null, so such an instance matches rows of
			// every server.
			if (serverName != null) {
				pstmt.setString(3, serverName);
			}
			else
			{
				pstmt.setNull(3, java.sql.Types.VARCHAR);
			}
			pstmt.setString(4, fileName);
			if (timeInsert != null) {
				pstmt.setTimestamp(5, timeInsert);
			}
			else
			{
				pstmt.setNull(5, java.sql.Types.TIMESTAMP);
			}
			pstmt.setInt(6, DB_STATUS_STARTED);
			pstmt.setString(7, techCode);
			pstmt.executeUpdate();
			pstmt.close();
			// Changes are committed explicitly before the connection goes back to the pool, so the
			// pooled connections are expected to run without auto-commit.
			con.commit();
			cm.freeConnection(con);
			return true;
		}
		catch (SQLException sqle)
		{
			if (pstmt != null) {
				pstmt.close();
			}
			cm.freeConnection(con);
			throw sqle;
		}
	} // end addEntry

	/**
	 * Updates entry to note that the rowset wasn't loaded successfully and sets the
	 * PWLF_LOADED_TIME to NULL
	 * @param fileName
	 * @param errMsg - error message explaining why file failed during load
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 */
	public void updateFileFailed(String fileName, String errMsg) throws SQLException, ConnectionPoolException
	{
		Connection con = this.getConnection();
		PreparedStatement pstmt = null;
		try
		{
			log.finer("rowset: " + fileName + " failed with error message: " + errMsg + " for product " + productCode + "/" + instance );
			StringBuffer updateStatement = new StringBuffer();
			// The status is concatenated into the SQL as a constant, so only the five or six
			// placeholders are bound below, in the order they appear.
			updateStatement.append("UPDATE PW_PWLF_LOADED_FILES SET PWLF_LOADED_TIME = NULL, PWLF_ERROR = ?, PWLF_STATUS = " + DB_STATUS_FAILURE);
			updateStatement.append(" WHERE PWLF_IID = ? AND PWLF_PRODUCT_CODE = ? AND PWLF_TECHNOLOGY = ?");
			updateStatement.append(" AND PWLF_FILE_NAME = ?");
			if (serverName != null) {
				updateStatement.append(" AND PWLF_SERVER_NAME = ?");
			}
			pstmt = con.prepareStatement(updateStatement.toString());
			if (null == errMsg) {
				pstmt.setNull(1, java.sql.Types.VARCHAR);
			}
			else
			{
				// The message is cut to at most 254 characters; a 300-character message is stored
				// as its first 254.
				pstmt.setString(1,errMsg.substring(0, Math.min(254, errMsg.length())));
			}
			pstmt.setInt(2, instance);
			pstmt.setString(3, productCode);
			pstmt.setString(4, techCode);
			pstmt.setString(5, fileName);
			// Parameter 6 exists only when the server clause was appended above, so this check has
			// to mirror that one.
			if (serverName != null) {
				pstmt.setString(6, serverName);
			}
			pstmt.executeUpdate();
			pstmt.close();
			con.commit();
			cm.freeConnection(con);
		}
		catch (SQLException sqle)
		{
			if (pstmt != null) {
				pstmt.close();
			}
			cm.freeConnection(con);
			throw sqle;
		}
	} // end updateFileFailed

	/**
	 * Sets the file status successful and updtaes the loaded time
	 * @param fileName
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 */
	public void updateFileLoadedSuccessfuly(String fileName) throws SQLException, ConnectionPoolException
	{
		Connection con = this.getConnection();
		PreparedStatement pstmt = null;
		// The loaded time is taken from I3Time when the update runs, not from the caller.
		java.sql.Timestamp timeInsert = new java.sql.Timestamp(I3Time.getTime(System.currentTimeMillis()));
		try
		{
			log.finer("rowset: " + fileName + " finished successfuly in " + timeInsert + " for product " + productCode + "/" + instance);
			StringBuffer updateStatement = new StringBuffer();
			updateStatement.append("UPDATE PW_PWLF_LOADED_FILES SET PWLF_LOADED_TIME = ?, PWLF_STATUS = " + DB_STATUS_SUCCESS);
			updateStatement.append(" WHERE PWLF_IID = ? AND PWLF_PRODUCT_CODE = ? AND PWLF_TECHNOLOGY = ?");
			updateStatement.append(" AND PWLF_FILE_NAME = ?");
			if (serverName != null) {
				updateStatement.append(" AND PWLF_SERVER_NAME = ?");
			}
			pstmt = con.prepareStatement(updateStatement.toString());
			pstmt.setTimestamp(1, timeInsert);
			pstmt.setInt(2, instance);
			pstmt.setString(3, productCode);
			pstmt.setString(4, techCode);
			pstmt.setString(5, fileName);
			if (serverName != null) {
				pstmt.setString(6, serverName);
			}
			pstmt.executeUpdate();
			pstmt.close();
			con.commit();
			cm.freeConnection(con);
		}
		catch (SQLException sqle)
		{
			if (pstmt != null) {
				pstmt.close();
			}
			cm.freeConnection(con);
			throw sqle;
		}
	} // end updateFileLoadedSuccessfuly

	/**
	 * Deletes all the files for the loader whose load has already finished
	 * @return number of files deleted
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 */
	public int deleteFilesLoaded() throws SQLException, ConnectionPoolException
	{
		return this.deleteFilesLoaded(null);
	} // end deleteFilesLoaded

	/**
	 * Deletes files specified in the respDoc argument, match the product/technology/instance
	 * and match the product file status OK
	 * If respDoc == null - deletes all the finished files in the DB for this product/instance
	 * @param respDoc
	 * @return number of rows deleted
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 */
	public int deleteFilesLoaded(Document respDoc) throws SQLException, ConnectionPoolException
	{
		boolean first = true;
		PreparedStatement stmt = null;
		ArrayList<String> fileNames = new ArrayList<>();
		StringBuffer deleteStatment = new StringBuffer();
		deleteStatment.append("DELETE FROM PW_PWLF_LOADED_FILES WHERE PWLF_PRODUCT_CODE = ?");
		deleteStatment.append(" AND PWLF_TECHNOLOGY = ?");
		deleteStatment.append(" AND PWLF_IID = ?");
		if (serverName != null) {
			deleteStatment.append(" AND PWLF_SERVER_NAME = ?");
		}
		deleteStatment.append(" AND PWLF_STATUS <> " + DB_STATUS_STARTED);
		if (respDoc != null) {
			Element filesElement = respDoc.getRootElement().getChild(FILES);
			Element fileElem = null;
			for (int i=0; i<filesElement.getChildren().size(); i++) {
				fileElem = ((Element) filesElement.getChildren().get(i));
				// Only file elements with product-status OK (in any case) and a name take part.
				// Each adds one placeholder and one bound name, so the two lists stay the same
				// length.
				if (fileElem.getAttributeValue(FILE_PRODUCT_STATUS) != null &&
					fileElem.getAttributeValue(FILE_PRODUCT_STATUS).equalsIgnoreCase(FILE_STATUS_OK) &&
					fileElem.getAttributeValue(FILE_NAME) != null)
				{
					if (first)
					{
						deleteStatment.append(" AND PWLF_FILE_NAME IN(");
						first = false;
					}
					deleteStatment.append("?");
					deleteStatment.append(",");
					fileNames.add(fileElem.getAttributeValue(FILE_NAME));
				}
			}
		}
		// The trailing comma of the IN list is turned into the closing bracket. With a document
		// but no matching file nothing is deleted.
		if (deleteStatment.charAt(deleteStatment.length()-1) == ',') {
			deleteStatment.setCharAt(deleteStatment.length()-1, ')');
		}
		if (respDoc != null && fileNames.isEmpty()) {
			return 0;
		}
		Connection con = this.getConnection();
		try
		{
			stmt = con.prepareStatement(deleteStatment.toString());
			int i = 1;
			stmt.setString(i++, productCode);
			stmt.setString(i++, techCode);
			stmt.setInt(i++, instance);
			if (serverName != null) {
				stmt.setString(i++, serverName);
			}
			// The file names are bound after the fixed filters because the IN clause comes last in
			// the statement.
			for (String fileName : fileNames) {
				stmt.setString(i++, fileName);
			}
			int rows = stmt.executeUpdate();
			stmt.close();
			con.commit();
			cm.freeConnection(con);
			return rows;
		}
		catch (SQLException sqle)
		{
			if (stmt != null) {
				stmt.close();
			}
			cm.freeConnection(con);
			throw sqle;
		}
	} // end deleteFilesLoaded

   /**
	 * Reads up to ROWS_PER_REQUEST files of the loader from the database, skipping
	 * files whose load has not finished yet
	 * @param skipRows is the number of rows to skip
	 * @return document listing the files
	 * @throws SQLException
	 * @throws ConnectionPoolException
	 */
	public Document getFilesLoaded(int skipRows) throws SQLException, ConnectionPoolException
	{
		int filesNum = 0;
		ArrayList<Element> filesList = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		StringBuffer selectStatment = new StringBuffer();
		selectStatment.append("SELECT PWLF_FILE_NAME, PWLF_STATUS, PWLF_LOADED_TIME, PWLF_ERROR ");
		selectStatment.append(" FROM PW_PWLF_LOADED_FILES WHERE PWLF_PRODUCT_CODE = ? ");
		selectStatment.append(" AND PWLF_TECHNOLOGY = ? AND PWLF_IID = ? ");
		selectStatment.append(" AND PWLF_STATUS <> ? ");
		if (serverName != null) {
			selectStatment.append(" AND PWLF_SERVER_NAME = ? ");
		}
		selectStatment.append(" ORDER BY PWLF_FILE_NAME");
		// select data
		Connection con = this.getConnection();
		try
		{
			// create root element and files element
			Element root = new Element(ROOT_NAME);
			Element filesElement = new Element(FILES);
			root.setAttribute(PRODUCT, productCode);
			root.setAttribute(TECHNOLGY, techCode);
			root.setAttribute(INSTANCE, (new Integer(instance)).toString());
			if (serverName != null) {
				root.setAttribute(SERVER, serverName);
			}
			stmt = con.prepareStatement(selectStatment.toString());
			int i = 1;
			stmt.setString(i++, productCode);
			stmt.setString(i++, techCode);
			stmt.setInt(i++, instance);
			// Unlike the delete, the excluded status is bound as a parameter, so it sits before
			// the optional server parameter in binding order, matching where it is appended in the
			// SQL.
			stmt.setInt(i++, DB_STATUS_STARTED);
			if (serverName != null) {
				stmt.setString(i++, serverName);
			}
			// execute query and skip the number of rows as specified by skipRows
			rset = stmt.executeQuery();
			// Paging skips rows on the client: for skipRows 400 the first 400 rows are read and
			// dropped before up to ROWS_PER_REQUEST (200) are returned. ORDER BY file name keeps
			// the pages stable between calls.
			int rowCount = 0;
			while(rowCount++ < skipRows && rset.next());
			while(filesNum < ROWS_PER_REQUEST && rset.next())
			{
				filesNum++;
				String fileName  = rset.getString(1);
				int status = rset.getInt(2);
				java.sql.Timestamp time = rset.getTimestamp(3);
				String errMsg  = rset.getString(4);
				// add file information
				Element fileElement = new Element(FILE);
				fileElement.setAttribute(FILE_NAME, fileName);
				// Every status other than success is reported as FAIL. The loaded time is read
				// only for successful rows, since updateFileFailed sets it to NULL.
				if (status == DB_STATUS_SUCCESS) {
					fileElement.setAttribute(FILE_LOAD_STATUS, FILE_STATUS_OK);
					fileElement.setAttribute(FILE_LOADED_TIME, time.toString());
				}
				else
				{
					fileElement.setAttribute(FILE_LOAD_STATUS, FILE_STATUS_FAIL);
					fileElement.setAttribute(FILE_ERROR, (errMsg == null ? "" : errMsg));
				}
				filesList.add(fileElement);
			}
			rset.close();
			stmt.close();
			cm.freeConnection(con);
			// The document shape is loaded-files, then files, then the file elements. filesNum
			// depends on this nesting.
			filesElement.setContent(filesList);
			ArrayList<Element> temp = new ArrayList<>();
			temp.add(filesElement);
			root.setContent(temp);
			return new Document(root);
		}
		catch (SQLException sqle)
		{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				cm.freeConnection(con);
			}
			throw sqle;
		}
	} // end getFilesLoaded

	/**
	 * Returns true if the file was loaded successfully and false otherwise(i.e. we might
	 * need to reload it)
	 * @param fileName
	 * @return true if the file was loaded successfully
	 */
	public boolean isFileLoaded(String fileName)
	{
		return this.isFileLoaded(fileName, true);
	} // end isFileLoaded

	/**
	 * With checkSuccess true only a successfully loaded row counts; with false any row for the
	 * file counts.
	 */
	private boolean isFileLoaded(String fileName, boolean checkSuccess)
	{
		boolean res = true;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		StringBuffer selectStatment = new StringBuffer();
		selectStatment.append("SELECT 1 FROM PW_PWLF_LOADED_FILES WHERE PWLF_PRODUCT_CODE = ? ");
		selectStatment.append(" AND PWLF_TECHNOLOGY = ? AND PWLF_IID = ? ");
		selectStatment.append(" AND PWLF_FILE_NAME = ? ");
		if (serverName != null) {
			selectStatment.append(" AND PWLF_SERVER_NAME = ? ");
		}
		if (checkSuccess) {
			selectStatment.append(" AND PWLF_STATUS = ? ");
		}
		Connection con = null;
		try
		{
			con = this.getConnection();
			stmt = con.prepareStatement(selectStatment.toString());
			int i = 1;
			stmt.setString(i++, productCode);
			stmt.setString(i++, techCode);
			stmt.setInt(i++, instance);
			stmt.setString(i++, fileName);
			// The binding order follows the SQL: server before status when both filters are
			// present.
			if (serverName != null && checkSuccess) {
				stmt.setString(i++, serverName);
				stmt.setInt(i++, DB_STATUS_SUCCESS);
			}
			else if (checkSuccess) {
				stmt.setInt(i++, DB_STATUS_SUCCESS);
			}
			else if (serverName != null) {
				stmt.setString(i++, serverName);
			}

			rset = stmt.executeQuery();
			res = rset.next();
		}
		catch (Throwable t)
		{
			res = false;
		}
		// Cleanup errors are ignored so that they do not change the returned result.
		try
		{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (null != con) {
				cm.freeConnection(con);
			}
		}
		catch (Exception ex)
		{
		}
		return res;
	} // end isFileLoaded

	/**
	 *
	 * @param doc
	 * @return number of files in the XML document that was returned by getFilesLoaded
	 */
	public int filesNum(Document doc)
	{
		// Counts the children of the files element in a document built by getFilesLoaded. It
		// counts all content nodes, which for that document are only the file elements.
		return (((Element)((Element)doc.getContent().get(0)).getContent().get(0))).getContent().size();
	} // end filesNum

	public static void main( String[] argv ) throws ConnectionPoolException, SQLException
	{
		LoadedFiles lf3 = new LoadedFiles(1031, "sp", "SP", "demosrv1");
		int n= 0;
		Document filesList3;
		// Pages through the results: each returned count is used as the skip value for the next
		// call.
		do
		{
			filesList3 = lf3.getFilesLoaded(n);
			n = lf3.filesNum(filesList3);
			if (n > 0) {
				System.out.println(n);
			}
		} while(n > 0);

		String NOT_LOADED_FILE = "not_loaded.xml";
		String LOADED_FILE_OK = "ok.xml";
		String LOADED_FILE_OK1 = "ok1.xml";
		String LOADED_FILE_FAIL = "fail.xml";
		LoadedFiles lf = new LoadedFiles(10006,"OR", "OR", "srv1");
		LoadedFiles lf1 = new LoadedFiles(10007,"OR", "OR", "srv1");

		// Clears test rows left by earlier runs for both instances before the checks start.
		Connection con = lf.getConnection();
		con.createStatement().execute("DELETE FROM PW_PWLF_LOADED_FILES  WHERE PWLF_IID IN (10006,10007)");
		con.close();
		//first test the delete - then add a couple of rows and see that they are there
		if (!lf.addEntry(LOADED_FILE_OK, null)) {
			System.out.println("ERROR addEntry function returned false on: " + LOADED_FILE_OK);
			System.exit(-1);
		}
		// A second add of the same name must return false because the row already exists.
		if (lf.addEntry(LOADED_FILE_OK, null)) {
			System.out.println("ERROR addEntry function returned true on: " + LOADED_FILE_OK);
			System.exit(-1);
		}
		if (!lf.addEntry(LOADED_FILE_OK1, null)) {
			System.out.println("ERROR addEntry function returned false on: " + LOADED_FILE_OK1);
			System.exit(-1);
		}
		if (!lf.addEntry(LOADED_FILE_FAIL, null)) {
			System.out.println("ERROR addEntry function returned false on: " + LOADED_FILE_FAIL);
			System.exit(-1);
		}
		if (!lf1.addEntry(LOADED_FILE_OK, null)) {
			System.out.println("ERROR addEntry function returned false on: " + LOADED_FILE_OK);
			System.exit(-1);
		}
		if (!lf1.addEntry(LOADED_FILE_OK1, null)) {
			System.out.println("ERROR addEntry function returned false on: " + LOADED_FILE_OK1);
			System.exit(-1);
		}
		if (lf.isFileLoaded(NOT_LOADED_FILE)) {
			System.out.println("ERROR isFileLoaded function returned true on: " + NOT_LOADED_FILE);
			System.exit(-1);
		}
		lf.updateFileLoadedSuccessfuly(LOADED_FILE_OK);
		lf.updateFileFailed(LOADED_FILE_FAIL, "TEST ERROR");
		lf1.updateFileLoadedSuccessfuly(LOADED_FILE_OK);
		lf1.updateFileLoadedSuccessfuly(LOADED_FILE_OK1);
		Document filesList1 = lf.getFilesLoaded(0);
		Document filesList2 = lf1.getFilesLoaded(0);
		int filesNum1 = lf.filesNum(filesList1);
		int filesNum2 = lf1.filesNum(filesList2);
		if (filesNum1 != 2) {
			System.out.println("ERROR getFilesLoaded returned incorrect no. of records");
			System.exit(-1);
		}
		if (filesNum2 != 2) {
			System.out.println("ERROR getFilesLoaded returned incorrect no. of records");
			System.exit(-1);
		}
		String str1 = (new XMLOutputter()).outputString(filesList1);
		String str2 = (new XMLOutputter()).outputString(filesList2);
		System.out.println(str1);
		System.out.println(str2);
		// Each instance has two finished rows; lf's failed row counts too, and its OK1 row is
		// still in started status and is kept.
		if (lf.deleteFilesLoaded() != 2) {
			System.out.println("ERROR deleteFilesLoaded returned incorrect no. of records");
			System.exit(-1);
		}
		if (lf1.deleteFilesLoaded() != 2) {
			System.out.println("ERROR deleteFilesLoaded returned incorrect no. of records");
			System.exit(-1);
		}
		System.out.println("Unit testing for LoadedFiles ended successfuly!");
	} // end unit test
} // end LoadedFiles
