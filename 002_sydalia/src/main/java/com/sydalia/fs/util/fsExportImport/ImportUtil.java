package com.sydalia.fs.util.fsExportImport;

import com.sydalia.fs.util.FileUtils;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ImportUtil {

	private int m_newReportId = 0;
	protected String m_apptier;
	protected String m_fsZipName;
	protected String m_reportParamFile;
	protected String m_fsecTech;
	protected String m_reportName;
	private static Logger m_logger ;
	private Connection m_conn;
	private ConnectionManager m_cm;

	public void run() throws PssInternalException, ConnectionPoolException {

		// The logger is static, so each run replaces the logger shared by all instances.
		m_logger = LogService.loadLogger("com.sydalia.fp", null, "FS", "FP", null, null, false, null);
		
		ExpImpUtil.handleInfoMessages("2520111",
				"Starting Foresight Import Utility.", null, m_logger);

		// Get a connection and import the report
		try {
			m_cm = ConnectionManager.getInstance();
			m_conn = m_cm.getConnection("pw");
			
			importReport();
		} catch (ConnectionPoolException e) {
			ExpImpUtil.handleSevereMessages("2520105",
					"Problem openning a connection to the Database.", null,
					null, m_logger);
			// After logging, the original exception is rethrown so the caller still sees the
			// connection failure.
			throw e;
		} finally {
			ExpImpUtil.handleInfoMessages("2520118",
					"Foresight Import Utility Finished.", null, m_logger);
			// m_cm and m_conn stay null if getInstance or getConnection failed, and the connection
			// is returned only when both exist.
			if ((m_cm != null) && (m_conn != null)) {
				m_cm.freeConnection(m_conn);
			}
		}

	}

	public ImportUtil(String inApptier, // apptec of the origin site
			String reportZipFile, // directory in one-file format
			PrintStream out) throws PssInternalException {

		m_apptier = inApptier;
		// The file name must have the form "<tech>_<report>.zip". For "APP_Sales.zip" this gives
		// tech "APP", param file "APP_Sales.xml" and report name "Sales". A name without "_" or
		// ".zip" makes substring throw StringIndexOutOfBoundsException.
		m_fsecTech = reportZipFile.substring(0, reportZipFile.indexOf("_"));
		m_fsZipName = reportZipFile;
		m_reportParamFile = reportZipFile.substring(0, reportZipFile.indexOf(".zip")) + ".xml";

		// The name runs from the first "_" to ".zip", so any further underscores stay part of the
		// report name.
		m_reportName = reportZipFile.substring(reportZipFile
				.indexOf("_") + 1, reportZipFile.indexOf(".zip"));
		
	}

	public void importReport() throws PssInternalException{
		try {
			copyReportFromDistribution(m_fsZipName);
		}catch(Exception e){
			PssInternalException e1 = new PssInternalException("Could not copy zip from distribution",e);
			e1.setErrorNumber(2520121);
			throw e1;
		}
		
		
		String tmpDir = "./products/foresight/reports/" + m_reportName + "/";
		File tmpDirFile = new File(tmpDir);
		tmpDirFile.mkdirs();
		// deleteOnExit removes the directory only if it is empty when the JVM exits, so the
		// explicit deleteTmpFile calls are still needed.
		tmpDirFile.deleteOnExit();
		
		new File("foresight/reports/").mkdir();
		new File("./distribution/foresight/xls/").mkdir();
		
		// get the new reportId from the DB sequence
		SequenceGenerator sg = SequenceGenerator.getGenerator("NEW_ID");
		// The id is taken before unzipping, so every later file name and row uses the same
		// m_newReportId.
		try {
			// The sequence value is narrowed to int; a value above Integer.MAX_VALUE would wrap
			// around.
			m_newReportId = (int) sg.next();
		} catch (SQLException e) {
			// 2520112: Problem generating NEW_ID
			ExpImpUtil.deleteTmpFile(tmpDirFile);
			PssInternalException e1 = new PssInternalException(
					"Problem getting the ReportId Sequence", e);
			e1.setErrorNumber(2520112);
			throw e1;

		} catch (ConnectionPoolException e) {
			ExpImpUtil.deleteTmpFile(tmpDirFile);
			PssInternalException e1 = new PssInternalException(
					"Problem getting the ReportId Sequence", e);
			e1.setErrorNumber(2520112);
			throw e1;
		}
		
		//Unzip the data files to a temp location
		try {
			ExpImpUtil.doUnzipFiles("./products/foresight/reports/"+ m_fsZipName, tmpDir);
		} catch (IOException e) {
			// 2520113: Error Unzipping file
			ExpImpUtil.deleteTmpFile(tmpDirFile);
			PssInternalException e1 = new PssInternalException(
					"Unable to unzip the file", e);
			e1.setErrorNumber(2520113);
			throw e1;
		}
		
		// init the new report file names
		String reportXlsName = m_fsecTech + "_" + "reportId" + ".xls";
		String reportXMLName = m_fsecTech + "_" + "reportId" + ".xml";
		String newReportXlsName = m_apptier + "_" + m_newReportId + ".xls";
		
		String newReportXMLName = m_apptier + "_" + m_newReportId + ".xml";

		// These deletes run before the copies below, which read the same three files from tmpDir;
		// the copies therefore depend on deleteFile leaving those files usable.
		ExpImpUtil.deleteFile(tmpDir + m_reportParamFile);
		ExpImpUtil.deleteFile(tmpDir + reportXMLName);
		ExpImpUtil.deleteFile(tmpDir + reportXlsName);

			// move the report files to their destination
			try {
				FileUtils fu = FileUtils.newFileUtils();
				fu.copyFile(new File(tmpDir + reportXMLName), new File("./products/foresight/etc/reports/udr/storage/"+ newReportXMLName), true);
				
				fu.copyFile(new File(tmpDir + reportXlsName), new File("./distribution/foresight/xls/" + newReportXlsName), true);
				//Transfer the report file to the File System
				new FilesHandler().transferFile("./distribution/foresight/xls/" + newReportXlsName, "foresight/reports/" + newReportXlsName);
				
			} catch (PssInternalException e) {
				// 2520107: Problem copying the report files
				ExpImpUtil.deleteTmpFile(tmpDirFile);
				PssInternalException e1 = new PssInternalException(
						"Problem moving the report files", e);
				e1.setErrorNumber(2520107);
				throw e1;
			}
			catch (IOException e) {
				// 2520107: Problem copying the report files
				ExpImpUtil.deleteTmpFile(tmpDirFile);
				PssInternalException e1 = new PssInternalException(
						"Export Error Could not copy the report files to their destination", e);
				e1.setErrorNumber(2520107);
				throw e1;
			}
			catch (Exception e2) {
				// 2520107: Problem copying the report files
				ExpImpUtil.deleteTmpFile(tmpDirFile);
				PssInternalException e1 = new PssInternalException(
						"Problem moving the report files", e2);
				e1.setErrorNumber(2520107);
				throw e1;
			}

			// The parameter file is read from tmpDir after the deletes above, so this step also
			// relies on the file still being in place.
			Document doc = openReportDefinitionFile(tmpDir + m_reportParamFile);
			readReportDefinitionFile(doc);
			// The temp directory is removed only on success here; every failure path above removes
			// it before rethrowing.
			ExpImpUtil.deleteTmpFile(tmpDirFile);
	}

	/**
	 * Copies the report zip file from the distribution directory to the
	 * reports directory
	 * 
	 * @param name
	 */
	private void copyReportFromDistribution(String name) throws Exception{
		
		FileUtils fu = FileUtils.newFileUtils();
		// Overwrites any zip of the same name that is already in the reports directory.
		fu.copyFile(new File("./distribution/" + name), new File("./products/foresight/reports/" + name), true);
	}
	
	
	
	/**
	 * Open the export report definition file and create a JDOM Document
	 * 
	 * @param parameterFile
	 * @return Document
	 */
	private Document openReportDefinitionFile(String parameterFile)
			throws PssInternalException {

		Document doc = null;

		try {
			InputStream fData = new FileInputStream(parameterFile);
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities of the imported file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = builder.build(fData);

			// The stream is closed only after a successful build; if build throws, it is left
			// open.
			fData.close();
		} catch (IOException e) {
			// 2520114: Unable to open xml parameter file
			PssInternalException e1 = new PssInternalException(
					"Unable to open xml parameter file", e);
			e1.setErrorNumber(2520114);
			throw e1;
		} catch (JDOMException e) {
			// 2520115: Unable to read xml parameter file
			PssInternalException e1 = new PssInternalException(
					"Unable to read xml parameter file", e);
			e1.setErrorNumber(2520115);
			throw e1;
		}

		return doc;
	}

	/**
	 * Returns the text of the child of the given JDOM Element named by
	 * ElementText or null if no such child exists.
	 * 
	 * @param elem
	 * @param ElementText
	 * @return String
	 */
	private String getElement(Element elem, String ElementText) {

		// Returns null when the child is missing, and callers pass that result straight on.
		return elem.getChildText(ElementText);
	}

	/**
	 * Reads the report definition document and inserts all the values stored
	 * in it into the database
	 * 
	 * @param doc
	 */
	private void readReportDefinitionFile(Document doc)
			throws PssInternalException {
		
		try {
			// Auto-commit is turned off so that all the inserts below share one transaction, which
			// is committed only after the last insert has succeeded.
			m_conn.setAutoCommit(false);
			Element reportIdElem = doc.getRootElement();
			// Get The report name
			String reportName = getElement(reportIdElem, "report-name");

			// Create the report name
			reportName = getReportName(reportName);
			// The message text is the template with the name appended after it; the name is also
			// passed as the %s argument.
			ExpImpUtil.handleInfoMessages("2520116","A report with the name of %s was created" + reportName, new Object[] {reportName}, m_logger);

			// Insert report details to the PS_FSRP_REPORTS Table
			putReportDetails(reportIdElem, reportName);

			// Insert scheduling details PS_FSRS_REPORT_SCHEDULING
			putSchedulingDetails(reportIdElem);

			// Insert Report parameters into the PS_FSPV_PARAMETER_VALUES Table
			putParameterDetails(reportIdElem);

			// Insert categories Details PS_FSRC_REPORT_CATEGORIES
			putCategoriesDetails(reportIdElem);

			// Insert parameter groups Details PS_FSRG_REPORT_PARAM_GROUPS
			putParamGroupsDetails(reportIdElem);

			// Insert AppTiers Details PS_FSRT_REPORT_APP_TIERS
			putAppTierDetails();

			m_conn.commit();
			
		} catch (SQLException e) {
			//2520117: Problem updating the report parameters in the Database
			PssInternalException e1 = new PssInternalException("Problem updating the report parameters in the Database",e);
			e1.setErrorNumber(2520117);
			throw e1;
		} finally{
			// This rollback runs on every exit, including after a successful commit, where it has
			// nothing left to undo; on an SQLException it discards every insert made so far, so a
			// report is written either completely or not at all.
			try {
				if(m_conn != null)
					m_conn.rollback();
			} catch (SQLException e) {
				//2520117: Problem updating the report parameters in the Database
				PssInternalException e1 = new PssInternalException("Problem updating the report parameters in the Database",e);
				e1.setErrorNumber(2520117);
				throw e1;
			}
		}
	}

	/**
	 * Sets the given timestamp text as a parameter, or null if it is empty
	 * 
	 * @param pstmt
	 * @param location
	 * @param timeInserted
	 */
	private void setDBTimestamp(PreparedStatement pstmt, int location,
			String timeInserted) throws SQLException {

		// Assumes a non-null string. An empty string is stored as SQL NULL; any other text must be
		// in the "yyyy-mm-dd hh:mm:ss[.f...]" form, or Timestamp.valueOf throws
		// IllegalArgumentException.
		if (timeInserted.length() != 0)
			pstmt.setTimestamp(location, Timestamp.valueOf(timeInserted));
		else
			pstmt.setNull(location, Types.TIMESTAMP);
	}

	/**
	 * Sets the given string as a parameter, or null if it is empty
	 * 
	 * @param pstmt
	 * @param location
	 * @param valueInserted
	 */
	private void setDBString(PreparedStatement pstmt, int location,
			String valueInserted) throws SQLException {

		// A missing child element gives null from getChildText, so length() here would throw
		// NullPointerException; only empty text is stored as SQL NULL.
		if (valueInserted.length() != 0)
			pstmt.setString(location, valueInserted);
		else
			pstmt.setNull(location, Types.VARCHAR);
	}
	
	/**
	 * Returns the given report name, or the first "name_N" (N counting from 1) that no row in
	 * PS_FSRP_REPORTS already uses.
	 */
	private String getReportName(String reportName) throws SQLException {

		String tempReportName = reportName;

		PreparedStatement pstmt = m_conn
				.prepareStatement("SELECT FSRP_NAME from  PS_FSRP_REPORTS where FSRP_NAME = ? ");
		pstmt.setString(1, reportName);
		ResultSet rs = pstmt.executeQuery();

		int nameSequance = 1;
		// Each name that is already taken is retried with the next numeric suffix, always built on
		// the original name: "Sales" becomes "Sales_1", then "Sales_2", never "Sales_1_2". The
		// loop ends at the first free name.
		while (rs.next()) {

			tempReportName = reportName + "_" + nameSequance++;
			rs.close();

			setDBString(pstmt, 1, tempReportName);
			rs = pstmt.executeQuery();
		}

		rs.close();
		pstmt.close();

		return tempReportName;
	}

	/**
	 * Inserts the report details into the PS_FSRP_REPORTS table
	 * 
	 * @param reportIdElem
	 * @throws PssInternalException
	 */
	private void putReportDetails(Element reportIdElem, String reportName)
			throws SQLException, PssInternalException {

		String generatorName = getElement(reportIdElem, "generator-name");
		String repeatType = getElement(reportIdElem, "repeat-type");
		String original = getElement(reportIdElem, "original");
		String template = getElement(reportIdElem, "template");
		String original_id = getElement(reportIdElem, "original-id");

		PreparedStatement pstmt = null;

		try {
			pstmt = m_conn
					.prepareStatement("INSERT INTO PS_FSRP_REPORTS "
									+ "(FSRP_ID, FSRP_NAME, FSRP_SHORT_NAME, FSRP_GENERATOR_NAME, FSRP_REPEAT_TYPE, "
									+ "FSRP_IS_ORIGINAL, FSRP_DEFAULT_TIME, FSRP_TEMPLATE,FSRP_ORIGINAL_ID) " + " VALUES(?,?,?,?,?,?,?,?,?)");

			pstmt.setInt(1, m_newReportId);
			setDBString(pstmt, 2, reportName);
			setDBString(pstmt, 3, reportName);
			setDBString(pstmt, 4, generatorName);
			setDBString(pstmt, 5, repeatType);
			setDBString(pstmt, 6, original);
			// The default time is the moment of import, not a value taken from the file.
			pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			setDBString(pstmt, 8, template);
			setDBString(pstmt, 9, original_id);


			pstmt.executeUpdate();

		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * Get the reads the schedule parameters and inserts it into the
	 * PS_FSRS_REPORT_SCHEDULING table
	 * 
	 * @param reportIdElem
	 * @throws PssInternalException
	 */
	private void putSchedulingDetails(Element reportIdElem) throws SQLException,
			PssInternalException {

		// If the file has no schedule-parameters element, getChild returns null and the next line
		// throws NullPointerException.
		Element SchedulingParametersElem = reportIdElem.getChild("schedule-parameters");
		String schedRunningState = SchedulingParametersElem.getChildText("sched-running-state");
		String schedNextExecTime = SchedulingParametersElem.getChildText("sched-next-exec-time");
		String schedFileExists = SchedulingParametersElem.getChildText("sched-file-exists");
		String schedAlert = SchedulingParametersElem.getChildText("sched-alert");

		PreparedStatement pstmt = null;

		try {
			pstmt = m_conn
					.prepareStatement("INSERT INTO PS_FSRS_REPORT_SCHEDULING "
							+ "(FSRS_FSRP_ID, FSRS_CTX_ID,FSRS_IS_EMPTY, FSRS_RUNNING_STATE, FSRS_FILE_EXISTS, FSRS_NEXT_EXECUTION_TIME, FSRS_ALERT) "
							+ " VALUES(?,?,?,?,?,?,?)");

			pstmt.setInt(1, m_newReportId);
			setDBString(pstmt, 2, m_apptier);
			// Every imported schedule row starts with FSRS_IS_EMPTY set to "T".
			setDBString(pstmt, 3, "T");
			setDBString(pstmt, 4, schedRunningState);
			setDBString(pstmt, 5, schedFileExists);
			setDBTimestamp(pstmt, 6, schedNextExecTime);
			setDBString(pstmt, 7, schedAlert);

			pstmt.executeUpdate();
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * Reads the report parameters from the XML file and inserts all the rows
	 * into the PS_FSPV_PARAMETER_VALUES table in the database
	 * 
	 * @param reportIdElem
	 * @throws SQLException
	 */
	private void putParameterDetails(Element reportIdElem) throws SQLException {

		Element paramsdetElem = reportIdElem.getChild("report-parameters");
		List<Element> paramsdetList = XmlUtility.getChildren(paramsdetElem,"report-parameter");
		PreparedStatement pstmt = null;

		try {
			pstmt = m_conn
					.prepareStatement("INSERT INTO PS_FSPV_PARAMETER_VALUES "
							+ "(FSPV_FSRA_ID, FSPV_FSPG_ID, FSPV_FSRP_ID, FSPV_CTX_ID, FSPV_VALUE, FSPV_PROMPT_TEXT) "
							+ "VALUES(?,?,?,?,?,?)");

			// One statement is reused for every row; each parameter is set again on every pass, so
			// no value carries over from the previous row.
			Iterator<Element> itor = paramsdetList.iterator();
			while (itor.hasNext()) {

				Element paramdetElem = itor.next();

				String parameterGroupId = paramdetElem.getChildText("pramameter-groupId");
				String fspvFsra = paramdetElem.getChildText("fspv-fsra");
				String paramValue = paramdetElem.getChildText("value");
				String promptText = paramdetElem.getChildText("prompt-text");

				setDBString(pstmt, 1, fspvFsra);
				setDBString(pstmt, 2, parameterGroupId);
				pstmt.setInt(3, m_newReportId);
				setDBString(pstmt, 4, m_apptier);
				setDBString(pstmt, 5, paramValue);
				setDBString(pstmt, 6, promptText);

				pstmt.executeUpdate();
			}
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * Reads the categories from the XML file and inserts all the rows into the
	 * PS_FSRC_REPORT_CATEGORIES table in the database
	 * 
	 * @param reportIdElem
	 * @throws SQLException
	 */
	private void putCategoriesDetails(Element reportIdElem) throws SQLException {

		Element categoriesElem = reportIdElem.getChild("categories-details");
		List<Element> categoriesList = XmlUtility.getChildren(categoriesElem,"category-details");
		PreparedStatement pstmt = null;

		try {
			pstmt = m_conn.prepareStatement("INSERT INTO PS_FSRC_REPORT_CATEGORIES" 
					+ " (FSRC_FSRP_ID, FSRC_FSCA_ID) " + " VALUES(?,?)");

			Iterator<Element> itor = categoriesList.iterator();
			while (itor.hasNext()) {

				Element categoryElem = itor.next();

				String fscaId = categoryElem.getChildText("fscaId");

				pstmt.setInt(1, m_newReportId);
				setDBString(pstmt, 2, fscaId);

				pstmt.executeUpdate();
			}
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * Reads the Parameter Groups from the XML file and inserts all the rows
	 * into the PS_FSRG_REPORT_PARAM_GROUPS table in the database
	 * 
	 * @param reportIdElem
	 * @throws SQLException
	 */
	private void putParamGroupsDetails(Element reportIdElem) throws SQLException {

		Element parametersElem = reportIdElem.getChild("parameters-groups");
		List<Element> parametersList = XmlUtility.getChildren(parametersElem,"parameter-group");
		PreparedStatement pstmt = null;

		try {
			pstmt = m_conn.prepareStatement("INSERT INTO PS_FSRG_REPORT_PARAM_GROUPS "
															+ "(FSRG_FSRP_ID, FSRG_FSPG_ID)"
															+ " VALUES(?,?)");

			Iterator<Element> iter = parametersList.iterator();
			while (iter.hasNext()) {

				Element parameterElem = iter.next();

				String paramGroup = parameterElem.getChildText("group");

				pstmt.setInt(1, m_newReportId);
				setDBString(pstmt, 2, paramGroup);

				pstmt.executeUpdate();
			}
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * Inserts the app tier of the report into the PS_FSRT_REPORT_APP_TIERS
	 * table in the database
	 * 
	 * @throws SQLException
	 */
	private void putAppTierDetails() throws SQLException {

		PreparedStatement pstmt = null;

		try {
			pstmt = m_conn.prepareStatement("INSERT INTO PS_FSRT_REPORT_APP_TIERS"
										  + " (FSRT_FSRP_ID, FSRT_INTE_CODE)" 
					                      + " VALUES(?,?)");

			pstmt.setInt(1, m_newReportId);
			// The app tier row stores the tech prefix from the zip name, not m_apptier.
			setDBString(pstmt, 2, m_fsecTech);

			pstmt.executeUpdate();

		} finally {
			if (pstmt != null)
				pstmt.close();
		}

	}
}
