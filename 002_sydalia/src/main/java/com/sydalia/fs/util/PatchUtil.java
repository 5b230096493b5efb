/*
 * Patch step that runs either from the command line (main, with the action name in args[0]) or as
 * a server class, and performs one of two actions. The "copy-files" action copies the local .xls
 * files into the reports area. The "apptier-changes" action does several steps in order: it reads
 * excel report/technology data from the PW database, rewrites every UDR XML and XLS file stored on
 * the Foresight FP server so that each file becomes one copy per environment or per matching app
 * tier, and then adds scheduling rows for those reports. Errors go to only one place, picked in
 * this order: the static m_out stream (opened by main), then m_logger (loaded by
 * serverClassFunction), then stderr. getApptiersTech must run before changeUdrFiles, because it
 * fills appEnvHash, which the per-apptier branch reads.
 */
package com.sydalia.fs.util;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.supportfiles.core.SupportUtil;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PatchUtil implements ServerClassInterface 
{ 
	/**
	 * Loaded only in serverClassFunction, so it stays null when the class runs through main; every
	 * use is guarded by a null check.
	 */
	private static Logger m_logger;
	/**
	 * Opened only in main; while it is non-null it takes error output ahead of m_logger.
	 */
	private static PrintStream m_out;
	/**
	 * Maps app tier id to its environment id. It is rebuilt on each getApptiersTech call and is
	 * null before the first one.
	 */
	private HashMap<Integer, Integer> appEnvHash;
	/**
	 * Set to true only by main; it turns on rewriting of query text that was updated manually.
	 * Through serverClassFunction such queries are left unchanged.
	 */
	private boolean isPatch = false;
	/**
	 * Built with the platform separator. It serves as the listing root on the FP server and also
	 * as the local directory where rewritten XML copies are written.
	 */
	private static final String UDR_XML_PATH = "products" + File.separator + "foresight" + File.separator + "etc" +
													  File.separator + "reports" + File.separator + "udr" +
													  File.separator + "storage";
	/**
	 * Uses forward slashes, unlike UDR_XML_PATH; it is both the FP listing root and the local
	 * output directory for XLS copies.
	 */
	private static final String UDR_XLS_PATH = "distribution/foresight/xls";
	/**
	 * Column 1 is the report id and column 2 the tier technology code, limited to reports whose
	 * generator is 'excel'; a report may appear on several rows.
	 */
	public static final String GET_UDR_TECH =
			"select FSRT_FSRP_ID, FSRT_INTE_CODE from PS_FSRT_REPORT_APP_TIERS, PS_FSRP_REPORTS where FSRT_FSRP_ID = FSRP_ID and FSRP_GENERATOR_NAME = 'excel'";
	/**
	 * Only the first row of the result is used by getFSFPConnection.
	 */
	private static final String GET_FSFP_SERVER = 
			"SELECT INSM_NAME, INSM_PORT FROM PS_INLL_INSTALLATION, PS_INSM_SERVER_MACHINE WHERE INLL_INIT_CODE = 'FP' AND INLL_INPR_CODE = 'FS' AND INLL_INSM_ID = INSM_ID";
	/**
	 * Read by position in getApptiersTech: app tier id, technology code, environment id.
	 */
	public static final String GET_APP_TECH =
			"select INAP_ID, INAP_INTE_CODE, INAP_INEN_ID from PS_INAP_APP_TIER";
	public static final String GET_ENV =
			"select INEN_ID from PS_INEN_ENVIRONMENT";
	/**
	 * Nineteen placeholders: parameters 1 and 2 are set for each row, and 3 to 19 are fixed once
	 * by prepare.
	 */
	public static final String INSERT_TO_SCHEDULED_TABLE =
			"insert into PS_FSRS_REPORT_SCHEDULING values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Opens PatchUtil.out before reading args[0], so a missing argument is caught and its stack
	 * trace is written to that file.
	 */
	public static void main(String[] args)
	{ 
		PatchUtil patchUtil = new PatchUtil();
		// Must be set before patchPerform so that changeUdrFiles rewrites manually updated
		// queries.
		patchUtil.isPatch = true;
		
		try
		 { 
			// Relative to the working directory. From here on, every failure report goes to this
			// file instead of the logger.
			m_out = new PrintStream(new File("PatchUtil.out"));
			String factoryType = args[0];
			patchUtil.patchPerform(factoryType);
			
			m_out.flush();
			m_out.close();
		 }
		catch(Exception exp)
		 { 
			// m_out is still null only when the PrintStream could not be created, so the trace
			// falls back to stderr.
			if(m_out != null)
			 { 
				exp.printStackTrace(m_out);
				m_out.close();
			 }
			else
			 { 
				exp.printStackTrace();
			 }
		 }	
	 }
	
	@Override
	public void serverClassFunction(ServerClassDataInterface myData)
		throws Exception 
	{ 
		m_logger = LogService.loadLogger("com.sydalia.fp", null, "FS", "FP", null, null, false, null);

		try
		 {
			InputStream ins = myData.getInputStream();
			
			EnhancedInputStream emnis = new EnhancedInputStream(ins);
			// The request stream is handed to copyToNull and not read anywhere else, so the
			// request body has no effect on what runs.
			emnis.copyToNull();

			// The result is discarded; the XML document is fetched but never inspected.
			myData.getXml().getRootElement();
			patchPerform("apptier-changes");

			PrintStream ps = new PrintStream(myData.getOutputStream());
			ps.println("+PROGRESS");
			ps.println("+100 100");
		 }
		catch(PssInternalException e)
		 { 
			Element errorElement = ExceptionHandler.logAndReturnXmlError(e, m_logger);
			myData.putXml(new Document(errorElement));
		 }
	}
	
	/**
	 * Run the patch action selected by the given factory type.
	 * @param factoryType The action to perform ("copy-files" or "apptier-changes").
	 * @throws Exception
	 */
	public void patchPerform(String factoryType) throws Exception
	 { 
		
		// Any factory type other than the two names does nothing and raises no error. A null type
		// throws inside this try, is reported, and is rethrown.
		try
		 { 
			if(factoryType.equalsIgnoreCase("copy-files"))
			 { 
				copyFilesFromXlsToReports();
			 }
			else if(factoryType.equalsIgnoreCase("apptier-changes"))
			 { 
				reportsChangeWithChangedApptierId();
			 }
		 }
		catch(Exception exp)
		 { 
			// Exactly one destination receives the trace. The rethrow lets main or
			// serverClassFunction see the failure as well.
			if(m_out != null)
			 { 
				exp.printStackTrace(m_out);							
			 }
			else if (m_logger != null) {
				m_logger.severe("-1", "Error while perform patch utility.", null, exp);
			}

			else
			 { 
				exp.printStackTrace();
			 }
			throw exp;
		 }
		
	 }
	
	/**
	 * Copy all the xls files to the reports directory.
	 * @throws Exception
	 */
	private void copyFilesFromXlsToReports() throws Exception 
	{ 
		FilesHandler fHandler = null;
		// Relative to the working directory. If it is not a readable directory, File.list returns
		// null and the loop below throws a NullPointerException, which propagates to patchPerform.
		File xlsDir = new File("distribution" + File.separator + "foresight" + File.separator + "xls" + File.separator);
		String[] xlsFilesNames = xlsDir.list(new NameFilter());
	
		   
		try
		 { 
		   // If the handler cannot be built, the method stops before any file is transferred.
		   fHandler = new FilesHandler();
		 }
		catch(PssInternalException exp)
		 { 
		   exp.printMessageStackTrace();		   
		   throw exp;		   
		 }
		
		for(int i = 0; i< xlsFilesNames.length; i++)
		 { 
			String fileName = xlsFilesNames[i];
			
			if (m_out != null)
			 {
			   m_out.println("File path: " + fileName);
			 }
			
			if (m_logger != null)
			 {
				m_logger.info("-1", "File path:  " + fileName, null);
			 }
			
			try
			 { 			  
			   // The source uses the platform separator and the destination uses '/'. A failure is
			   // caught for each file, so one bad file does not stop the rest.
			   fHandler.transferFile("distribution" + File.separator +  "foresight" + File.separator + "xls" + File.separator + fileName, "foresight/reports/" + fileName);			   
			   
			   if (m_out != null)
				{
				   m_out.println("File path: " + fileName);
				}
			   
			   if (m_logger != null)
				{
					m_logger.info("-1", "File path:  " + fileName, null);
				}
			 }
			catch(Exception exp)
			 { 
				if(m_out != null)
				 { 
					m_out.println("Failed to transfer file." + exp.getMessage());
					exp.printStackTrace(m_out);				  
				 }
				else if (m_logger != null) {
					m_logger.severe("-1", "Failed to transfer file." , null, exp);
				}

				else
				 { 
					exp.printStackTrace();
				 }			 
			 }			
		 }
	 }
	
	/**
	 * find all the udr files and replace with the correct one.
	 * @throws Exception
	 */
	private void reportsChangeWithChangedApptierId() throws Exception
	 { 
		Connection con = null;
		
		try
		 { 
		   // The connection is freed in the finally block, whether the method returns early or
		   // throws.
		   con = PWUtil.getPWConnection();
		   HashMap<Integer,String> reportsTech = getReportsTech(con);
		   
		   // With no excel reports, neither the files nor the scheduling table are touched.
		   if(reportsTech.isEmpty())
		    { 
		      ForesightLogger.log(ForesightLogger.CONFIG, "-1", "There are no reports to change.");
			  return;
		    }
		   
		   HashMap<String,ArrayList<Integer>> apptierTech = getApptiersTech(con);
		   ArrayList<Integer> envList = getEnvList(con);
		   
		   // File rewriting (XML and then XLS) comes before the inserts. If changeUdrFiles throws,
		   // no scheduling rows are added.
		   changeUdrFiles(reportsTech, apptierTech, envList, con);
		   insertIntoSchedulingTable(reportsTech, apptierTech, envList, con);
		 }
		catch(Exception exp)
		 { 
			// ForesightLogger always records the failure, and one of m_out, m_logger or stderr
			// records it as well.
			ForesightLogger.log(exp, ForesightLogger.SEVERE, "-1", "The upgrade script is failed.");
			if(m_out != null)
			 { 
				m_out.println("The upgrade script is failed. " + exp.getMessage());
			 	exp.printStackTrace(m_out);
			 }
			else if (m_logger != null) {
				m_logger.severe("-1", "The upgrade script is failed.", null, exp);
			}

			else
			 { 
				exp.printStackTrace();
			 }
			throw exp;
		 }
		
		finally
		 { 
			if (con != null)
			 {
				PWUtil.freePWConnection(con);
			 }
		 }
	 }
	
	/**
	 * get all the reports with current technology that are excel reports. They need to handle and create for them new
	 * reports if needed, according to the changes of the technology.
	 * @param con The connection to the PW.
	 * @return HashMap with key is the UDR id and the value is the technology that belonging to this UDR.
	 * @throws Exception
	 */
	private HashMap<Integer, String> getReportsTech(Connection con) throws Exception
	 { 
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// Maps report id to technology code. If a report has several tier rows, the last row read
		// overwrites the others, so each report keeps exactly one code.
		HashMap<Integer, String> reportsTechHash = new HashMap<Integer, String>();
		
		try
		 { 
			pstmt = con.prepareStatement(GET_UDR_TECH);
			rset = pstmt.executeQuery();
		
			while(rset.next())
			 { 
				int reportid = rset.getInt(1);
				String techcode = rset.getString(2);
				reportsTechHash.put(Integer.valueOf(reportid), techcode);
			 }
		 }
		finally
		 { 
			if(pstmt != null)
			 { 
				pstmt.close();
			 }
		 }
		
		return reportsTechHash;
	 }
	
	
	/**
	 * Get the apptiers that have the same technology according to the code. The apptiers ID's placed by the 
	 * technology he related to.
	 * @param con
	 * @return HashMap with key is the technology code and value is ArrayList with all the apptier id which related to 
	 * that technology.
	 * @throws Exception
	 */
	private HashMap<String,ArrayList<Integer>> getApptiersTech(Connection con) throws Exception
	 { 
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// Groups app tier ids by technology code and, as a side effect, rebuilds appEnvHash. For
		// example, rows (5,"T1",1) and (7,"T1",2) give {"T1":[5,7]} and appEnvHash {5→1, 7→2}.
		HashMap<String, ArrayList<Integer>> apptiersTechHash = new HashMap<String, ArrayList<Integer>>();
		
		try
		 { 
			pstmt = con.prepareStatement(GET_APP_TECH);
			rset = pstmt.executeQuery();
			appEnvHash = new HashMap<Integer, Integer>();
		
			while(rset.next())
			 { 
				int appid = rset.getInt(1);
				String techcode = rset.getString(2);
				int envid = rset.getInt(3);
				// The first tier seen for a code creates its list; later tiers with that code are
				// appended to it.
				ArrayList<Integer> apps = apptiersTechHash.get(techcode);
				
				if(apps == null)
				 { 
				   apps = new ArrayList<Integer>();
				   apps.add(Integer.valueOf(appid));
				   apptiersTechHash.put(techcode, apps);
				 }
				
				else
				 { 
					apps.add(Integer.valueOf(appid));
				 }
				
				appEnvHash.put(Integer.valueOf(appid), Integer.valueOf(envid));
			 }
		 }
		finally
		 { 
			if(pstmt != null)
			 { 
				pstmt.close();
			 }
		 }
		
		return apptiersTechHash;
	 }
	
	
	/**
	 * Get the environments that exists so each report that belongs to "All Environment" can be distributed for each
	 * environment with his apptiers.
	 * @param con
	 * @return
	 * @throws Exception
	 */
	private ArrayList<Integer> getEnvList(Connection con) throws Exception
	 { 
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		// Environment ids in query order. They are used for reports whose technology is "ALL".
		ArrayList<Integer> envs = new ArrayList<Integer>();
		
		try
		 { 
			pstmt = con.prepareStatement(GET_ENV);
			rset = pstmt.executeQuery();
		
			while(rset.next())
			 { 
				int envid = rset.getInt(1);
				envs.add(Integer.valueOf(envid));
			 }
		 }
		finally
		 { 
			if(pstmt != null)
			 { 
				pstmt.close();
			 }
		 }
		
		return envs;
	 }
	
	
	/**
	 * Insert all rows of the new udr files created to the PS_FSRS_REPORT_SCHEDULING table.
	 * @param reportsTech The list of the reports with their technology.
	 * @param apptierTech The list of the apptiers with their technology.
	 * @param envList The list of the environments that exists in the system.
	 * @param con The connection to PW.
	 * @throws Exception
	 */
	private void insertIntoSchedulingTable(HashMap<Integer, String> reportsTech,
		HashMap<String,ArrayList<Integer>> apptierTech, ArrayList<Integer> envList, Connection con) throws Exception
	 { 
		PreparedStatement pstmt = null;
		
		try
		 { 
			// Parameters 3 to 19 are set once by prepare and stay bound, because JDBC keeps
			// parameter values between executions; only parameters 1 and 2 change for each row.
			pstmt = con.prepareStatement(INSERT_TO_SCHEDULED_TABLE);
			prepare(pstmt);
			Iterator<Integer> itor = reportsTech.keySet().iterator();
			
			while(itor.hasNext())
			 { 
				Integer reportId = itor.next();
				String reportTech = reportsTech.get(reportId);
				pstmt.setInt(1, reportId.intValue());
				
				// For an "ALL" report, one row is inserted per environment id. Otherwise one row
				// is inserted per app tier of the report's technology. For example, report 12 with
				// "T1"→[5,7] yields rows (12,5,…) and (12,7,…).
				if(reportTech.equals("ALL"))
				 { 
					for(int i = 0; i < envList.size(); i++) 
					 { 
						Integer envId = envList.get(i);
						pstmt.setInt(2, envId.intValue());
						
						try
						 { 
							// An SQLException on a single row is ignored and the loop moves on to
							// the next id.
							pstmt.executeUpdate();
						 }
						catch(SQLException exp)
						 {}
					 }
				 }
				
				else
				 { 
					ArrayList<Integer> appList = apptierTech.get(reportTech);
					
					// A technology that no app tier has gives a null list, and then no rows are
					// inserted for that report.
					for(int i = 0; appList != null && i < appList.size(); i++) 
					 { 
						Integer appId = appList.get(i);
						pstmt.setInt(2, appId.intValue());
						
						try
						 { 
							pstmt.executeUpdate();
						 }
						catch(SQLException exp)
						 {}
					 }
				 }
			 }
		 }
		
		catch(Exception exp)
		 { 
			if(m_out != null)
			 { 
				m_out.println("Failed to insert the reports to the scheduling table. " + exp.getMessage());
				exp.printStackTrace(m_out);
			 }
			else if (m_logger != null) {
				m_logger.severe("-1", "Failed to insert the reports to the scheduling table.", null, exp);
			}

			else
			 { 
				exp.printStackTrace();
			 }
			throw exp;
		 }
		finally
		 { 
			if(pstmt != null)
			 { 
				pstmt.close();
			 }
		 }
		
	 }
	
	
	/**
	 * Prepare for execute statement.
	 * @param pstmt
	 * @throws Exception
	 */
	private void prepare(PreparedStatement pstmt) throws Exception
	 { 
		// Binds the same values to columns 3 to 19 for every row. It must be called before the
		// first executeUpdate.
		PWUtil.setTimestamp(pstmt, 3, null);
		PWUtil.setTimestamp(pstmt, 4, null);
		pstmt.setInt(5, 0);
		pstmt.setString(6, "");
		pstmt.setString(7, "F");
		pstmt.setString(8, "WAITING");
		pstmt.setString(9, "F");
		pstmt.setNull(10, Types.DATE);
		pstmt.setString(11, "F");
		pstmt.setInt(12, 0);
		pstmt.setInt(13, 0);
		pstmt.setInt(14, 0);
		pstmt.setInt(15, 0);
		pstmt.setInt(16, 0);
		pstmt.setInt(17, 0);
		pstmt.setInt(18, 0);
		PWUtil.setTimestamp(pstmt, 19, null);
	 }
	
	
	/**
	 * change all the queries that manuallu changed but related to one specific 
	 * environment or apptiers. 
	 * @param reportsTech
	 * @param apptierTech
	 * @param envList
	 * @param con The connection to the PW. It will be used to connect to the FP to get the UDR files that are stored
	 * there.
	 */
	@SuppressWarnings("unchecked")
	private void changeUdrFiles(HashMap<Integer,String>reportsTech, HashMap<String,ArrayList<Integer>> apptierTech,
		ArrayList<Integer>envList, Connection con) throws Exception
	 { 
		// Parses each FP file name as <id>_<reportId>.xml. It skips files whose id already matches
		// a current target and rewrites the rest. The rewrite turns automatic queries into
		// old-query and patches manual ones, then writes one local copy per environment (for
		// "ALL") or per app tier of the report's technology. XLS files are handled at the end.
		DbServer dbServer = getFSFPConnection(con);
		
		if(m_out != null)
		 { 
			m_out.println("Foresight FP Server: " + dbServer.getFullName());
		 }
		
		if (m_logger != null)
		 {
			m_logger.info("-1", "Foresight FP Server: " + dbServer.getFullName(), null);
		 }
		
		// This handler is bound to the FP server. It lists the files, reads them, and is passed on
		// to changeXlsFiles.
		FilesHandler filesHandler = new FilesHandler(dbServer);
	 	HashSet<String> xmlFiles = filesHandler.getAllFilesList(UDR_XML_PATH);
	 	String curFileName = "";
	 	Iterator<String> itor = xmlFiles.iterator();
	 	FileOutputStream out = null;	
	 	XMLOutputter xmlout = new XMLOutputter();
	 	
		while(itor.hasNext())
		 { 
			try
			 { 
				curFileName = itor.next();
				// Normalising '/' lets lastIndexOf(File.separator) find the directory boundary on
				// any platform.
				curFileName = curFileName.replace("/", File.separator);
				
				if(m_out != null)
				 { 
					m_out.println("Current xml file name: " + curFileName);
				 }
				
				if (m_logger != null)
				 {
					m_logger.info("-1", "Current xml file name: " + curFileName, null);
				 }
	
				// Example: ".../storage/5_12.xml" has its last '_' before "12" and its last '.'
				// before "xml", giving reportId 12 and apptierId 5.
				int reportIdIndex = curFileName.lastIndexOf("_");
				int suffixIndex = curFileName.lastIndexOf(".");
				int apptierIdIndex = curFileName.lastIndexOf(File.separator);
				Integer reportId = Integer.valueOf(curFileName.substring(reportIdIndex + 1, suffixIndex));
				Integer apptierId = Integer.valueOf(curFileName.substring(apptierIdIndex + 1, reportIdIndex));
				// A report id that is not an excel report leaves reportTech null. The exception
				// that follows is caught below, and the file is reported as failed.
				String reportTech = reportsTech.get(reportId);
				ArrayList<Integer> appList = apptierTech.get(reportTech);
				
				if(m_out != null)
				 { 
					m_out.println("Report technology: " + reportTech);
				 }
				
				if (m_logger != null)
				 {
					m_logger.info("-1", "Report technology: " + reportTech, null);
				 }
	
				
				// A file is skipped when its leading id is already an existing environment (for
				// "ALL") or an app tier of the report's technology.
				if(reportTech.equals("ALL"))
				 { 
					if(envList.contains(apptierId))
					 { 
						continue;
					 }
				 }
				
				else if(appList.contains(apptierId))
				 { 
					continue;
				 }
				
				String newXmlFileName = null;
				Document curFileDoc = new XmlBuilder(filesHandler.getFileInputStream(curFileName)).getDocument();
				Element reportElem = curFileDoc.getRootElement();
				List<Element> subreportList = XmlUtility.getChildren(reportElem, "subreport");
				Iterator<Element> it = subreportList.iterator();
			
	 			while(it.hasNext())
				 { 
					Element subreportElm = it.next();
					Element queryElem = subreportElm.getChild("query");
	
					if(queryElem != null)
					 {						
	        		   String manual = queryElem.getAttributeValue("updated_manually");
	
	        		   // A missing attribute or "false" means the query was not edited by hand.
	        		   // Its text is kept in a new old-query child and the query element is
	        		   // removed. Any other value counts as manual.
	        		   if(manual == null || manual.equals("false") )
	        		    {
	           		      Element oldQueryElem = new Element("old-query");
	           		      oldQueryElem.setText(queryElem.getText());			  
	           		      subreportElm.addContent(oldQueryElem);
	           		      subreportElm.removeChild("query");			  
						}
					
	        		   else if(isPatch)
	        		    {
	        			  String queryText = queryElem.getText();
	        			  // replaceAll treats these patterns as regular expressions, but they
	        			  // contain no metacharacters, so they match literally. The change adds
	        			  // the PS_INII_INSTANCE_APPTIER table and swaps the join condition.
	        			  queryText = queryText.replaceAll("PS_INCE_INSTANCE,", "PS_INCE_INSTANCE, PS_INII_INSTANCE_APPTIER, ");
	        			  queryText = queryText.replaceAll("INCE_INAP_ID=INAP_ID AND INAP_INEN_ID=INEN_ID", "INII_INAP_ID = INAP_ID " +
	        				                            "AND INII_INCE_ID = INCE_ID AND INAP_INEN_ID=INEN_ID");
	        			  queryElem.setText(queryText);
	        		    }
					 }
				 }
				
				// The same reportElem is edited and written again for each target id, so each pass
				// replaces the INEN_ID values left by the previous pass.
				if(reportTech.equals("ALL"))
				 { 
					for(int i = 0; i< envList.size(); i++)
					 { 
						Integer envId = envList.get(i);
						
						if(m_out != null)
						 { 
							m_out.println("Create the report for the Environment: " + envId);
						 }
						
						if (m_logger != null)
						 {
							m_logger.info("-1", "Create the report for the Environment: " + envId, null);
						 }
						
						List<Element> subrepList = XmlUtility.getChildren(reportElem, "subreport");
						Iterator<Element> itr = subrepList.iterator();
						
			 			while(itr.hasNext())
						 { 
							Element subreportElm = itr.next();
							Element queryElem = subreportElm.getChild("query");
	 	
							if(queryElem != null)
							 {						
		        			   String manual = queryElem.getAttributeValue("updated_manually");
		        		   
		        			   if(manual != null && !manual.equals("false"))
		        			    {
									if(isPatch)
									 { 
									   String queryText = queryElem.getText();
									   int fromIndex = 0;
									   // "INEN_ID = " is 10 characters long. For "INEN_ID = 3 AND
									   // X" with envId 8, the value "3" runs up to the next space
									   // and is replaced, giving "INEN_ID = 8 AND X". A value with
									   // no space after it makes substring throw, and the whole
									   // file is reported as failed.
									   for(int inenIndex = queryText.indexOf("INEN_ID = "); inenIndex > -1; 
											   inenIndex = queryText.indexOf("INEN_ID = ", fromIndex)) 
										{ 
										   String inenValueStart = queryText.substring(inenIndex + 10);
										   int blankIndex = inenValueStart.indexOf(" ");
										   String inenValue = inenValueStart.substring(0, blankIndex);
										   int inenValueLength = inenValue.length();
										   queryText = queryText.substring(0, inenIndex + 10) + envId + 
												       queryText.substring(inenIndex + 10 + inenValueLength);
										   fromIndex = inenIndex + 10 + inenValueLength;
										}
									    queryElem.setText(queryText);
									 }
		        			    }
							 }
						 }
						
						newXmlFileName = envId + "_" + reportId + ".xml";
						// Written to the local UDR_XML_PATH relative to the working directory, not
						// through filesHandler.
						out = new FileOutputStream(UDR_XML_PATH + File.separator + newXmlFileName);
						xmlout.output(reportElem, out);
						out.close();
					 }
				 }
				
				else
				 { 
					for(int i = 0; i< appList.size(); i++)
					 { 
						Integer appId = appList.get(i);
						
						if(m_out != null)
						 { 
							m_out.println("Create the report for the Apptier: " + appId);
						 }
						
						if (m_logger != null)
						 {
							m_logger.info("-1", "Create the report for the Apptier: " + appId, null);
						 }
						
						// Comes from appEnvHash, which getApptiersTech filled. Manual queries get
						// this tier's environment id.
						Integer envInteger = appEnvHash.get(appId);
						List<Element> subrepList = XmlUtility.getChildren(reportElem, "subreport");
						Iterator<Element> itr = subrepList.iterator();
						
			 			while(itr.hasNext())
						 { 
							Element subreportElm = itr.next();
							Element queryElem = subreportElm.getChild("query");
	 	
							if(queryElem != null)
							 {						
		        			   String manual = queryElem.getAttributeValue("updated_manually");
		        		   
		        			   if(manual != null && !manual.equals("false"))
		        			    {
									if(isPatch)
									 { 
									   String queryText = queryElem.getText();
									   int fromIndex = 0;
									   for(int inenIndex = queryText.indexOf("INEN_ID = "); inenIndex > -1; 
											   inenIndex = queryText.indexOf("INEN_ID = ", fromIndex)) 
										{ 
										   String inenValueStart = queryText.substring(inenIndex + 10);
										   int blankIndex = inenValueStart.indexOf(" ");
										   String inenValue = inenValueStart.substring(0, blankIndex);
										   int inenValueLength = inenValue.length();
										   queryText = queryText.substring(0, inenIndex + 10) + envInteger + 
												       queryText.substring(inenIndex + 10 + inenValueLength);
										   fromIndex = inenIndex + 10 + inenValueLength;
										}
									    queryElem.setText(queryText);
									 }
		        			    }
							 }
						 }
						
						newXmlFileName = appId + "_" + reportId + ".xml";
						out = new FileOutputStream(UDR_XML_PATH + File.separator + newXmlFileName);
						xmlout.output(reportElem, out);
						out.close();
					 }
				 }								
			 }
			catch(Exception exp)
			 { 
				if(m_out != null)
				 { 
					m_out.println("The report: " + curFileName + " failed to be replaced. " + exp.getMessage());
					exp.printStackTrace(m_out);
				 }
				else if (m_logger != null) 
				 {
					m_logger.severe("-1", "The report: " + curFileName + " failed to be replaced. ", null, exp);
				 }

				else
				 { 
					exp.printStackTrace();
				 }
			 }
		 }
		
		if(out != null)
		 { 
			out.close();
		 }
		
		// Runs only after every XML file has been processed, using the same FP-bound handler.
		changeXlsFiles(reportsTech, apptierTech, envList, filesHandler);
	 }
	

	/**
	 * get the Foresight FP server.
	 * @param con
	 * @throws Exception
	 */
	private DbServer getFSFPConnection(Connection con) throws Exception 
	{
		Statement stmt = null;
		ResultSet rset = null;
		String fsfpServerName = null;
		DbServer dbServer = null;
		
         try
		  {
    	   stmt = con.createStatement();				
    	   rset = stmt.executeQuery(GET_FSFP_SERVER);
    				
    	   // No matching row throws, which stops the whole apptier change before any file is
    	   // changed.
    	   if (rset.next()) 
    	    {
    		 fsfpServerName = rset.getString("INSM_NAME");
    		 int fsfpServerPort = rset.getInt("INSM_PORT");
    		 dbServer = DbServer.loadByFullNameAndPort(fsfpServerName, fsfpServerPort, false, true);
    		 
    		 ForesightLogger.log(ForesightLogger.DEBUG, "2520238", "Foresight focal point information: Server name=" +
    		 					 fsfpServerName +
    	                         ", port= " + fsfpServerPort, 
	                             new Object[] {fsfpServerName, "" + fsfpServerPort});
    		 			
			return dbServer;
    	      				
    	    }
    	   else {
    		throw new Exception("Can't get foresihgt focal point server name");
    	       }
    		 }
		  finally
		   {
    		 if (stmt != null) stmt.close();
		   }
	 }
	
	
	private void changeXlsFiles(HashMap<Integer,String>reportsTech, HashMap<String,ArrayList<Integer>> apptierTech,
			ArrayList<Integer>envList, FilesHandler filesHandler) throws Exception
	{
		// Uses the same name parsing and skip rules as changeUdrFiles, but does not alter the
		// content. Each .xls that is not skipped is copied locally once per target id and then
		// passed to transferFile under foresight/xls/.
		HashSet<String> xlsFiles = filesHandler.getAllFilesList(UDR_XLS_PATH);
	 	String curFileName = "";
	 	Iterator<String> itor = xlsFiles.iterator();
	 	FileOutputStream out = null;
	 	InputStream in = null;
	 	
		while(itor.hasNext())
		 { 
			try
			 { 
				curFileName = itor.next();
				// curFileName keeps its '/' form for reading from the FP server; changedFileName
				// is used only to parse ids.
				String changedFileName = curFileName.replace("/", File.separator);
				
				if(m_out != null)
				 { 
					m_out.println("Current xls file name: " + curFileName);
				 }
				
				if (m_logger != null)
				 {
					m_logger.info("-1", "Current xls file name: " + curFileName, null);
				 }
	
				int reportIdIndex = changedFileName.lastIndexOf("_");
				int suffixIndex = changedFileName.lastIndexOf(".");
				int apptierIdIndex = changedFileName.lastIndexOf(File.separator);
				Integer reportId = Integer.valueOf(changedFileName.substring(reportIdIndex + 1, suffixIndex));
				Integer apptierId = Integer.valueOf(changedFileName.substring(apptierIdIndex + 1, reportIdIndex));
				String reportTech = reportsTech.get(reportId);
				ArrayList<Integer> appList = apptierTech.get(reportTech);
				
				if(m_out != null)
				 { 
					m_out.println("Report technology: " + reportTech);
				 }
				
				if (m_logger != null)
				 {
					m_logger.info("-1", "Report technology: " + reportTech, null);
				 }
				
				if(reportTech.equals("ALL"))
				 { 
					if(envList.contains(apptierId))
					 { 
						continue;
					 }
				 }
				
				else if(appList.contains(apptierId))
				 { 
					continue;
				 }
				
				String newXlsFileName = null;
				// A second handler, built without a server, receives createDirectory on
				// UDR_XLS_PATH before any copy is written there.
				FilesHandler inFilesHandler = new FilesHandler();
				inFilesHandler.createDirectory(UDR_XLS_PATH);
				
				if(reportTech.equals("ALL"))
				 { 
					for(int i = 0; i< envList.size(); i++)
					 { 
						in = filesHandler.getFileInputStream(curFileName);						
						// The FP input stream is opened again for each target, so every copy
						// starts from the beginning of the file.
						Integer envId = envList.get(i);
						newXlsFileName = envId + "_" + reportId + ".xls";
						out = new FileOutputStream(UDR_XLS_PATH + File.separator + newXlsFileName);
						SupportUtil.copyStream(out, in, true, true);
						inFilesHandler.transferFile(UDR_XLS_PATH + "/" + newXlsFileName, "foresight/xls/" + newXlsFileName);
					 }
				 }
				
				else
				 { 
					for(int i = 0; i< appList.size(); i++)
					 { 
						in = filesHandler.getFileInputStream(curFileName);
						Integer appId = appList.get(i);
						newXlsFileName = appId + "_" + reportId + ".xls";
						out = new FileOutputStream(UDR_XLS_PATH + File.separator + newXlsFileName);
						SupportUtil.copyStream(out, in, true, true);
						inFilesHandler.transferFile(UDR_XLS_PATH + "/" + newXlsFileName, "foresight/xls/" + newXlsFileName);
					 }
				 }
			 }
			catch(Exception exp)
			 { 
				if(m_out != null)
				 { 
					m_out.println("The report: " + curFileName + " failed to be replaced. " + exp.getMessage());
					exp.printStackTrace(m_out);
				 }
				else if (m_logger != null) 
				 {
					m_logger.severe("-1", "The report: " + curFileName + " failed to be replaced. ", null, exp);
				 }

				else
				 { 
					exp.printStackTrace();
				 }
			 }
		 }
		
		if(out != null)
		 { 
			out.close();
		 }
	}
	 
	/**
	 * look for all the xls files only.
	 */
	public class NameFilter implements FilenameFilter
	 { 
	   /**
	    * Matches on the suffix only and is case-sensitive, so a name ending in ".XLS" is rejected.
	    */
	   public boolean accept(File dir, String name)
	    { 
         if(name.endsWith(".xls"))
          {
           return true;
          }
        
         return false;
       }
     }
}
