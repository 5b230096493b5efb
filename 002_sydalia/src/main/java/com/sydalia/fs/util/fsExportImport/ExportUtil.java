/*
 * Exports one report so it can be imported into another system. run() borrows a pooled connection
 * and calls initReportId, which finds the report id from the apptier and report name. It then
 * calls exportReport, which uses createReportDefinitionFile to read the report's rows into an XML
 * document. That document, the report's xls and its udr xml are written to a temporary folder
 * under ./products/foresight/reports, then zipped, and the zip's absolute path is returned. The
 * order matters because each step reads fields the step before it sets: m_reportId, then
 * m_fsecTech and m_reportName.
 */
package com.sydalia.fs.util.fsExportImport;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ExportUtil
{
	private String m_reportNameInput;
	/**
	 * Static, so the id set by one instance's initReportId is the one every instance reads in
	 * createReportDefinitionFile and exportReport.
	 */
	private static String m_reportId;
	private String m_reportName;
	/**
	 * Static like m_reportId; the last constructed instance's apptier is what every instance
	 * parses as an integer for its queries and uses in source file names.
	 */
	private static String m_apptier;
	/**
	 * Set by createReportDefinitionFile to the last technology row found, or "ALL" when none is
	 * found; it prefixes every exported file name.
	 */
	private String m_fsecTech;
	
	
	private static Logger m_logger = LogService.loadLogger("com.sydalia.fp", null, "FS",
	            "FP", null, null, false, null);
	
	/**
	 * Borrowed in run and returned in its finally block; every query method assumes it is already
	 * open.
	 */
	private Connection m_conn;
    private ConnectionManager m_cm;
    

	/**
	 * Finds the report whose name matches m_reportNameInput within context m_apptier, limited to
	 * parameter attribute 8 and parameter group 'New'. A query that finds no row leaves reportId
	 * at 0, which raises error 2520122. An SQLException becomes error 2520120.
	 */
	private void initReportId() throws PssInternalException 
	{
		/** Retreiving the report id from the database*/
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int reportId = 0;
		try
		{
			pstmt = m_conn
					.prepareStatement("SELECT FSRP_ID FROM PS_FSRP_REPORTS, PS_FSPV_PARAMETER_VALUES, PS_FSRG_REPORT_PARAM_GROUPS" +
								" WHERE FSPV_CTX_ID = ? AND FSRP_ID = FSPV_FSRP_ID AND FSPV_FSRA_ID = 8 " +
								"AND FSRG_FSPG_ID = 'New' AND FSRG_FSRP_ID = FSRP_ID " +
								"AND FSRP_NAME = ?");
			
			// A non-numeric apptier throws NumberFormatException here, and that exception is not
			// wrapped.
			pstmt.setInt(1,new Integer(m_apptier).intValue());
			pstmt.setString(2,m_reportNameInput);
			
			rs = pstmt.executeQuery();
			
			// If several rows match, the id from the last row is kept.
			while(rs.next())
			{
				reportId = rs.getInt(1);
			}
			
			rs.close();
			pstmt.close();
			
			if(reportId == 0)
			{
				PssInternalException e = new PssInternalException(
				"Export Error - Report is not defined in source database");
				e.setErrorNumber(2520122);
				throw e;
			}
			
			m_reportId = Integer.toString(reportId);
		} catch(SQLException e)
		{
			PssInternalException e1 = new PssInternalException(
	                "Export Error - Could not obtain the report id from the Database", e);
	        e1.setErrorNumber(2520120);
	        throw e1;
		}

	}
	
    /**
     * Reloads the logger and logs a start message. It takes the "pw" connection, resolves the id,
     * then exports. Only ConnectionPoolException is logged as severe before being rethrown;
     * PssInternalException passes through unlogged. The finished message is logged and the
     * connection freed whatever the outcome.
     */
    public String run() throws ConnectionPoolException, PssInternalException
    {
    	m_logger = LogService.loadLogger("com.sydalia.fp", null, "FS",
                "FP", null, null, false, null);
    	
        ExpImpUtil.handleInfoMessages("2520104",
                "Foresight Export Utility Started.", null, m_logger);
        
        try
        {
	        m_cm = ConnectionManager.getInstance();
	        m_conn = m_cm.getConnection("pw");
	        
	        initReportId();
	        
	        String zipFile = exportReport();          
        
	        return zipFile; 
        } catch (ConnectionPoolException e)
        {
            ExpImpUtil.handleSevereMessages("2520105",
                    "Problem openning a connection to the Database.", null, e,
                    m_logger);
            throw e;
        } finally
        {
            ExpImpUtil.handleInfoMessages("2520110",
                    "Foresight Export Utility Finished.", null, m_logger);
            // Either field can still be null if getInstance or getConnection failed, so the
            // connection is freed only when both exist.
            if (m_cm != null && m_conn != null)
                m_cm.freeConnection(m_conn);
        }
    }
    
    /**
     * Only stores the arguments; no database work happens until run. A null report throws
     * NullPointerException here.
     */
    public ExportUtil(String apptier, String report, PrintStream out)
    {
        m_reportNameInput = report.toString();
        m_apptier = apptier;
        
    }
    
    /**
     * Tries to export a system report to be imported into a different foresight system
     * @return the full path of the created zip file
     */
    public String exportReport() throws PssInternalException
    {
    	/**Create the reports folder in case it isn't already existing */
    	File reportDir = new File("./products/foresight/reports/");
    	// mkdir creates only the last directory level, so ./products/foresight must already exist
    	// for this to succeed.
    	reportDir.mkdir();
    	
    	/**A formatted xml file has to be created for the configuration file of the report*/
    	XMLOutputter outputter = new XMLOutputter();

    	outputter.setFormat(Format.getPrettyFormat());
    	
    	// This must run before the names below are built, because it sets m_fsecTech and
    	// m_reportName.
    	Document doc = createReportDefinitionFile();
    	
    	// With technology T1 and report "My_Report", this gives T1_My_Report.xml inside the
    	// temporary folder and T1_My_Report.zip beside it.
    	String reportParamFile = m_fsecTech + "_" + m_reportName + ".xml";
    	String fsZipName = m_fsecTech + "_" + m_reportName + ".zip";
    	
    	// The report name comes from the database, so a name holding "../" could point outside the
    	// reports folder; these checks stop the export before anything is created.
    	checkInside(reportDir, "./products/foresight/reports/" + m_reportName);
    	checkInside(reportDir, "./products/foresight/reports/" + fsZipName);
    	    	
    	/** Creates a temporary folder for the report files */
    	File reportFile = new File("./products/foresight/reports/"+ m_reportName);
    	// Checks that the definition file also resolves inside the report's own folder.
    	checkInside(reportFile, "./products/foresight/reports/" + m_reportName + "/" + reportParamFile);
    	reportFile.mkdir();
    	
    	/**A temporary directory for the report files is used to facilitate the creation of the ZIP file*/
    	String tmpDir = "./products/foresight/reports/"+m_reportName+"/";
    	File tmpDirFile = new File(tmpDir);
    	tmpDirFile.mkdir();
    	/** Marks the temporary directory for deletion on exit*/
    	tmpDirFile.deleteOnExit();
    	
    	try
    	{
	        FileOutputStream fOut = new FileOutputStream(tmpDir + reportParamFile);
	
	        outputter.output(doc, fOut);
	        outputter = null;
        
	        fOut.close();
	        fOut = null;
    	} catch(IOException e)
    	{
    		// Removes the partly written folder before raising error 2520106.
    		ExpImpUtil.deleteTmpFile(tmpDirFile);
    		PssInternalException e1 = new PssInternalException(
                    "Problem writing Report information", e);
    		e1.setErrorNumber(2520106);
            throw e1;    		
    	}
    	
    	
    	// Source names are keyed by apptier and numeric id; apptier 5 and id 42 give 5_42.xls. The
    	// destination names use the literal text "reportId" rather than the id, e.g.
    	// T1_reportId.xls.
    	String reportXlsName = m_apptier + "_" + m_reportId + ".xls";
    	String reportXMLName = m_apptier + "_" + m_reportId + ".xml";
    	
    	String newReportXlsName = m_fsecTech + "_" + "reportId" + ".xls";
    	String newReportXMLName = m_fsecTech + "_" + "reportId" + ".xml";
    	
    	try
    	{
    		// On a bad path the temporary folder is removed before the error is rethrown, as in
    		// every later failure branch.
    		checkInside(tmpDirFile, tmpDir + newReportXlsName);
    		checkInside(tmpDirFile, tmpDir + newReportXMLName);
    	} catch(PssInternalException e)
    	{
    		ExpImpUtil.deleteTmpFile(tmpDirFile);
    		throw e;
    	}
    	
    	//Deleting the current files
    	ExpImpUtil.deleteFile(tmpDir + reportParamFile);
    	ExpImpUtil.deleteFile(tmpDir + newReportXMLName);
    	ExpImpUtil.deleteFile(tmpDir + newReportXlsName);
    	
    	// Both files are fetched through FilesHandler bound to the local address. Any failure,
    	// including a parse error from removeQueryNode, deletes the temporary folder and becomes
    	// error 2520107.
    	try
    	{
	    	//Obtains and moves the robo xls into directory in order to be part of the ZIP
	    	new FilesHandler(SiteConfigParms.getLocalBindAddress()).getFile("./distribution/foresight/xls/"+reportXlsName,
	    			tmpDir + newReportXlsName);
	    	
	    	//Obtaining the udr xml from the repository and placing into temporary path
	    	new FilesHandler(SiteConfigParms.getLocalBindAddress()).
	    	getFile("./products/foresight/etc/reports/udr/storage/" +reportXMLName,tmpDir + newReportXMLName);
	    	
	    	//If the query was not created manually in the udr, then the query node from the udr xml file should be removed.
	    	removeQueryNode(tmpDir + newReportXMLName);
    	} catch(PssInternalException e)
    	{
    		ExpImpUtil.deleteTmpFile(tmpDirFile);
    		PssInternalException e1 = new PssInternalException(
                    "Could not copy the report files to their destination", e);
    		e1.setErrorNumber(2520107);
            throw e1;    		
    	} catch(Exception e)
    	{
    		ExpImpUtil.deleteTmpFile(tmpDirFile);
    		PssInternalException e1 = new PssInternalException(
            "Could not copy the report files to their destination", e);
    		e1.setErrorNumber(2520107);
    		throw e1;	
    	}
    	
    	//Adding the files to zip
    	
    	String filesToZip[] = {
    			"./products/foresight/reports/"+fsZipName,
    			tmpDir+reportParamFile,
    			tmpDir+newReportXMLName,
    			tmpDir+newReportXlsName
    	};
    	
    	try
    	{
    		// A zip failure also removes the temporary folder and raises error 2520108.
    		ExpImpUtil.doCreateZipFile(filesToZip);
    	} catch(IOException e)
    	{
    		ExpImpUtil.deleteTmpFile(tmpDirFile);
    		PssInternalException e1 = new PssInternalException(
            "Error creating the zip file", e);
    		e1.setErrorNumber(2520108);
    		throw e1;
    	 
    	}
    	
    	//Deleting the temporary directory
    	ExpImpUtil.deleteTmpFile(tmpDirFile);
    	
    	// The returned path is built from user.dir, not from the canonical reportDir path.
    	String fullPathZip = getFullPathZipName(fsZipName);
    	
    	return fullPathZip;
    }
    
    
    /**
     * Canonical paths resolve ".." and links before comparing. Appending the separator stops a
     * sibling such as reports2 from matching the prefix reports. For example, /x/reports/../etc
     * resolves to /x/etc and is rejected. An IOException falls through to the same error 2520106.
     */
    private void checkInside(File base, String path) throws PssInternalException
    {
    	try
    	{
    		String basePath = base.getCanonicalPath() + File.separator;
    		if (new File(path).getCanonicalPath().startsWith(basePath))
    			return;
    	} catch(IOException e)
    	{
    	}
    	PssInternalException e = new PssInternalException(
    			"Export Error - Report file path is outside the reports folder");
    	e.setErrorNumber(2520106);
    	throw e;
    }
    
    /**
     * For user.dir /opt/app on a system that uses '/', this returns
     * /opt/app/products/foresight/reports/T1_My_Report.zip. With '\' the relative part becomes
     * \products\foresight\reports\.
     */
    private String getFullPathZipName(String fsZipName)
    {
    	String localDir = System.getProperties().getProperty("user.dir");
    	String separator = System.getProperties().getProperty(("file.separator"));
    	char separatorChar = separator.charAt(0);
    	
		String relativePath = "/products/foresight/reports/";
		
		relativePath = relativePath.replace('/', separatorChar);

    	
    	String fullPathName = localDir+relativePath+fsZipName;
    	
    	return fullPathName;
    }
    
    /**
     * Builds a <report-id> document. It contains the technology, the report's main fields, and the
     * schedule-parameters, report-parameters, categories-details and parameters-groups sections.
     * Each section is read by its own query on m_reportId. One statement variable is reused, and
     * each query is closed before the next opens. Any SQLException becomes error 2520109.
     */
    protected Document createReportDefinitionFile()
        throws PssInternalException
	{
		PreparedStatement pstmt = null;
    	ResultSet rs = null;
    	int apptierId = -1;
    	
    	Element reportIdElem = new Element("report-id");
    	Document doc = new Document(reportIdElem);
    	
    	try
    	{
    		pstmt = m_conn.prepareStatement("SELECT FSEC_TECHNOLOGY FROM PS_FSEC_ENV_CONTENTS WHERE FSEC_APPTIER_ID  = ?");
    		pstmt.setInt(1,new Integer(m_apptier).intValue());
    		rs = pstmt.executeQuery();
            
            // Each row appends another technology element and overwrites m_fsecTech.
            while (rs.next())
            {
                m_fsecTech = rs.getString(1); 
                putElementNoCdata(reportIdElem,"technology",m_fsecTech);
            }
            
            rs.close();
            pstmt.close();
            
            // Reached only when no row gave a non-null technology; the element is then added with
            // "ALL".
            if(m_fsecTech == null)
            {
            	m_fsecTech = "ALL";
            	putElementNoCdata(reportIdElem,"technology",m_fsecTech);
            }
    		
    		pstmt = m_conn
    		.prepareStatement("SELECT  FSRP_NAME, FSRP_SHORT_NAME,  FSRP_GENERATOR_NAME, FSRP_REPEAT_TYPE, " +
									" FSRP_IS_ORIGINAL, FSRP_DEFAULT_TIME, FSRP_TEMPLATE, FSRP_ORIGINAL_ID" +
							" FROM PS_FSRP_REPORTS" +
							" WHERE FSRP_ID = ?");
    		Integer reportNumber = new Integer(m_reportId);
    		pstmt.setInt(1, reportNumber.intValue());
    		
    		rs = pstmt.executeQuery();
    		
    		while(rs.next())
            {
    			m_reportName = rs.getString(1);
    			// Each run of whitespace becomes one underscore, so "Daily  Traffic Report"
    			// becomes "Daily_Traffic_Report"; the result is used in folder and file names.
    			m_reportName = m_reportName.replaceAll("\\s+","_");
    			putElement(reportIdElem,"report-name",m_reportName);
    			putElement(reportIdElem,"short-name",rs.getString(2));
    			putElement(reportIdElem,"generator-name",rs.getString(3));
    			putElement(reportIdElem,"repeat-type",rs.getString(4));
    			putElement(reportIdElem,"original",rs.getString(5));
    			putElementNoCdata(reportIdElem,"default-time",rs.getString(6));
    			putElement(reportIdElem,"template",rs.getString(7));
    			putElement(reportIdElem,"original-id",rs.getString(8));
                
            }
    		
    		rs.close();
            pstmt.close();
    		
    		pstmt = m_conn.prepareStatement("SELECT " +
    				" FSRS_FSRP_ID, FSRS_CTX_ID, FSRS_LAST_EXECUTION_START_TIME, FSRS_LAST_EXECUTION_TIME, FSRS_LAST_EXECUTION_RESULT_ID," +
    				" FSRS_LAST_EXECUTION_RESULT, FSRS_IS_EMPTY, FSRS_RUNNING_STATE, FSRS_FILE_EXISTS, FSRS_NEXT_EXECUTION_TIME, FSRS_ALERT "+ 
    				" FROM PS_FSRS_REPORT_SCHEDULING" +								
    							" WHERE FSRS_FSRP_ID = ?");
    		pstmt.setInt(1, reportNumber.intValue());
    		rs = pstmt.executeQuery();
    		
    		Element SchedulingParametersElem = new Element("schedule-parameters");
    		reportIdElem.addContent(SchedulingParametersElem);
    		
    		// Every scheduling row appends its children directly to the one schedule-parameters
    		// element, so several rows give repeated tags with no grouping between them.
    		while(rs.next())
    		{
    			apptierId = rs.getInt(2);
    			putElementNoCdata(SchedulingParametersElem,"apptier",new Integer(apptierId).toString());
    			putElementNoCdata(SchedulingParametersElem,"sched-is-empty",rs.getString(7));
    			putElementNoCdata(SchedulingParametersElem,"sched-running-state",rs.getString(8));
    			putElementNoCdata(SchedulingParametersElem,"sched-file-exists",rs.getString(9));
    			putElementNoCdata(SchedulingParametersElem,"sched-next-exec-time",rs.getString(10));
    			putElementNoCdata(SchedulingParametersElem,"sched-alert",rs.getString(11));
    		}
    		rs.close();
            pstmt.close();
    		    		
    		pstmt = m_conn.prepareStatement("SELECT FSPV_FSRA_ID, FSPV_FSPG_ID, FSPV_FSRP_ID, FSPV_CTX_ID, FSPV_VALUE,  FSPV_PROMPT_TEXT" +
    									" FROM PS_FSPV_PARAMETER_VALUES" +
    									" WHERE FSPV_FSRP_ID = ?");    		
    		pstmt.setInt(1, reportNumber.intValue());
    		rs = pstmt.executeQuery();
    		
    		Element paramsdetElem = new Element("report-parameters");
    		reportIdElem.addContent(paramsdetElem);
    		
    		// Each parameter row gets its own report-parameter element, holding columns 1, 2, 5
    		// and 6.
    		while(rs.next())
    		{
    			Element paramdetElem = new Element("report-parameter");
        		paramsdetElem.addContent(paramdetElem);
    			
    			putElementNoCdata(paramdetElem,"fspv-fsra",rs.getString(1));
    			putElement(paramdetElem,"pramameter-groupId",rs.getString(2));
    			putElement(paramdetElem,"value",rs.getString(5));
    			putElement(paramdetElem,"prompt-text",rs.getString(6));
    			
    		}
    		rs.close();
            pstmt.close();
    		    		
    		
    		pstmt = m_conn.prepareStatement("SELECT    FSRC_FSRP_ID, FSRC_FSCA_ID " +
    								"\tFROM PS_FSRC_REPORT_CATEGORIES" +
    								"  WHERE FSRC_FSRP_ID = ? ");
    		pstmt.setInt(1, reportNumber.intValue());
    		rs = pstmt.executeQuery();
    		
    		Element categoriesElem = new Element("categories-details");
    		reportIdElem.addContent(categoriesElem);    		    		
    		
    		while(rs.next())
    		{
    			Element categoryElem = new Element("category-details");
    			categoriesElem.addContent(categoryElem);
    			
    			putElementNoCdata(categoryElem,"fscaId",rs.getString(2));
    		}
    		rs.close();
            pstmt.close();
    		    		    		
    		pstmt = m_conn.prepareStatement("SELECT   FSRG_FSRP_ID, FSRG_FSPG_ID FROM PS_FSRG_REPORT_PARAM_GROUPS WHERE FSRG_FSRP_ID = ? ");
    		pstmt.setInt(1, reportNumber.intValue());
    		rs = pstmt.executeQuery();
    		
    		Element parametersElem = new Element("parameters-groups");
    		reportIdElem.addContent(parametersElem);
    		    		    		
    		while(rs.next())
    		{
    			Element parameterElem = new Element("parameter-group");
    			parametersElem.addContent(parameterElem);
    			
    			putElement(parameterElem,"group",rs.getString(2));
    		}
    		rs.close();
            pstmt.close();
    		
    	} catch(SQLException e)
    	{
    		PssInternalException e1 = new PssInternalException(
                    "Could not obtain report information from the Database", e);
    		e1.setErrorNumber(2520109);
            throw e1;
    	} finally
        {
            // Closing again here handles the case where an exception skipped the in-body close;
            // JDBC treats close on a closed object as a no-op, and errors here are ignored.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException e)
            {
            }
        }
        return doc;
        
        
	}
	
	/**
     * Utility method to add data to the retun xml document. Produces: <
     * elemTag>elemString</ elemTag >
     */
    private Element putElement(Element elemRoot, String elemTag,
            String elemString)
    {
        // The value goes in a CDATA block so that markup characters are kept as they are; a null
        // value still yields an empty element rather than none.
        Element newElem = new Element(elemTag);
        // put the string in CDATA block
        if (elemString != null)
            newElem.addContent(new CDATA(elemString));
       
        elemRoot.addContent(newElem);
        return newElem;
    }
    
    /**
     * Utility method to add data to the retun xml document. Produces: <
     * elemTag>elemString</ elemTag >
     */
    private Element putElementNoCdata(Element elemRoot, String elemTag,
            String elemString)
    {
        // Plain text is escaped by JDOM on output; a null value again leaves an empty element.
        Element newElem = new Element(elemTag);
        // put the string as plain text
        if (elemString != null)
            newElem.addContent(elemString);
       
        elemRoot.addContent(newElem);
        return newElem;
    }
    
    /**
     * Parses the udr xml. If subreport/query has updated_manually set to "false", the query is
     * removed and the file is rewritten in place. A file with no subreport element, or a query
     * without that attribute, throws NullPointerException, which exportReport wraps as error
     * 2520107.
     */
    private void removeQueryNode(String fileName) throws Exception{

        File file = new File(fileName);     

        if (file.isDirectory()){

            File[] dirFiles = file.listFiles();

            for (int i = 0; i < dirFiles.length; i++){

                removeQueryNode(dirFiles[i].getName());

            }       
        }       
        
        Document curFileDoc = new XmlBuilder(file).getDocument();
        
        Element reportElem = curFileDoc.getRootElement();
        Element queryElm = reportElem.getChild("subreport").getChild("query");
        
        
        if (queryElm != null &&
                        (queryElm.getAttributeValue("updated_manually").equals("false")))
        {      
           
            (reportElem.getChild("subreport")).removeChild("query");
            
            //now save the xml to a file
            XMLOutputter xmlout = new XMLOutputter();       
    
            FileOutputStream out = new FileOutputStream(fileName);
             
            // This writes only the root element with the default outputter, so the rewritten file
            // has no XML declaration and no pretty formatting.
            xmlout.output(reportElem, out);
    
            out.close();
            
        }

    }    
    
}
