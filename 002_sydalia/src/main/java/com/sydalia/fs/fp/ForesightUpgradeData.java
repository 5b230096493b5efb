package com.sydalia.fs.fp;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/** This class is upgrading Foresight data from the previous version
 */
public class ForesightUpgradeData
implements Runnable {
    // Report Manager tables
    private static final String PS_FSRP_REPORTS = "PS_FSRP_REPORTS";
    private static final String PS_FSRT_REPORT_APP_TIERS = "PS_FSRT_REPORT_APP_TIERS";
    private static final String PS_FSRC_REPORT_CATEGORIES = "PS_FSRC_REPORT_CATEGORIES";
    private static final String PS_FSRG_REPORT_PARAM_GROUPS = "PS_FSRG_REPORT_PARAM_GROUPS";
    private static final String PS_FSPV_PARAMETER_VALUES = "PS_FSPV_PARAMETER_VALUES";
    private static final String PS_FSRD_REPORT_DEPENDENCY = "PS_FSRD_REPORT_DEPENDENCY";
    private static final String PS_FSRR_REPORT_ROLES = "PS_FSRR_REPORT_ROLES";
    private static final String PS_FSMA_MAIL_ADDRESS = "PS_FSMA_MAIL_ADDRESS";
    private static final String PS_FSMG_MAIL_ADDRESS_GROUP = "PS_FSMG_MAIL_ADDRESS_GROUP";
    private static final String PS_FSML_MAIL_LIST = "PS_FSML_MAIL_LIST";
    private static final String PS_FSMR_MAIL_REPORT_GROUPS = "PS_FSMR_MAIL_REPORT_GROUPS";
    private static final String PS_FSMP_MAIL_REPORT_PROPERTIES = "PS_FSMP_MAIL_REPORT_PROPERTIES";
    private static final String PS_FSRS_REPORT_SCHEDULING = "PS_FSRS_REPORT_SCHEDULING";

    // condition for non original reports
    private static final String UNORIGINAL_CONDITION = "FSRP_ID >= 100000 ";
    // short names for tables
    private static final String APP_TIERS_SHORT_NAME = "FSRT_";
    private static final String CATEGORIES_SHORT_NAME = "FSRC_";
    private static final String PARAM_GROUPS_SHORT_NAME = "FSRG_";
    private static final String PARAMETER_VALUES_SHORT_NAME = "FSPV_";
    private static final String DEPENDENCY_SHORT_NAME = "FSRD_";
    private static final String CONTEXT_CONDITION = "FSPV_CTX_ID IS NOT NULL ";

    // insert queries to the new created tables
    private static final String INSERT_INTO_PS_FSRP_REPORTS = "INSERT INTO " + PS_FSRP_REPORTS + " (" +
                                                               "FSRP_ID, " +
                                                               "FSRP_NAME, " +
                                                               "FSRP_SHORT_NAME, " +
                                                               "FSRP_GENERATOR_NAME, " +
                                                               "FSRP_REPEAT_TYPE, " +
                                                               "FSRP_IS_ORIGINAL, " +
                                                               "FSRP_DEFAULT_TIME, " +
                                                               "FSRP_TEMPLATE) " +
                                                               " VALUES(?,?,?,?,?,?,?,?)";
    
    private static final String INSERT_INTO_PS_FSRT_REPORT_APP_TIERS = "INSERT INTO " + PS_FSRT_REPORT_APP_TIERS + " (" +
                                                                        "FSRT_FSRP_ID, " +
                                                                        "FSRT_INTE_CODE, " +
                                                                        "FSRT_INLL_INIT_CODE, " +
                                                                        "FSRT_INLL_INPR_CODE" +
                                                                        ") " +
                                                                        " VALUES(?,?,?,?)";
    
    private static final String INSERT_INTO_PS_FSRC_REPORT_CATEGORIES = "INSERT INTO " + PS_FSRC_REPORT_CATEGORIES + " (" +
                                                                         "FSRC_FSRP_ID, " +
                                                                         "FSRC_FSCA_ID" +
                                                                         ") " +
                                                                         " VALUES(?,?)";
    
    
    private static final String INSERT_INTO_PS_FSRG_REPORT_PARAM_GROUPS = "INSERT INTO " + PS_FSRG_REPORT_PARAM_GROUPS + " (" +
                                                                           "FSRG_FSRP_ID, " +
                                                                           "FSRG_FSPG_ID" +
                                                                           ") " +
                                                                           " VALUES(?,?)";
    
    
    private static final String INSERT_INTO_PS_FSPV_PARAMETER_VALUES = "INSERT INTO " + PS_FSPV_PARAMETER_VALUES + " (" +
                                                                        "FSPV_FSRA_ID, " +
                                                                        "FSPV_FSPG_ID, " +
                                                                        "FSPV_FSRP_ID, " +
                                                                        "FSPV_CTX_ID, " +
                                                                        "FSPV_VALUE, " +
                                                                        "FSPV_PROMPT_TEXT" +
                                                                        ") " +
                                                                        " VALUES(?,?,?,?,?,?)";
    
    
    private static final String INSERT_INTO_PS_FSRD_REPORT_DEPENDENCY = "INSERT INTO " + PS_FSRD_REPORT_DEPENDENCY + " (" +
                                                                         "FSRD_FSRP_ID, " +
                                                                         "FSRD_INIT_CODE, " +
                                                                         "FSRD_INCA_CODE, " +
                                                                         "FSRD_QUERY" +
                                                                         ") " +
                                                                         " VALUES(?,?,?,?)";
    
    
    private static final String INSERT_INTO_PS_FSRR_REPORT_ROLES = "INSERT INTO " + PS_FSRR_REPORT_ROLES + " (" +
                                                                    "FSRR_ID, " +
                                                                    "FSRR_FSRP_ID, " +
                                                                    "FSRR_APP_ID" +
                                                                    ") " +
                                                                    " VALUES(?,?,?)";
    
    
    private static final String INSERT_INTO_PS_FSMA_MAIL_ADDRESS = "INSERT INTO " + PS_FSMA_MAIL_ADDRESS + " (" +
                                                                    "FSMA_ID, " +
                                                                    "FSMA_EMAIL, " +
                                                                    "FSMA_NAME" +
                                                                    ") " +
                                                                    " VALUES(?,?,?)";
    
    
    private static final String INSERT_INTO_PS_FSMG_MAIL_ADDRESS_GROUP = "INSERT INTO " + PS_FSMG_MAIL_ADDRESS_GROUP + " (" +
                                                                          "FSMG_ID, " +
                                                                          "FSMG_FSMA_ID, " +
                                                                          "FSMG_NAME" +
                                                                          ") " +
                                                                          " VALUES(?,?,?)";
    
    
    private static final String INSERT_INTO_PS_FSML_MAIL_LIST = "INSERT INTO " + PS_FSML_MAIL_LIST + " (" +
                                                                 "FSML_FSMA_ID, " +
                                                                 "FSML_FSMG_ID, " +
                                                                 "FSML_FSMR_ID, " +
                                                                 "FSML_CTX_ID, " +
                                                                 "FSML_FSRP_ID" +
                                                                 ") " +
                                                                 " VALUES(?,?,?,?,?)";
    
    
    private static final String INSERT_INTO_PS_FSMR_MAIL_REPORT_GROUPS = "INSERT INTO " + PS_FSMR_MAIL_REPORT_GROUPS + " (" +
                                                                          "FSMR_ID, " +
                                                                          "FSMR_CTX_ID, " +
                                                                          "FSMR_FSRP_ID" +
                                                                          ") " +
                                                                          " VALUES(?,?,?)";
    
    
    private static final String INSERT_INTO_PS_FSMP_MAIL_REPORT_PROPERTIES = "INSERT INTO " + PS_FSMP_MAIL_REPORT_PROPERTIES + " (" +
                                                                               "FSMP_CTX_ID, " +
                                                                               "FSMP_FSRP_ID, " +
                                                                               "FSMP_SEND_FLAG" +
                                                                               ") " +
                                                                               " VALUES(?,?,?)";
    
    /**
     * Nineteen columns: the first two are bound to the report id and context id, and the rest get
     * fixed initial values.
     */
    public static final String INSERT_TO_SCHEDULED_TABLE = "INSERT INTO " + PS_FSRS_REPORT_SCHEDULING + " values(?,?,NULL,NULL,0,'T','','WAITING','F',NULL,'F',0,0,0,0,0,0,0,NULL)";
    // Foresight get mapping information query
    private static final String GET_MAPPING_INFO = "SELECT * FROM PS_INMP_UPGRADE_MAP";
    // data base connections
    private ConnectionManager m_cm = null;
    private Connection m_srcCon = null;
    private Connection m_dstCon = null;
    // context map storage
    private HashMap<Integer,Integer> m_reportCtx = new HashMap<Integer,Integer>();
    // contain the mapping information for objects ids - app-tier, categories and parameter groups
    private HashMap<Integer,Integer> m_objectIdMapping;
    // contian the mapping information for reports ids - only for non original reports
    private HashMap<Integer,Integer> m_reportIdMapping = new HashMap<Integer,Integer>();
    // udr centrino objects ids mapping information
    private HashMap<String, String> m_udrIdMapping = null;
    // the following two variables contain the foresight-fp server information
    private String m_fsfpServerName;
    private int m_fsfpServerPort;
    // a file handler is used to reach the foresight-fp machine and copy files from and to it
    private FilesHandler m_filesHandler;
    // a flag that is set to "true" if there are unoriginal reports
    private boolean m_upgradeUnoriginalReports = false;
    // the message  to show if there is an error
    private String m_errorMsg = null;
    // the following pathes and postfixes are used to move customized reports files;
    private static final String GET_FSFP_SERVER = "SELECT INSM_NAME, INSM_PORT FROM "+
                                                  "PS_INLL_INSTALLATION, PS_INSM_SERVER_MACHINE "+
                                                  "WHERE INLL_INIT_CODE = 'FP' "+
                                                  "AND INLL_INPR_CODE = 'FS' "+
                                                  "AND INLL_INSM_ID = INSM_ID";
    private static final String UDR_XML_PATH = "./products/foresight/etc/reports/udr/storage";
    private static final String UDR_XLS_PATH = "./distribution/foresight/xls";
    private static final String MAP_UDR_OBJECT_PATH = "./products/foresight/etc/reports/udr/upgrade/";
    private static final String XML_FILE_POSTFIX = ".xml";
    private static final String XLS_FILE_POSTFIX = ".xls";
    // attributes names to check if the file was upgraded
	  public static final String VERSION_ATT = "version";
 	  public static final String UPGRADE_ATT = "upgrade";
 	  public static final String ORIGINAL_VERSION_ATT = "original-version";
 	  // names for the udr mapping files attributes
 	  private static final String NEW_ID_ATT = "new-id";
 	  private static final String ORIG_ID_ATT = "orig-id";
 	  private static final String INMP_OLD_ID_ATT = "INMP_OLD_ID";
 	  private static final String INMP_NEW_ID_ATT = "INMP_NEW_ID";
    // registry path for all the settings
 	  private static final String OLD_REGISTRY_PATH = "registry/upgraded/registry/products/foresight/focalpoint";
 	  private static final String NEW_REGISTRY_PATH = "registry/products/foresight/focalpoint";
 	  // registry error code
 	  private static final int NODE_MISSING_ERR_CODE = 11183;
 	  // check if upgrade is needed
 	  private static boolean upgrade = true;
 	  
    /** ctor.
    
     */
    public ForesightUpgradeData() {

        System.out.println("+ 0 100 ST1 UPGRADE START Initialize the connection manager...");
        try {
            // m_errorMsg is updated before each step, so the catch block reports the last step
            // that was started.
            m_errorMsg = "+ 0 100 ST1 UPGRADE FAIL Unable to initialize the connection manager.";
            m_cm = ConnectionManager.getInstance();
            m_errorMsg = "+ 10 100 ST1 UPGRADE FAIL Unable to connect to v7 Performance Warehouse.";
            m_srcCon = m_cm.getConnection("pw-upgraded");

            m_errorMsg = "+ 15 100 ST1 UPGRADE FAIL Unable to connection to v8 Performance Warehouse.";
            m_dstCon = m_cm.getConnection("pw");
        } catch (ConnectionPoolException e) {
            System.out.println(m_errorMsg + " The following error occurred: " + e.getMessage());
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520236", m_errorMsg + " The following error occurred: " + e.getMessage(), new Object[]{e.getMessage()});
            freeConnections();
            // upgrade is static and decides whether run() proceeds. A failed constructor in any
            // instance stops the upgrade from running.
            upgrade = false;
        }
    }

    /** main upgrade function.
    
     */
    public void upgrade() {
        try {
            // Recovery clears everything the upgrade writes, which lets the whole upgrade be run
            // again after a partial failure.
            this.recovery();
            // The id maps must be loaded before any table or file is copied, because every row and
            // file name is remapped through them.
            this.loadMapInformation();
            this.upgradeDatabaseInfo();
            this.upgradeUDRFiles();
            this.upgradeRegistryFile();
            System.out.println("+ 100 100 ST1 UPGRADE END Upgrade Completed Successfully...");
        } catch (Exception e) {
            // m_errorMsg is set by the step that failed, so the logged text names the stage where
            // the upgrade stopped.
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520236", m_errorMsg + " The following error occurred: " + e.getMessage(), new Object[]{e.getMessage()});
            System.out.println(m_errorMsg + ". The following error occurred: " + e.getMessage());
        } finally {
            // free all connections
            freeConnections();
        }
    }

    /** the function gets mapping information from foresight database on the old system.
     * The mapping contains information about ctx ids and app-tiers, categories and parameter groups
    
     * @exception Exception
     */
    private void loadMapInformation() throws Exception {
        System.out.println("+ 40 100 ST1 UPGRADE START Load upgrade definitions...");
        try {
            // create the map for all objects in the pw
            m_objectIdMapping = new HashMap<Integer,Integer>();
            // The mapping table is read through the focal point's hsql query path, not through
            // m_srcCon.
            QueriesBuilder qb = new QueriesBuilder("hsql", false);
            qb.addFreeQuery("generator", GET_MAPPING_INFO, null);
            // get the query result
            Element result = qb.sendRequestToFocal().getRootElement();
            // An error reported at any level of the answer throws here, before the rows are read.
            XmlAnswer.checkNoErrorAllLevels(result);
            // get the returned rows
            Element rowset = result.getChild("rowset");
            List<Element> rows = XmlUtility.getChildren(rowset, "row");
            for (int j = 0; j < rows.size(); j++) {
                Element curRow = rows.get(j);
                // A non-numeric or missing id throws, and the upgrade stops at this stage.
                Integer oldId = new Integer(curRow.getChildText(INMP_OLD_ID_ATT));
                Integer newId = new Integer(curRow.getChildText(INMP_NEW_ID_ATT));
                m_objectIdMapping.put(oldId, newId);
            }
        } catch (Exception e) {
            m_errorMsg = "+ 40 100 ST1 UPGRADE FAIL Unable to load upgrade definitions.";
            throw e;
        }
    }


    /** upgrade all Report Manger reports definitions tables
    
     * @exception Exception
     */
    private void upgradeDatabaseInfo() throws Exception {
        System.out.println("+ 60 100 ST1 UPGRADE START Upgrading Report Manager reports...");
        try {
            // set the auto commit to false, so that transaction will be ended only by rollback or commit
            m_dstCon.setAutoCommit(false);

            // upgrade all the tables in the database that contain a data about reports
            this.createReportDetails();
            // Rows tied only to original reports are not copied into these tables, so they run
            // only when createReportDetails found at least one report with id 100000 or above.
            if(m_upgradeUnoriginalReports){
              this.createReportAppTiers();
              this.createReportCategory();
              this.createReportParamGroup();
              this.createReportDependency();
            }
            // Parameter values and roles are copied even with no custom reports, because rows with
            // a context are selected as well. Both need createReportDetails to have run first, so
            // the report id map is filled.
            this.createReportParamValues();
            // createReportRoles fills m_reportCtx, which createReportScheduling reads, so roles
            // must be copied before scheduling.
            this.createReportRoles();
            if(m_upgradeUnoriginalReports){
              // Scheduling rows are built from the report ids in m_reportIdMapping and the
              // contexts recorded by createReportRoles.
              this.createReportScheduling();
            }
            this.createMailAddress();
            this.createMailAddressGroup();
            this.createMailList();
            this.createMailReportGroups();
            // All these inserts share one transaction on m_dstCon, so any failure above rolls back
            // every table together.
            this.createMailReportProperties();
            // commit the transaction
            m_dstCon.commit();
        } catch (Exception e) {
            // rollback the transaction
            m_dstCon.rollback();
            m_errorMsg = "+ 60 100 ST1 UPGRADE FAIL Unable to upgrade Report Manager reports.";
            throw e;
        }
    }

  /** upgrade the PS_FSRP_REPORTS table - only non original reports are copied to the new database
   * @exception SQLException
   *          a SQLException is thrown from the sql operations
   * @exception ConnectionPoolException
   *          a ConnectionPoolException is thrown from the sql operations
   */
    private void createReportDetails() throws SQLException, ConnectionPoolException {
        PreparedStatement dstStmt = null;
        Statement srcStmt = null;
        ResultSet srcRset = null;

        try {
            // New report ids come from the NEW_ID sequence, so copied custom reports never reuse
            // their old ids.
            SequenceGenerator sg = SequenceGenerator.getGenerator("NEW_ID");
            
            // create source statement and execute the query 
            srcStmt = m_srcCon.createStatement();
            // The same id bound, 100000, is used by getNewReportID to tell original reports from
            // custom ones.
            String query = "SELECT * FROM " + PS_FSRP_REPORTS + " WHERE " + UNORIGINAL_CONDITION;
            srcRset = srcStmt.executeQuery(query);
            ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
            // create a prepared statement based the records in the result set
            dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSRP_REPORTS);
            while (srcRset.next()) {
            	// This flag turns on the dependent-table copies and scheduling only when at least
            	// one custom report exists.
            	this.m_upgradeUnoriginalReports  = true;
                // each report has a new id
                int newReportId = (int) sg.next();
                // after getting a new id mapping the old id to the new and save it in local hash.
                m_reportIdMapping.put(new Integer(srcRset.getInt("FSRP_ID")), new Integer(newReportId));
                // all the columns are copied, except the id column
                dstStmt.setInt(1, newReportId);
                dstStmt.setString(2, srcRset.getString("FSRP_NAME"));
                dstStmt.setString(3, srcRset.getString("FSRP_SHORT_NAME"));
                dstStmt.setString(4, srcRset.getString("FSRP_GENERATOR_NAME"));
                dstStmt.setString(5, srcRset.getString("FSRP_REPEAT_TYPE"));
                dstStmt.setString(6, srcRset.getString("FSRP_IS_ORIGINAL"));
                // default time column will be set to the upgrade time
                dstStmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                dstStmt.setString(8, srcRset.getString("FSRP_TEMPLATE"));
                // add the insert statement to a batch in order to execute it late with all the others
                dstStmt.addBatch();
            }
            // execute the batch
            dstStmt.executeBatch();
        } finally {
            // free all statements and result set
            if (srcRset != null) {
                srcRset.close();
            }
            if (dstStmt != null) {
                dstStmt.close();
            }
            if (srcStmt != null) {
                srcStmt.close();
            }
        }
    }

     /** create and populate the PS_FSRT_REPORT_APP_TIERS table in the new database
  	
   * @exception Exception
   *          a Exception is thrown from the database operations
   */
    private void createReportAppTiers() throws Exception {
    	PreparedStatement dstStmt = null;
        Statement srcStmt = null;
        ResultSet srcRset = null;

        try {
        	// create source statement and execute the query 
            srcStmt = m_srcCon.createStatement();
            // The short name prefix turns the condition into FSRT_FSRP_ID >= 100000.
            String query = "SELECT * FROM " + PS_FSRT_REPORT_APP_TIERS + " WHERE " + APP_TIERS_SHORT_NAME + UNORIGINAL_CONDITION;
            srcRset = srcStmt.executeQuery(query);
            ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
            // create prepared statement based on the result set
            dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSRT_REPORT_APP_TIERS);
            while (srcRset.next()) 
                {
            	// get the new report id according to the old id
            	int newReportId  = this.getNewReportID(srcRset.getInt("FSRT_FSRP_ID"));
                // make sure that there is no -1, 
                // if the report id is -1, the record will not be added to the new database
                if(newReportId != -1){
                    dstStmt.setInt(1,newReportId);
                    // all the columns are copied, except the report id column
                    dstStmt.setString(2, srcRset.getString("FSRT_INTE_CODE"));
                    dstStmt.setString(3, srcRset.getString("FSRT_INLL_INIT_CODE"));
                    dstStmt.setString(4, srcRset.getString("FSRT_INLL_INPR_CODE"));
                    // add the insert statement to a batch in order to execute it late with all the others
                    dstStmt.addBatch();
                }
            }
            // execute the batch
            dstStmt.executeBatch();
        } finally {
            // free all statements and result set
            if (srcRset != null) {
                srcRset.close();
            }
            if (dstStmt != null) {
                dstStmt.close();
            }
            if (srcStmt != null) {
               srcStmt.close();
            }
        }
    }
    

    /** create and populate the PS_FSRC_REPORT_CATEGORIES table in the new database
   	
    * @exception Exception
    *          a Exception is thrown from the database operations
    */
    private void createReportCategory() throws Exception {

    	PreparedStatement dstStmt = null;
        Statement srcStmt = null;
        ResultSet srcRset = null;

        try {
        	// create source statement and execute the query 
            srcStmt = m_srcCon.createStatement();
            String query = "SELECT * FROM " + PS_FSRC_REPORT_CATEGORIES + " WHERE " + CATEGORIES_SHORT_NAME + UNORIGINAL_CONDITION;
            srcRset = srcStmt.executeQuery(query);
            ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
            // create prepared statement based on the result set
            dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSRC_REPORT_CATEGORIES);
            while (srcRset.next()) 
                {
            	// get the new report id according to the old id
            	int newReportId  = this.getNewReportID(srcRset.getInt("FSRC_FSRP_ID"));
                // make sure that there is no -1, 
                // if the report id is -1, the record will not be added to the new database
                if(newReportId != -1){
                    dstStmt.setInt(1,newReportId);
                    // all the columns are copied, except the report id column
                    dstStmt.setString(2, srcRset.getString("FSRC_FSCA_ID"));
                    // add the insert statement to a batch in order to execute it late with all the others
                    dstStmt.addBatch();
                }
            }
            // execute the batch
            dstStmt.executeBatch();
        } finally {
            // free all statements and result set
            if (srcRset != null) {
                srcRset.close();
            }
            if (dstStmt != null) {
                dstStmt.close();
            }
            if (srcStmt != null) {
               srcStmt.close();
            }
        }   	
    }


    /** create and populate the PS_FSRG_REPORT_PARAM_GROUPS table in the new database
   	
   * @exception Exception
   *          a Exception is thrown from the database operations
   */
    private void createReportParamGroup() throws Exception {
    	PreparedStatement dstStmt = null;
        Statement srcStmt = null;
        ResultSet srcRset = null;

        try {
        	// create source statement and execute the query 
            srcStmt = m_srcCon.createStatement();
            String query = "SELECT * FROM " + PS_FSRG_REPORT_PARAM_GROUPS + " WHERE " + PARAM_GROUPS_SHORT_NAME + UNORIGINAL_CONDITION;
            srcRset = srcStmt.executeQuery(query);
            ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
            // create prepared statement based on the result set
            dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSRG_REPORT_PARAM_GROUPS);
            while (srcRset.next()) 
                {
            	// get the new report id according to the old id
            	int newReportId  = this.getNewReportID(srcRset.getInt("FSRG_FSRP_ID"));
                // make sure that there is no -1, 
                // if the report id is -1, the record will not be added to the new database
                if(newReportId != -1){
                    dstStmt.setInt(1,newReportId);
                    // all the columns are copied, except the report id column
                    dstStmt.setString(2, srcRset.getString("FSRG_FSPG_ID"));
                    // add the insert statement to a batch in order to execute it late with all the others
                    dstStmt.addBatch();
                }
            }
            // execute the batch
            dstStmt.executeBatch();
        } finally {
            // free all statements and result set
            if (srcRset != null) {
                srcRset.close();
            }
            if (dstStmt != null) {
                dstStmt.close();
            }
            if (srcStmt != null) {
               srcStmt.close();
            }
        }
    }


    /** create and populate the PS_FSPV_PARAMETER_VALUES table in the new database
   	
   * @exception Exception
   *          a Exception is thrown from closing the statements and result set
   */
    private void createReportParamValues() throws Exception {
        PreparedStatement dstStmt = null;
        Statement srcStmt = null;
        ResultSet srcRset = null;

        try {
            // this condition selects the values that have a context and all the values that belong to non original reports
       	    String queryCond = CONTEXT_CONDITION + " OR " + PARAMETER_VALUES_SHORT_NAME + UNORIGINAL_CONDITION;
        	// create source statement and execute the query 
        	srcStmt = m_srcCon.createStatement();
            String query = "SELECT * FROM " + PS_FSPV_PARAMETER_VALUES + " WHERE " + queryCond;
            srcRset = srcStmt.executeQuery(query);
            ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
            // create prepared statement based on the result set
            dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSPV_PARAMETER_VALUES);
            while (srcRset.next()) {
                // get new report id according to the old id
            	int newReportId  = this.getNewReportID(srcRset.getInt("FSPV_FSRP_ID"));
                // mapping the old ctx id to the new one
                int newCtxId = this.getNewCtxID(srcRset.getInt("FSPV_CTX_ID"));
                // make sure that there is no -1 in the columns 
                // if the context id or the report id is -1, the record will not be added to the new database
                if(newCtxId != -1 && newReportId != -1){
                    // all the columns are copied, except the context id and report id columns
                    dstStmt.setInt(1, srcRset.getInt("FSPV_FSRA_ID"));
                    dstStmt.setString(2,srcRset.getString("FSPV_FSPG_ID"));
                    dstStmt.setInt(3,newReportId);
                    dstStmt.setInt(4,newCtxId);
                    dstStmt.setString(5, srcRset.getString("FSPV_VALUE"));
                    dstStmt.setString(6, srcRset.getString("FSPV_PROMPT_TEXT"));
                    // add the insert statement to a batch in order to execute it late with all the others
                    dstStmt.addBatch();
                }
            }
            // execute the batch
            dstStmt.executeBatch();
        } catch (Exception e) { e.printStackTrace(); throw e;
        } finally {
            // free all statements and result set
            if (srcRset != null) {
                srcRset.close();
            }
            if (dstStmt != null) {
                dstStmt.close();
            }
            if (srcStmt != null) {
               srcStmt.close();
            }
        }
    }
    
     /** create and populate the PS_FSRD_REPORT_DEPENDENCY table in the new database
  	
   * @exception Exception
   *          a Exception is thrown from the database operations
   */
  private void createReportDependency() throws Exception {
      PreparedStatement dstStmt = null;
      Statement srcStmt = null;
      ResultSet srcRset = null;

      try {
          // create source statement and execute the query 
          srcStmt = m_srcCon.createStatement();
          String query = "SELECT * FROM " + PS_FSRD_REPORT_DEPENDENCY + " WHERE " + DEPENDENCY_SHORT_NAME + UNORIGINAL_CONDITION;
          srcRset = srcStmt.executeQuery(query);
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          // create prepared statement based on the result set
          dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSRD_REPORT_DEPENDENCY);
          while (srcRset.next()) {
              // get new report id according to the old id
          	int newReportId  = this.getNewReportID(srcRset.getInt("FSRD_FSRP_ID"));
              // make sure that there is no -1 in the report id column
              // if the report id is -1, the record will not be added to the new database
              if(newReportId != -1){
                  // all the columns are copied, except the report id column
                  dstStmt.setInt(1, newReportId);
                  dstStmt.setString(2, srcRset.getString("FSRD_INIT_CODE"));
                  dstStmt.setString(3,srcRset.getString("FSRD_INCA_CODE"));
                  dstStmt.setString(4,srcRset.getString("FSRD_QUERY"));
                  // add the insert statement to a batch in order to execute it late with all the others
                  dstStmt.addBatch();
              }
          }
          // execute the batch
          dstStmt.executeBatch();
      } finally {
          // free all statements and result set
          if (srcRset != null) {
              srcRset.close();
          }
          if (dstStmt != null) {
              dstStmt.close();
          }
          if (srcStmt != null) {
             srcStmt.close();
          }
      }
  }


    /** create and populate the PS_FSRR_REPORT_ROLES table in the new database
   	
    * @exception Exception
    *          a Exception is thrown from the database operations
    */
  private void createReportRoles() throws Exception {
      PreparedStatement dstStmt = null;
      ResultSet srcRset = null;
      Statement srcStmt = null;
      try {
          // create source statement and execute the query 
          srcStmt = m_srcCon.createStatement();
          String query = "SELECT * FROM " + PS_FSRR_REPORT_ROLES;
          srcRset = srcStmt.executeQuery(query);
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          // create prepared statement based on the result set
          dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSRR_REPORT_ROLES);
          while (srcRset.next()) {
              // get the new report id according to the old id
              int newReportId  = this.getNewReportID(srcRset.getInt("FSRR_FSRP_ID"));
              // get the new context id according to the old id
              int newCtxId = this.getNewCtxID(srcRset.getInt("FSRR_APP_ID"));
              // make sure that there is no -1 in the columns 
              // if the context id or the report id is -1, the record will not be added to the new database
              if(newCtxId != -1 && newReportId != -1){
                  // Each report keeps the context of its last valid role row. Scheduling reads
                  // this map.
                  m_reportCtx.put(new Integer(newReportId), new Integer(newCtxId));
                  // all the columns are copied, except the context id and report id columns
                  dstStmt.setInt(1,srcRset.getInt("FSRR_ID"));
                  dstStmt.setInt(2,newReportId);
                  dstStmt.setInt(3,newCtxId);
                  // add the insert statement to a batch in order to execute it late with all the others
                  dstStmt.addBatch();
              }
          }
          // execute the batch
          dstStmt.executeBatch();
      } finally {
          // free all statements and result set
          if (srcRset != null) {
              srcRset.close();
          }
          if (dstStmt != null) {
              dstStmt.close();
          }
          if (srcStmt != null) {
             srcStmt.close();
          }
      }
  }

    /** create and populate the PS_FSMA_MAIL_ADDRESS table in the new database
   	
    * @exception SQLException
    *          a SQLException is thrown from the database operations
    */
  private void createMailAddress() throws SQLException {

      PreparedStatement dstStmt = null;
      Statement srcStmt = null;
      ResultSet srcRset = null;
      try {
          // create source statement and execute the query 
          srcStmt = m_srcCon.createStatement();
          String query = "SELECT * FROM " + PS_FSMA_MAIL_ADDRESS;
          srcRset = srcStmt.executeQuery(query);
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          // create prepared statement based on the result set
          dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSMA_MAIL_ADDRESS);

          while (srcRset.next()) {
              // Address ids and group ids are copied unchanged, so the mail list rows that point
              // to them stay valid without remapping.
              dstStmt.setInt(1, srcRset.getInt("FSMA_ID"));
              dstStmt.setString(2, srcRset.getString("FSMA_EMAIL"));
              dstStmt.setString(3,srcRset.getString("FSMA_NAME"));
              // add the insert statement to a batch in order to execute it late with all the others
              dstStmt.addBatch();
          }
          // execute the batch
          dstStmt.executeBatch();
      } finally {
          // free all statements and result set
          if (srcRset != null) {
              srcRset.close();
          }
          if (dstStmt != null) {
              dstStmt.close();
          }
          if (srcStmt != null) {
             srcStmt.close();
          }
      }
  }


    /** create and populate the PS_FSMG_MAIL_ADDRESS_GROUP table in the new database
   	
    * @exception SQLException
    *          a SQLException is thrown from the database operations
    */
  private void createMailAddressGroup() throws SQLException {

      PreparedStatement dstStmt = null;
      Statement srcStmt = null;
      ResultSet srcRset = null;

      try {
          // create source statement and execute the query 
          srcStmt = m_srcCon.createStatement();
          String query = "SELECT * FROM " + PS_FSMG_MAIL_ADDRESS_GROUP;
          srcRset = srcStmt.executeQuery(query);
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          // create prepared statement based on the result set
          dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSMG_MAIL_ADDRESS_GROUP);
          while (srcRset.next()) {
              // the resultset is copied
              dstStmt.setInt(1, srcRset.getInt("FSMG_ID"));
              dstStmt.setInt(2, srcRset.getInt("FSMG_FSMA_ID"));
              dstStmt.setString(3,srcRset.getString("FSMG_NAME"));
              // add the insert statement to a batch in order to execute it late with all the others
              dstStmt.addBatch();
          }
          // execute the batch
          dstStmt.executeBatch();
      } finally {
          // free all statements and result set
          if (srcRset != null) {
              srcRset.close();
          }
          if (dstStmt != null) {
              dstStmt.close();
          }
          if (srcStmt != null) {
             srcStmt.close();
          }
      }

  }

    /** create and populate the PS_FSML_MAIL_LIST table in the new database
   	
    * @exception Exception
    *          a Exception is thrown from the database operations
    */
  private void createMailList() throws Exception {
      PreparedStatement dstStmt = null;
      Statement srcStmt = null;
      ResultSet srcRset = null;

      try {
          // create source statement and execute the query 
          srcStmt = m_srcCon.createStatement();
          String query = "SELECT * FROM " + PS_FSML_MAIL_LIST;
          srcRset = srcStmt.executeQuery(query);
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          // create prepared statement based on the result set
          dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSML_MAIL_LIST);

          while (srcRset.next()) {
              // get the new report id according to the old id
        	  int newReportId  = this.getNewReportID(srcRset.getInt("FSML_FSRP_ID"));
              // mapping the old ctx id to the new one
              int newCtxId = this.getNewCtxID(srcRset.getInt("FSML_CTX_ID"));
              // if the context id or the report id is -1, the record will not be added to the new database
              if(newCtxId != -1 && newReportId != -1){
                  // all the columns are copied, except the context id and report id columns
                  dstStmt.setInt(1, srcRset.getInt("FSML_FSMA_ID"));
                  dstStmt.setInt(2, srcRset.getInt("FSML_FSMG_ID"));
                  dstStmt.setInt(3, srcRset.getInt("FSML_FSMR_ID"));
                  dstStmt.setInt(4, newCtxId);
                  dstStmt.setInt(5, newReportId);
                  // add the insert statement to a batch in order to execute it late with all the others
                  dstStmt.addBatch();
              }
          }
          // execute the batch
          dstStmt.executeBatch();
      } finally {
          // free all statements and result set
          if (srcRset != null) {
              srcRset.close();
          }
          if (dstStmt != null) {
              dstStmt.close();
          }
          if (srcStmt != null) {
             srcStmt.close();
          }
      }
  }

    /** create and populate the PS_FSMR_MAIL_REPORT_GROUPS table in the new database
   	
    * @exception Exception
    *          a Exception is thrown from the database operations
    */
  private void createMailReportGroups() throws Exception {
    PreparedStatement dstStmt = null;
    Statement srcStmt = null;
    ResultSet srcRset = null;

    try {
        // create source statement and execute the query
        srcStmt = m_srcCon.createStatement();
        String query = "SELECT * FROM " + PS_FSMR_MAIL_REPORT_GROUPS;
        srcRset = srcStmt.executeQuery(query);
        ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
        // create prepared statement based on the result set
        dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSMR_MAIL_REPORT_GROUPS);
        while (srcRset.next()) {
            // get the new report id according to the old id
      	  int newReportId  = this.getNewReportID(srcRset.getInt("FSMR_FSRP_ID"));
            // mapping the old ctx id to the new one
            int newCtxId = this.getNewCtxID(srcRset.getInt("FSMR_CTX_ID"));
            // if the context id or the report id is -1, the record will not be added to the new database
            if(newCtxId != -1 && newReportId != -1){
                // all the columns are copied, except the context id and report id columns
                dstStmt.setInt(1, srcRset.getInt("FSMR_ID"));
                dstStmt.setInt(2, newCtxId);
                dstStmt.setInt(3, newReportId);
                // add the insert statement to a batch in order to execute it late with all the others
                dstStmt.addBatch();
            }
        }
        // execute the batch
        dstStmt.executeBatch();
    } finally {
        // free all statements and result set
        if (srcRset != null) {
            srcRset.close();
        }
        if (dstStmt != null) {
            dstStmt.close();
        }
        if (srcStmt != null) {
           srcStmt.close();
        }
    }

  }

     /** create and populate the PS_FSMP_MAIL_REPORT_PROPERTIES table in the new database
  	
   * @exception Exception
   *          a Exception is thrown from the database operations
   */
private void createMailReportProperties() throws Exception {
      PreparedStatement dstStmt = null;
      Statement srcStmt = null;
      ResultSet srcRset = null;
      try {
          // create source statement and execute the query 
          srcStmt = m_srcCon.createStatement();
          String query = "SELECT * FROM " + PS_FSMP_MAIL_REPORT_PROPERTIES;
          srcRset = srcStmt.executeQuery(query);
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          // create prepared statement based on the result set
          dstStmt = m_dstCon.prepareStatement(INSERT_INTO_PS_FSMP_MAIL_REPORT_PROPERTIES);
          while (srcRset.next()) {
              // get the new report id according to the old id
        	  int newReportId  = this.getNewReportID(srcRset.getInt("FSMP_FSRP_ID"));
              // mapping the old ctx id to the new one
              int newCtxId = this.getNewCtxID(srcRset.getInt("FSMP_CTX_ID"));
              // if the context id or the report id is -1, the record will not be added to the new database
              if(newCtxId != -1 && newReportId != -1){
                   // all the columns are copied, except the context id and report id columns
                   dstStmt.setInt(1,newCtxId);
                   dstStmt.setInt(2,newReportId);
                   dstStmt.setString(3, srcRset.getString("FSMP_SEND_FLAG"));
                   // add the insert statement to a batch in order to execute it late with all the others
                   dstStmt.addBatch();
               }
            }
        // execute the batch
        dstStmt.executeBatch();
    } finally {
        // free all statements and result set
        if (srcRset != null) {
            srcRset.close();
        }
        if (dstStmt != null) {
            dstStmt.close();
        }
        if (srcStmt != null) {
           srcStmt.close();
        }
    }
}
private void upgradeUDRFiles() throws Exception{
    System.out.println("+ 80 100 ST1 UPGRADE START Copying customise reports files...");
    try{
        // get the foresight-fp connection information: server name and server port
        this.getFSFPConnection();
        // load udr centrino mapping objects
        this.loadUDRMapsID();
        // create a file handler that will copy customized reports files from the old machine to the new one.
        m_filesHandler = new FilesHandler(m_fsfpServerName, m_fsfpServerPort);
        // The xls files are copied only when at least one udr xml file exists on the old server;
        // upgradeUdrXmlFiles returns false when there are none.
        if (this.upgradeUdrXmlFiles()) {
            this.upgradeUdrXslFiles();
        }
    }catch(Exception e){
        m_errorMsg = "+ 80 100 ST1 UPGRADE FAIL Unable to copy customise reports files.";
        throw e;
    }
}
/** get the foresigh focal point information: the server name and the server port
 
 * @exception Exception 
 */
private void getFSFPConnection() throws Exception{
  Statement srcStmt = null;
  ResultSet srcRset = null;

  try {
      // create source statement and execute the query 
      srcStmt = m_srcCon.createStatement();
      srcRset = srcStmt.executeQuery(GET_FSFP_SERVER);
      // Only the first FP/FS installation row is used. No row means the files cannot be fetched,
      // and the upgrade fails.
      if(srcRset.next()){
          m_fsfpServerName = srcRset.getString("INSM_NAME");
          m_fsfpServerPort = srcRset.getInt("INSM_PORT");
          ForesightLogger.log(ForesightLogger.DEBUG, "2520238", "Foresight focal point information: Server name="+m_fsfpServerName +", port= "+ m_fsfpServerPort, new Object[]{m_fsfpServerName, m_fsfpServerPort+""});
      }else{
          throw new Exception("Can't get foresihgt focal point server name");
      }
      
  } finally {
      // free all statements and result set
      if (srcRset != null) {
          srcRset.close();
      }
      if (srcStmt != null) {
         srcStmt.close();
      }
  }
}
/** copy the customized reports definitions to the new location
 * if there are no udr xml files, the function will return false, in order not to copy the reports too
 
 * @exception Exception 
 */
  private boolean upgradeUdrXmlFiles() throws Exception {
      // create a hash set that will contain all the xml files in the udr storage directory
      HashSet<String> xmlFiles = m_filesHandler.getAllFilesList(UDR_XML_PATH);
      // With no xml files, nothing is written and the xls step is skipped.
      if(xmlFiles.size() == 0) return false;
      
      // create the xml output object
      XMLOutputter xmlout = new XMLOutputter();
      // create an output stream object
      FileOutputStream out = null;
      // iterate the xml files
      for (String curFileName : xmlFiles) {
          // create the xml document containing data from the old xml file 
          Document curFileDoc = new XmlBuilder(m_filesHandler.getFileInputStream(curFileName)).getDocument();
          // get the root element of the old xml
          Element reportElem = curFileDoc.getRootElement();
          // set new version
          reportElem.setAttribute(VERSION_ATT, "8.0");
          reportElem.setAttribute(UPGRADE_ATT, "T");
          reportElem.setAttribute(ORIGINAL_VERSION_ATT, "7.5.x");
          // get the subreport node
				  Element subreportElm = reportElem.getChild("subreport");
				  // get the query element
				  Element queryElm = subreportElm.getChild("query");
				  // write the file name into the server-log info
				  ForesightLogger.log(ForesightLogger.DEBUG, "2520239", "Upgrade XML file: " + curFileName, new Object[]{curFileName});
				   // check whether the file was updated manually
				  if(queryElm.getAttributeValue("updated_manually").equals("false")){
                      this.upgradeXMLFile(reportElem);
				  }
          // get the new file name
          String newFileName = this.getNewFileName(curFileName, UDR_XML_PATH, XML_FILE_POSTFIX);
          // only if the new file name is not -1, write the xml document into a file
          if(!newFileName.equals("-1")){
              // create output stream
              out = new FileOutputStream (UDR_XML_PATH + "/"+ newFileName);
              // write the old xml document into the outputstream of the new file
              xmlout.output(reportElem, out);
          }
      }
      // close the stream
      if(out != null)
          out.close();
      return true;
  }
  private String getNewFileName(String curFileName, String path, String filePostfix) throws Exception{
      // extract the context id from the old file name
      String ctxId = curFileName.substring(path.length()+1, curFileName.indexOf("_"));
      // extract the report id from the old file name
      String reportId = curFileName.substring(curFileName.indexOf("_")+1, curFileName.indexOf(filePostfix));
      // get the new context id
      int newCtxid = this.getNewCtxID(Integer.parseInt(ctxId));
      // get the new report id
      int newReportId = this.getNewReportID(Integer.parseInt(reportId));
      // in case on of the ids is -1 the file will not be copied to the new directory
      if(newCtxid == -1 || newReportId == -1) return "-1";
      // create the new file name by concat the new context id and report id and add underlines betwenn them
      return (newCtxid+"_"+newReportId+filePostfix);
      
  }

  /** remove the query of a report document and replace the old object ids in it with the new ones
 
 * @param root the root element of the exist document to be changed.

 * @exception Exception 
 */
  private void upgradeXMLFile(Element root) throws Exception {
      // remove the existing query
      root.getChild("subreport").removeChild("query");
      // m_udrIdMapping stays null when the upgrade directory is empty or missing. The query is
      // still removed, but the ids are kept.
      if(m_udrIdMapping != null){
        // if the mapping exist, get the selection element
        Element selectionElm = root.getChild("subreport").getChild("selection");
        // replace all the ids of the object that the slection contain
        this.replaceAllObjectIds(selectionElm, "object", "id");
        // get the order element
        Element orderElm = root.getChild("subreport").getChild("order");
        // replace all the ids of the object in the order element
        this.replaceAllObjectIds(orderElm, "object", "id");
        // get the filter element
        Element filterElm = root.getChild("subreport").getChild("filter");
        // replace all the ids of the object in the filter element
        this.replaceAllObjectIds(filterElm, "expression", "operand1");
      }
  }

 /** create the map of old ids to ids in PulseWare 8 using the map files
  *  that can be found in ./products/foresight/etc/reports/udr/upgrade/ location
  */
  private void loadUDRMapsID() throws PssInternalException{
    // create a file  to get the all the files to check how many file are there
    File dir = new File(MAP_UDR_OBJECT_PATH);
    // create array of files
    File[] files = dir.listFiles();
    // make sure that there are one or more file
    if(files != null && files.length > 0){
        // Every file in the directory is parsed as XML. A later file that repeats an orig-id
        // overrides the earlier mapping.
        ForesightLogger.log(ForesightLogger.DEBUG, "2520240", "Load ids mapping information. Found "+ files.length + " files.", new Object[]{files.length+""});
        // create a new hash map
        m_udrIdMapping = new HashMap<String, String>();
        for(int i=0; i< files.length; i++){
            // create document of the file
            Document curFileDoc = new XmlBuilder(files[i]).getDocument();
            // get the root element
            Element reportElem = curFileDoc.getRootElement();
            // get all the objects
            List<Element> objects = XmlUtility.getChildren(reportElem);
            // Each direct child of the root is one mapping entry with orig-id and new-id
            // attributes. A missing attribute stores a null key or value.
            for(int j=0; j<objects.size(); j++){
                Element curObject = objects.get(j);
                // add each object id to to the map, orig id is the old one, new id is the new id in PW8
                m_udrIdMapping.put(curObject.getAttributeValue(ORIG_ID_ATT), curObject.getAttributeValue(NEW_ID_ATT));
            }
        }
    }
  }
  
  /** replace all ids of a given elements with the itartors given.
  * The function iterate through all thew children elements of the given root and recursively call the function with the child element
  * if the given name match an element, the elements are iterated to place the new ids
  * @param rootElm the element to start from in order to find the ancestor with a given name
  * @param childName the name of the element to get the ids from
  * @param attName the attribute name of the element which its value is the object id
  *          
  * @exception Exception 
  */
  private void replaceAllObjectIds(Element rootElm, String childName, String attName) throws Exception{
      // Once a level holds at least one childName element, every child at that level is remapped,
      // not only the childName ones. The recursion stops at that level and does not go deeper into
      // those children.
      if(rootElm.getChild(childName)!=null){
          // get all the children of the element
          List<Element> objects = XmlUtility.getChildren(rootElm);
          // iterate the children
          for(int i=0; i<objects.size(); i++){
              // change the old id of each element
              this.replaceObjectId(objects.get(i), attName);
          }
      }else{
          // get all the children of the element
          List<Element> childs = XmlUtility.getChildren(rootElm);
          // iterate through the children and recursively call this function to the next level root
          for(int i=0; i< childs.size(); i++){
              // Recursion walks down until it finds a level that holds childName. A subtree with
              // no such level is walked to its leaves and left unchanged.
              this.replaceAllObjectIds(childs.get(i), childName, attName);
          }
      }
  }
 /** the function change the value of the id of a given element.
  * the function gets an attribute name and get the current objec old id by the given attribute name.
  * then change the old id by the new one.
  * @param elm the root element of the exist document to be changed.
  * @param attName the attribute to get the value of the object old id
  * @exception Exception
  */
  private void replaceObjectId(Element elm, String attName) throws Exception {
      // get the object current id
      String curIdStr = elm.getAttributeValue(attName);
      // find the new id in the mapping hash map
      String newIdStr = m_udrIdMapping.get(curIdStr);
      // if the mapping id doesn't exist, the old id will be used - maybe it is a default object
      if(newIdStr != null) elm.setAttribute(attName, newIdStr);
  }

  /** copy the customized xls files from the old to the new directory.
   * the function uses the file handler created previously and transfers all the files in the udr xls directory
 
   * @exception Exception 
   */
  private void upgradeUdrXslFiles()throws Exception{
      // create the xls directory
      new File(UDR_XLS_PATH).mkdir();
      // create a hash set that will contain all the files in the udr xls directory
      HashSet<String> xslFiles = m_filesHandler.getAllFilesList(UDR_XLS_PATH);
      // create output and input streams
      FileOutputStream out = null;
      // The same out and in variables are reused for each copied file, and only the stream still
      // held after the loop is closed at the end.
      InputStream in = null;
      // iterate all the xls files
      for(String curFileName : xslFiles){
          // create the new file name
          String newFileName = this.getNewFileName(curFileName, UDR_XLS_PATH, XLS_FILE_POSTFIX);
          // make sure that the new file name is valid - that there are new context id and report id
          if(!newFileName.equals("-1")){
             // get input stream of the file from the old server
             in = m_filesHandler.getFileInputStream(curFileName);
             // create output stream for the new file
             out = new FileOutputStream(UDR_XLS_PATH+ "/" + newFileName);
             // copy file from the old machine to the new machine
             EnhancedInputStream eNvis = new EnhancedInputStream(in);
             // The file is streamed from the old focal point machine through the handler created
             // in upgradeUDRFiles.
             eNvis.copyTo(out);
             // send the new file to the foresight custom reports directory
             new FilesHandler().transferFile("distribution/foresight/xls/" + newFileName,"foresight/reports/"+ newFileName);
          }
      }
      if(out != null)
          out.close();
  }
 
  /** initializes the environment, it will delete all the upgraded foresight data in the new database
  					the following tables are cleared here : 
					
					PS_FSRP_REPORTS, PS_FSRT_REPORT_APP_TIERS, PS_FSRC_REPORT_CATEGORIES, PS_FSRG_REPORT_PARAM_GROUPS, 
					PS_FSPV_PARAMETER_VALUES, PS_FSRD_REPORT_DEPENDENCY, PS_FSRR_REPORT_ROLES
          PS_FSMA_MAIL_ADDRESS, PS_FSMG_MAIL_ADDRESS_GROUP, PS_FSML_MAIL_LIST, PS_FSMR_MAIL_REPORT_GROUPS,
          PS_FSMP_MAIL_REPORT_PROPERTIES, PS_FSRS_REPORT_SCHEDULING
          files: udr xml files and udr xls files
          and the foresight registry settings
  
   * @exception Exception
   *          a Exception is thrown from a delete operation
   */
  private void recovery() throws Exception {
      System.out.println("+ 20 100 ST1 UPGRADE START Initialize environment for upgrading Report Manager....");
      try {
          // The empty short name makes the condition the bare FSRP_ID >= 100000. Only custom
          // reports are removed, and original reports stay.
          this.deleteTableWithCondition(PS_FSRP_REPORTS, "", m_dstCon);
          this.deleteTableWithCondition(PS_FSRT_REPORT_APP_TIERS, APP_TIERS_SHORT_NAME, m_dstCon);
          this.deleteTableWithCondition(PS_FSRC_REPORT_CATEGORIES, CATEGORIES_SHORT_NAME, m_dstCon);
          this.deleteTableWithCondition(PS_FSRG_REPORT_PARAM_GROUPS, PARAM_GROUPS_SHORT_NAME, m_dstCon);
          this.deleteTableWithCondition(PS_FSRD_REPORT_DEPENDENCY, DEPENDENCY_SHORT_NAME, m_dstCon);
          // This deletes every value that has a context, plus the values of custom reports. It
          // mirrors the selection in createReportParamValues, so a rerun does not duplicate rows.
          this.deleteTableWithCondition(PS_FSPV_PARAMETER_VALUES, CONTEXT_CONDITION + " OR " + PARAMETER_VALUES_SHORT_NAME, m_dstCon);
          // These tables are copied in full from the old database, so they are emptied in full
          // before the copy.
          this.deleteTable(PS_FSRR_REPORT_ROLES, m_dstCon);
          this.deleteTable(PS_FSMA_MAIL_ADDRESS, m_dstCon);
          this.deleteTable(PS_FSMG_MAIL_ADDRESS_GROUP, m_dstCon);
          this.deleteTable(PS_FSML_MAIL_LIST, m_dstCon);
          this.deleteTable(PS_FSMR_MAIL_REPORT_GROUPS, m_dstCon);
          this.deleteTable(PS_FSMP_MAIL_REPORT_PROPERTIES, m_dstCon);
          this.deleteTable(PS_FSRS_REPORT_SCHEDULING,m_dstCon);
          // commit foresight tables deletion
          m_dstCon.commit();
          // Files and registry nodes are cleared after the commit, so a failure in them rolls back
          // nothing that has already been deleted.
          this.deleteUDRFiles();
          this.clearRegistryFile();
      } catch (Exception e) {
          m_dstCon.rollback();
          m_errorMsg = "+ 20 100 ST1 UPGRADE FAIL Unable to initialize the environment. ";
          throw e;
      }
  }

  /** deletes all data from the table
   * @param tableName the table name to get all data from
   * @param con - connection to the database
   * @exception SQLException
   *          a SQLException is thrown from the delete query
   */
  private void deleteTable(String tableName, Connection con) throws SQLException {
      Statement dstStmt = null;

      try {
          // create statement
          dstStmt = con.createStatement();
          // "DELETE table" without FROM relies on the database accepting that short form.
          String query = "DELETE " + tableName;
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          dstStmt.executeUpdate(query);
      } finally {
          if (dstStmt != null) {

              dstStmt.close();
          }
      }
  }

  /** deletes the data of the non original reports from the table
   * @param tableName the table name to delete the data from
   * @param tableShortName the table short name for the specific table
   * @param con connection to the ppw database
   * @exception SQLException
   *          a SQLException is thrown from the delete query
   */
  private void deleteTableWithCondition(String tableName, String tableShortName, Connection con) throws SQLException {
      Statement dstStmt = null;

      try {
          // create statement
          dstStmt = con.createStatement();
          // The short name is placed before FSRP_ID, so "FSRT_" targets the FSRT_FSRP_ID column.
          String query = "DELETE " + tableName + " WHERE " + tableShortName + UNORIGINAL_CONDITION;
          ForesightLogger.log(ForesightLogger.DEBUG, "2520237", "Execute query: " + query, new Object[]{query});
          dstStmt.executeUpdate(query);
      } finally {
          if (dstStmt != null) {
              dstStmt.close();
          }
      }
  }
  
  /** get the new id of a an old report id, this method is used in order to upgrade only non original reports
   *  original reports keep their old id.
   * @param oldId the old given id to convert to new id
   * @return the new matching id or -1 in case there is not a new id
   * @exception Exception
   */
  private int getNewReportID(int oldId) throws Exception{
      // m_reportIdMapping is filled only by createReportDetails, so every caller must run after
      // it; a lookup made earlier treats every non-original report as missing.
      int newID = this.getNewId(oldId, m_reportIdMapping);
      // Original reports have ids below 100000 and are never copied, so an id missing from the map
      // but below that bound is kept as is. Only a missing id at or above 100000 yields -1, and
      // every caller then drops that row.
      if(newID == -1 && oldId < 100000) newID = oldId;
      else if(newID == -1)
          ForesightLogger.log(ForesightLogger.CONFIG, "2520241", "There are no information for the non-original repoty "+oldId +". The report will not be upgraded.", new Object[]{oldId+""});
      return newID;
  }
  /** get the new id of a an old app-tier, category or group id.
   * @param oldId the old given id to convert to new id
   * @return the new matching id or -1 in case there is not a new id
   * @exception Exception
   */
  private int getNewCtxID(int oldId) throws Exception{
      // Context, app-tier, category and group ids all go through the one map loaded from
      // PS_INMP_UPGRADE_MAP; an id with no row there yields -1 and the caller drops the record.
      int newID = this.getNewId(oldId, m_objectIdMapping);
      if(newID == -1){
       ForesightLogger.log(ForesightLogger.CONFIG, "2520242","There is no mapping id for the app-tier "+oldId +" Information relates to this app-tier will not be copied to the new environment.", new Object[]{oldId+""});
      }
      return  newID;
  }
  /** get the new id that relates to the given id
   * @param oldId the old id to get its new id
   * @return the new id if exist or -1 if not
   */
  private int getNewId(int oldId, HashMap<Integer,Integer> idMapping) throws Exception{
     // An old id with no entry gives -1, so -1 must never be a real new id in either map.
     if (idMapping.get(new Integer(oldId)) != null) {
          return idMapping.get(new Integer(oldId)).intValue();
      } else return -1;
  }
  /** deletes all the files that relate to udr reports.
   *  the folders that will be cleaned are the xls directory and the xml directory.
   */
  private void deleteUDRFiles(){
      // delete all the storage udr files
      this.deleteDirectoryContent(UDR_XML_PATH);
      // delete files from udr xls directory
      this.deleteDirectoryContent(UDR_XLS_PATH);
  }
  /** the function will delete all files in a given directory
   * @param path the directory to delete its content
   */
  private void deleteDirectoryContent(String path){
      File dir = new File(path);
      // listFiles returns null when the directory does not exist.
      File[] xlsFiles = dir.listFiles();
      if (xlsFiles == null) return;
      int count = 0;
      ForesightLogger.log(ForesightLogger.DEBUG, "2520243", "Delete the content of "+path +". Expected to delete "+xlsFiles.length+" files.", new Object[]{path,xlsFiles.length+""});
      for(int i=0; i<xlsFiles.length; i++){
          // The return value of delete is not checked, so count is the number of files tried, not
          // the number removed.
          xlsFiles[i].delete();
          count++;
      }
      ForesightLogger.log(ForesightLogger.DEBUG, "2520244", "Succeed to delete " + count + " files.", new Object[]{count+""});
  }
  /** the function upgrade all the Foresight registry settings
 * @exception PssInternalException
 */
private void upgradeRegistryFile() throws PssInternalException{
    System.out.println("+ 95 100 ST1 UPGRADE START Upgrade registry files...");
    try{
        this.setRegistrySetting(OLD_REGISTRY_PATH, NEW_REGISTRY_PATH, "/mail");
        this.setRegistrySetting(OLD_REGISTRY_PATH, NEW_REGISTRY_PATH, "/SAVEPDF");
        this.setRegistrySetting(OLD_REGISTRY_PATH, NEW_REGISTRY_PATH, "/PDFDirectory");
        this.setRegistrySetting(OLD_REGISTRY_PATH, NEW_REGISTRY_PATH, "/GENERATE_LINK");
    }catch(PssInternalException e){
        m_errorMsg = "+ 95 100 ST1 UPGRADE FAIL Unable to upgrade registry files.";
        throw e;
    }
}
/** the function set a registry setting from the old databse into the new one
 * @param srcPath the location of the setting in the old registry database
 * @param dstPath the location of the setting in the new registry database
 * @param nodeName the name of the setting
 * @exception PssInternalException
 */
private void setRegistrySetting(String srcPath, String dstPath, String nodeName) throws PssInternalException{
  Element elm = null;
  try{
      // A missing node is skipped quietly, so settings absent in the old registry are not created.
      // Any other registry error aborts the step.
      elm = QuickRegistry.getTree(srcPath+nodeName);
      }catch(PssInternalException e){
          // ignore the exception only if the setting node is missing
          if (e.getErrorNumber() != NODE_MISSING_ERR_CODE) {
              throw e;
          }  
      }
  // set the setting to the new location in the new registry database
  if(elm != null) QuickRegistry.setTree(dstPath,elm);
}
private void clearRegistryFile() throws Exception {
  ForesightLogger.log(ForesightLogger.DEBUG, "2520245", "Clear Registry File");
    // Each setting is deleted only if present, because deleting a missing node would raise the
    // node-missing error.
    if(this.isRegisterSetExist(NEW_REGISTRY_PATH+"/mail"))
        QuickRegistry.delete(NEW_REGISTRY_PATH+"/mail");
    if(this.isRegisterSetExist(NEW_REGISTRY_PATH+"/SAVEPDF"))
        QuickRegistry.delete(NEW_REGISTRY_PATH+"/SAVEPDF");
    if(this.isRegisterSetExist(NEW_REGISTRY_PATH+"/PDFDirectory"))
        QuickRegistry.delete(NEW_REGISTRY_PATH+"/PDFDirectory");
    if(this.isRegisterSetExist(NEW_REGISTRY_PATH+"/GENERATE_LINK"))
        QuickRegistry.delete(NEW_REGISTRY_PATH+"/GENERATE_LINK");
}
  private boolean isRegisterSetExist(String setting) throws PssInternalException{
      try{
          QuickRegistry.getTree(setting);
      }catch(PssInternalException e){
          // ignore the exception only if the setting node is missing
          if (e.getErrorNumber() == NODE_MISSING_ERR_CODE) 
              return false;
          else  
              throw e;
      }
      return true;
  }
  /** free all data base connections */
  private void freeConnections() {
      // A connection is returned only if it was obtained, so this is safe to call after a partial
      // constructor failure.
      if (m_cm != null && m_srcCon != null) {
          m_cm.freeConnection(m_srcCon);
      }
      if (m_cm != null && m_dstCon != null) {
          m_cm.freeConnection(m_dstCon);
      }
  }

  public static void main(String[] args) throws Exception {

      ThreadGroup pssThreadGroup = new LogThreadGroupExtension("foresight.fp", "FS", "FP", null, null);

      (new Thread(pssThreadGroup, new ForesightUpgradeData())).start();
  }

  /** the run function - call the main upgrade function
    */
  public void run() {
      // run() builds a second instance with its own connections and upgrades with that one, not
      // with this instance.
      ForesightUpgradeData upgradeData = new ForesightUpgradeData();
      if(upgrade) upgradeData.upgrade();
  }
  
private void createReportScheduling() throws SQLException{
    PreparedStatement dstStmt = null;
    
    // The insert fixes every column except the report id and context id to constant initial
    // values, such as state WAITING.
    dstStmt = m_dstCon.prepareStatement(INSERT_TO_SCHEDULED_TABLE);
    try{
       // The values of m_reportIdMapping are the new report ids, so each copied non-original
       // report is scheduled once.
       for(Integer rId:m_reportIdMapping.values()){  
          int newReportId = rId;
          // The context comes from the role row that was last recorded for this report. Each new
          // report id with a recorded context gets one scheduling row.
          Integer ctx = m_reportCtx.get(rId);
          if (ctx == null) continue;
          int newCtx  = ctx;
          // set the report id and its context id, the other columns get fixed values
          dstStmt.setInt(1, newReportId);
          dstStmt.setInt(2, newCtx);
          //add to batch all record together
          dstStmt.addBatch();//add to batch
       }
       dstStmt.executeBatch(); //execute all records together in batch
    }finally{
       if (dstStmt != null) {
          dstStmt.close();
       }
    }
  }
}
