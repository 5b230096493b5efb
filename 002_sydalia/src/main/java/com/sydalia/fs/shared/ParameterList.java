/*
 * Loads, keeps and stores the parameters of a report, and in refresh mode also runs the report.
 * Each constructor fills a name-keyed map and an ordered list with the same Parameter objects. The
 * data comes either from one unified query for a single report and context, or by merging values
 * across several reports. The save variants write values back by trying an UPDATE first and doing
 * an INSERT only when no row changed. In refresh mode, save builds a Reporter by reflection and
 * renders a Velocity template into one query per line. It runs those queries, optionally into a
 * temporary table, passes the results to a report generator session, records the outcome with
 * ReportScheduler and drops the table. Every instance method reads m_paramList and m_params, so an
 * instance is usable only after a constructor has run one of the init paths.
 */
package com.sydalia.fs.shared;

import com.sydalia.fs.fp.ForesightFocalPointMain;
import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.repgen.RepGenReport;
import com.sydalia.fs.repgen.RepGenSession;
import com.sydalia.fs.reports.db.Reporter;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.util.time.I3Time;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class ParameterList {
    /**
     * Returns one row per parameter of the report's parameter groups, ordered by tab and index.
     * The value for each parameter is chosen in this order: a row for this report and context,
     * then a report row with a null context when no context row exists, then a parameter-group row
     * when the report has no row of either kind, then FSRA_DEFAULT_VALUE. For example, if
     * parameter 7 has both a context-3 row and a null-context row for the report, only the
     * context-3 value survives, because the NOT EXISTS of the second branch removes the other. The
     * prompt text is chosen the same way, with the FSRA prompt used only for displayable
     * parameters.
     */
    public final static String GET_REPORT_PARAMS_UNIFIED = "select FSRA_NAME, FSRA_IS_DISPLAYABLE, FSRA_IS_CONVERTABLE,"
            + " prompt.FSPV_PROMPT_TEXT, FSRA_ID, value.FSPV_VALUE, FSPT_TYPE"
            + ",FSPT_MIN,FSPT_MAX, FSPT_INCLUSION, FSRA_TAB_ID, FSRA_INDEX, FSPT_LIST_OF_VALUES, FSPT_DATA"
            + " from"
            // select the values for the current report and ctx or ctx null
            // and for the current parameter group for the report
            + " (SELECT FSPV_FSRA_ID, FSPV_VALUE FROM PS_FSPV_PARAMETER_VALUES pv "
            + "WHERE pv.FSPV_FSRP_ID = ? and pv.FSPV_CTX_ID = ? "
            + "and pv.FSPV_VALUE is not null "
            + "UNION ALL SELECT FSPV_FSRA_ID, FSPV_VALUE FROM PS_FSPV_PARAMETER_VALUES pv "
            + "WHERE pv.FSPV_FSRP_ID = ? and pv.FSPV_CTX_ID is null "
            + "and pv.FSPV_VALUE is not null "
            + "and NOT EXISTS " + "(SELECT FSPV_FSRA_ID, FSPV_VALUE "
            + "FROM PS_FSPV_PARAMETER_VALUES pv1 "
            + " WHERE pv1.FSPV_FSRP_ID = ? and pv1.FSPV_CTX_ID = ? "
            + "and pv1.FSPV_FSRA_ID = pv.FSPV_FSRA_ID) "
            + "UNION ALL SELECT FSPV_FSRA_ID, FSPV_VALUE "
            + "FROM PS_FSPV_PARAMETER_VALUES pv, PS_FSRG_REPORT_PARAM_GROUPS rg "
            + " WHERE rg.FSRG_FSRP_ID = ? and pv.FSPV_FSPG_ID = rg.FSRG_FSPG_ID "
            + "and pv.FSPV_VALUE is not null "
            + "and NOT EXISTS "
            + " (SELECT 1 FROM PS_FSPV_PARAMETER_VALUES pv1 "
            + "WHERE pv1.FSPV_FSRP_ID = ? and pv1.FSPV_FSRA_ID = pv.FSPV_FSRA_ID and (pv1.FSPV_CTX_ID is null or pv1.FSPV_CTX_ID=?)) "
            // select the defaults from the PS_FSRA_ for all the parameters of the parameter groups of the report
            + "UNION ALL SELECT FSRA_ID, FSRA_DEFAULT_VALUE from PS_FSRA_REPORT_PARAMETERS ra, PS_FSRG_REPORT_PARAM_GROUPS rg, PS_FSPG_PARAMETER_GROUPS pg "
            + "where rg.FSRG_FSRP_ID = ? and rg.FSRG_FSPG_ID = pg.FSPG_ID "
            + "and pg.FSPG_FSRA_ID = ra.FSRA_ID "
            + " and not exists "
            + " (select 1 from PS_FSPV_PARAMETER_VALUES pv where pv.FSPV_VALUE is not null "
            + "and pv.FSPV_FSRA_ID = ra.FSRA_ID and ((pv.FSPV_FSRP_ID=?"
            + " and (pv.FSPV_CTX_ID is null "
            + "or pv.FSPV_CTX_ID=?)) " + "or pv.FSPV_FSPG_ID = pg.FSPG_ID))"
            + ") value,  " +

            // select the prompts for all the parameters of the report/ctx or context null
            // or for the parmeter group, if specified
            // or from the PS_FSRA_, if specified
            "{pss outer(" + "\"{pss outer(PS_FSRA_REPORT_PARAMETERS, "
            + "(SELECT DISTINCT FSPV_FSRA_ID, FSPV_PROMPT_TEXT "
            + "FROM PS_FSPV_PARAMETER_VALUES pv " + " WHERE pv.FSPV_FSRP_ID = ?"
            + " and pv.FSPV_PROMPT_TEXT is not null "
            + "UNION ALL SELECT FSPV_FSRA_ID, FSPV_PROMPT_TEXT "
            + "FROM PS_FSPV_PARAMETER_VALUES pv, PS_FSRG_REPORT_PARAM_GROUPS rg "
            + " WHERE rg.FSRG_FSRP_ID = ?"
            + " and pv.FSPV_FSPG_ID = rg.FSRG_FSPG_ID "
            + "and pv.FSPV_PROMPT_TEXT is not null "
            + "and NOT EXISTS "
            + " (SELECT 1 FROM PS_FSPV_PARAMETER_VALUES pv1 "
            + "WHERE pv1.FSPV_FSRP_ID = ? "
            + "and pv1.FSPV_FSRA_ID = pv.FSPV_FSRA_ID and pv1.FSPV_PROMPT_TEXT is not NULL) "
            // select the defaults from the PS_FSRA_ for all the parameters of the parameter groups of the report
            // AND the ones that are displayable
            + "UNION ALL SELECT FSRA_ID, FSRA_PROMPT_TEXT from PS_FSRA_REPORT_PARAMETERS ra, PS_FSRG_REPORT_PARAM_GROUPS rg, PS_FSPG_PARAMETER_GROUPS pg "
            + "where ra.FSRA_IS_DISPLAYABLE='T' and rg.FSRG_FSRP_ID = ? and rg.FSRG_FSPG_ID = pg.FSPG_ID "
            + "and pg.FSPG_FSRA_ID = ra.FSRA_ID "
            + " and not exists "
            + " (select 1 from PS_FSPV_PARAMETER_VALUES pv where pv.FSPV_PROMPT_TEXT is not null and pv.FSPV_FSRA_ID = ra.FSRA_ID "
            + "and (pv.FSPV_FSRP_ID=? or pv.FSPV_FSPG_ID = pg.FSPG_ID))) prompt, "
            + "FSRA_ID = prompt.FSPV_FSRA_ID" + " )}\", "
            + " PS_FSPT_PARAMETER_TYPES, " + "FSRA_NAME = FSPT_FSRA_NAME" + ")} "
            + "where  value.FSPV_FSRA_ID = FSRA_ID" + " and "
            + "{pss join_condition" + "(FSRA_ID = prompt.FSPV_FSRA_ID(+) "
            + "and " + "FSRA_NAME = FSPT_FSRA_NAME(+))"
            + "}" + " ORDER BY FSRA_TAB_ID, FSRA_INDEX";

    /**
     * Parameters are bound in this order: value, context id, report id, parameter id. When no row
     * is affected, the save methods fall back to INSERT_REPORT_PARAMETER_VALUE.
     */
    public final static String UPDATE_REPORT_PARAMETER_VALUE = " UPDATE PS_FSPV_PARAMETER_VALUES SET "
            + " FSPV_VALUE = ? "
            + " WHERE FSPV_CTX_ID = ? "
            + " AND FSPV_FSRP_ID = ? "
            + " AND FSPV_FSRA_ID = ? ";

    /**
     * Fills the table's columns by position, and the second column always gets NULL. The save
     * methods bind parameter id, report id, context id, value and prompt text, in that order.
     */
    public final static String INSERT_REPORT_PARAMETER_VALUE = "INSERT INTO PS_FSPV_PARAMETER_VALUES VALUES(?,NULL,?,?,?,?)";

    /**
     * Used by loadTemplateName with the numeric form of m_repId.
     */
    public final static String GET_REPORT_TEMPLATE = " select FSRP_TEMPLATE from PS_FSRP_REPORTS "
            + " WHERE FSRP_ID = ? ";

    /**
     * The column read by name in loadTemplateName.
     */
    public final static String COL_TEMPLATE = "FSRP_TEMPLATE";

    /**
     * Keyed by parameter name. Besides Parameter objects, it can also hold the String "language"
     * after saveRefreshMode, and a String "table_name" while prepareReportData runs, so the value
     * type is Object and readers cast.
     */
    private Map<String, Object> m_params = null;

    /**
     * The same Parameter objects as m_params, in query order. This list, not the map, drives
     * saving, the template context and getParameterMap.
     */
    private ArrayList<Parameter> m_paramList = null;

    /**
     * The context id as text. It is bound through Integer.parseInt when saving, so it must be
     * numeric.
     */
    private String m_ctxId = null;

    /**
     * Parsed from the context id in init only. save(ctxId, repId) does not change it, so table
     * names and calcTemplate keep using the value from construction.
     */
    private int m_ctx_id = -1;

    /**
     * The report id as text. Every save path and the reflective Reporter constructor parse it as
     * an int.
     */
    private String m_repId = null;

    /**
     * Compared case-sensitively against NEW_MODE and REFRESH_MODE. Any other value loads
     * parameters normally and makes save just store them.
     */
    private String m_promptMode = null;

    /**
     * Passed to the template dictionary and added as "language" to the parameter maps in refresh
     * mode.
     */
    private String m_language = null;
    
    /**
     * Opened by saveRefreshMode after the data is prepared, and closed on both its success path
     * and its failure paths.
     */
    private RepGenSession m_session = null;
    
    /**
     * Taken from the reporter after each executed template query, so only the last query's array
     * reaches report.setCntAggr. It stays null when no query runs.
     */
    private char[] m_cntAggr = null;
    
    /**
     * Selects saveRefreshMode in saveWorker, and the start-time stamp in save(String).
     */
    public static final String REFRESH_MODE = "refresh";

    /**
     * Makes init build a list with a single parameter and skip the database.
     */
    public static final String NEW_MODE = "New";
    
    /**
     * Filled lazily in saveRefreshMode to describe the Reporter constructor signature (Integer,
     * Integer, Connection, Map).
     */
    private static Class mapClass;

	/**
	 * Resolves to Integer.class through the component type of an Integer array. It is used for
	 * both the context and report arguments.
	 */
	private static Class integerClass;

	/**
	 * Resolves to java.sql.Connection's class. It is cached the same way as the other two fields.
	 */
	private static Class connectionClass;
    
    static {
        // Runs once when the class loads, so every template lookup shares one engine with logging
        // switched off. A failure is only logged, which leaves later Velocity.getTemplate calls to
        // fail on their own.
        try {
			Velocity.setProperty("runtime.log.logsystem.class",
					"org.apache.velocity.runtime.log.NullLogSystem");
            Velocity.init();
        }
        catch (Exception e) {
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520208",
                    "Velocity Template Engine cannot be initialized.");
        }
    }

    /**
     * Protected, so instances are created through the static getParameters and
     * getSpecificParameters factories.
     */
    protected ParameterList(String ctxId, String repId, String promptMode,
            String language) throws SQLException, ConnectionPoolException,
            Exception {
        init(ctxId, repId, promptMode, language);
    }
    
	/**
	 * Merges the parameter values of several reports into one list.
	 */
	protected ParameterList(ArrayList<Object[]> reportList,
			ArrayList<Object[]> joinedParameters) throws SQLException,
			ConnectionPoolException, Exception {
		init(reportList, joinedParameters);
	}

    /**
     * Splits a full report name into its short name and context id through ReportUtil before the
     * normal init.
     */
    protected ParameterList(String repFullName, String promptMode,
            String language) throws SQLException, ConnectionPoolException,
            Exception {
        // The context id is stored before init, and init then overwrites it with the same value.
        String sDocNameShort = ReportUtil.getReportShortName(repFullName);
        m_ctxId = ReportUtil.getCtxStringId(repFullName);
        init(m_ctxId, sDocNameShort, promptMode, language);
    }

    /**
     * Parses ctxId before checking the mode, so a non-numeric context id throws
     * NumberFormatException even in NEW_MODE.
     */
    protected void init(String ctxId, String repId, String promptMode,
            String language) throws SQLException, ConnectionPoolException,
            Exception {

        m_ctxId = ctxId;
        m_ctx_id = Integer.parseInt(ctxId);
        m_repId = repId;
        m_promptMode = promptMode;
        m_language = language;

        // if the prompt mode is New Report, I just create an empty parameter
        // list
        // with a default parameter first
        if (promptMode.equals(NEW_MODE)) {
            // NEW_MODE needs no stored values, so the maps start fresh and hold only the
            // explanation parameter.
            m_promptMode = promptMode;
            m_params = new HashMap<String, Object>();
            m_paramList = new ArrayList<Parameter>();

            // add report_explanation as the first parameter, with the
            // default parameter id 9
            Parameter descr = new Parameter("report_explanation", "", false, "",
                    false);
            descr.setId("9");
            m_params.put(descr.getName(), descr);
            m_paramList.add(descr);
            // Returns before any connection is taken, so nothing needs to be released.
            return;
        }

        // The numeric report ID bound into the query comes from the Report found by file name. It
        // is not parsed from repId.
        String reportFileName = ReportUtil.reportFileName(ctxId, repId);
        ReportLister rl = new ReportLister("en");

        // Both collections are replaced, so a second init call discards earlier parameters.
        m_params = new HashMap<String, Object>();
        m_paramList = new ArrayList<Parameter>();

        // connection and prepared statement
        Connection con = null;
        PreparedStatement pstmt = null;

        try {
            // The Report lookup happens inside the try block, so the finally block still runs if
            // it fails.
            Report rr = rl.getReport(reportFileName);
            int reportId = rr.getID();

            // get connection
            con = PWUtil.getPWConnection();

            // get PreparedStatement
            pstmt = con
                    .prepareStatement(GET_REPORT_PARAMS_UNIFIED);

            // pass the params to the prepdared statement
            pstmt.setInt(1, reportId);
            // The bindings follow the 16 placeholders of GET_REPORT_PARAMS_UNIFIED. The context id
            // goes at 2, 5, 8 and 11, and the report ID goes everywhere else. Adding a branch to
            // the query shifts every later index.
            pstmt.setInt(2, m_ctx_id);
            pstmt.setInt(3, reportId);
            pstmt.setInt(4, reportId);
            pstmt.setInt(5, m_ctx_id);
            pstmt.setInt(6, reportId);
            pstmt.setInt(7, reportId);
            pstmt.setInt(8, m_ctx_id);
            pstmt.setInt(9, reportId);
            pstmt.setInt(10, reportId);
            pstmt.setInt(11, m_ctx_id);
            pstmt.setInt(12, reportId);
            pstmt.setInt(13, reportId);
            pstmt.setInt(14, reportId);
            pstmt.setInt(15, reportId);
            pstmt.setInt(16, reportId);

            // execute query
            ResultSet rset = pstmt.executeQuery();

            // successful execution
            // fill parameter list with parameter information
            while (rset.next()) {
                // A row that cannot be turned into a Parameter is logged and skipped, and loading
                // continues with the next row. Two rows with the same name both enter the list,
                // but the map keeps the later one.
                try {
                    // create a new Parameter object
                    Parameter param = new Parameter(rset);
                    m_params.put(param.getName(), param);
                    m_paramList.add(param);
                }
                catch (SQLException e) {
                    String rep = ReportUtil.reportFileName(ctxId, repId);
                    ForesightLogger.log(e, ForesightLogger.SEVERE, "2520209",
                            "Encountered an error while retrieving report "
                                    + "parameters for the following report: "
                                    + rep + ".", new Object[] { rep });
                }
            }// end while

            // close result set
            rset.close();

            // Reached only when the query itself succeeded, even if some rows were skipped.
            ForesightLogger.log(ForesightLogger.DEBUG, "2520210",
                    "Report parameters were loaded from database.");
        }
        finally {
            // close prepared statement and free connection
            if (pstmt != null) {
                // Runs on both success and failure, so the pooled connection always goes back once
                // it was obtained.
                pstmt.close();
            }
            if (con != null) {
                PWUtil.freePWConnection(con);
            }
        }
    }
    
    /*
     * The function collects the parameters values for a set of reports.
     * For each of the joined parameters it checks if all the reports
     * have the same value of the parameter; if so the parameter gets that
     * value, otherwise it gets its default value.
     */
    private void init(ArrayList<Object[]> reportList,ArrayList<Object[]> joinedParameters) throws SQLException,
		ConnectionPoolException, Exception {
    	//selected from the report parameter value table - each value speratly for each report and ContextId
    	String selectParameterValue = "SELECT FSPV_FSRA_ID, FSPV_VALUE FROM PS_FSPV_PARAMETER_VALUES pv "
		+ "WHERE pv.FSPV_FSRP_ID = ? and pv.FSPV_CTX_ID = ? "
		  + " and FSPV_FSRA_ID = ? "
		+ "and pv.FSPV_VALUE is not null "
		+ "UNION ALL SELECT FSPV_FSRA_ID, FSPV_VALUE FROM PS_FSPV_PARAMETER_VALUES pv "
		+ "WHERE pv.FSPV_FSRP_ID = ? and pv.FSPV_CTX_ID is null "
		+ "and pv.FSPV_VALUE is not null "
		+ "and FSPV_FSRA_ID = ? "
		+ "and NOT EXISTS " + "(SELECT FSPV_FSRA_ID, FSPV_VALUE "
		+ "FROM PS_FSPV_PARAMETER_VALUES pv1 "
		+ " WHERE pv1.FSPV_FSRP_ID = ? and pv1.FSPV_CTX_ID = ? "
		+ "and pv1.FSPV_FSRA_ID = pv.FSPV_FSRA_ID) "
		+ "UNION ALL SELECT FSPV_FSRA_ID, FSPV_VALUE "
		+ "FROM PS_FSPV_PARAMETER_VALUES pv, PS_FSRG_REPORT_PARAM_GROUPS rg "
		+ " WHERE rg.FSRG_FSRP_ID = ? "
		+ " and FSPV_FSRA_ID = ? "
		+ "and pv.FSPV_FSPG_ID = rg.FSRG_FSPG_ID "
		+ "and pv.FSPV_VALUE is not null "
		+ "and NOT EXISTS "
		+ " (SELECT 1 FROM PS_FSPV_PARAMETER_VALUES pv1 "
		+ "WHERE pv1.FSPV_FSRP_ID = ? and pv1.FSPV_FSRA_ID = pv.FSPV_FSRA_ID and (pv1.FSPV_CTX_ID is null or pv1.FSPV_CTX_ID=?)) "
		+ "UNION ALL SELECT FSRA_ID, FSRA_DEFAULT_VALUE from PS_FSRA_REPORT_PARAMETERS ra, PS_FSRG_REPORT_PARAM_GROUPS rg, PS_FSPG_PARAMETER_GROUPS pg "
		+ "where rg.FSRG_FSRP_ID = ? and rg.FSRG_FSPG_ID = pg.FSPG_ID "
		+ "and pg.FSPG_FSRA_ID = ra.FSRA_ID "
		+ "and pg.FSPG_FSRA_ID = ? "
		+ "and not exists "
		+ " (select 1 from PS_FSPV_PARAMETER_VALUES pv where pv.FSPV_VALUE is not null "
		+ "and pv.FSPV_FSRA_ID = ra.FSRA_ID and ((pv.FSPV_FSRP_ID=?"
		+ " and (pv.FSPV_CTX_ID is null "
		+ "or pv.FSPV_CTX_ID=?)) "
		+ "or pv.FSPV_FSPG_ID = pg.FSPG_ID))";
    	// Reads the parameter's own default. The value is then used both for the initial Parameter
    	// value and as the fallback when the reports disagree.
    	String selectDefaultParameter = "select FSRA_DEFAULT_VALUE from PS_FSRA_REPORT_PARAMETERS " +
    										"where FSRA_ID = ?";
    	// The left outer join keeps parameters that have no type row. Their type columns come back
    	// null, and the loop then treats them as type "T".
    	String getParamInformation = "select FSRA_NAME, FSRA_IS_DISPLAYABLE, FSRA_IS_CONVERTABLE, "+
		"  FSPT_TYPE,FSPT_MIN,FSPT_MAX, FSPT_INCLUSION, FSRA_TAB_ID, FSRA_INDEX, "+
		" FSPT_LIST_OF_VALUES, FSPT_DATA " +
		" from PS_FSRA_REPORT_PARAMETERS "+
		" LEFT OUTER JOIN " +
		" PS_FSPT_PARAMETER_TYPES ON ( FSRA_NAME = FSPT_FSRA_NAME) where "+
		" FSRA_ID =? "+
		" ORDER BY FSRA_TAB_ID, FSRA_INDEX";

		// Fresh collections, so only the joined parameters processed below end up in this
		// instance.
		m_params = new HashMap<String, Object>();
		m_paramList = new ArrayList<Parameter>();
		// connection and prepared statement
		Connection con = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		// Declared outside the loop and assigned only when a default row is found. A parameter
		// with no FSRA row therefore keeps the default of the parameter handled before it.
		String defaultValue =null;
		
		// get connection
		con = PWUtil.getPWConnection();
	
		 ResultSet rset = null;
		 ResultSet rs2 = null;
		try {
			// Each element of joinedParameters holds the parameter id at [0]. The value at [1] is
			// passed as the fourth Parameter constructor argument.
			for (int i = 0; i < joinedParameters.size(); i++) {
				// The type stays "T" unless the type row supplies FSPT_TYPE.
				String type = "T";
				// get all the parameters
				int paramId = new Integer(joinedParameters.get(i)[0].toString()).intValue();
				//getting the default value
				pstmt2 = con.prepareStatement(selectDefaultParameter);
				pstmt2.setInt(1, paramId);
				rs2 = pstmt2.executeQuery();
				if (rs2.next()) {
					defaultValue = rs2.getString(1);
				}
				rs2.close();rs2= null;
				pstmt2.close();pstmt2=null;
				
				// get the parameter information
				pstmt = con.prepareStatement(getParamInformation);
				pstmt.setInt(1, paramId);
				rset = pstmt.executeQuery();
				//loop that gets the parameter values and parameter information
				while (rset.next()) {
					// Starts the parameter with the default value. The columns read are name, the
					// displayable flag ("T" in any case means true) and the convertable flag.
					Parameter param = new Parameter(rset.getString(1), defaultValue,
							(rset.getString(2) != null && rset.getString(2)
									.equalsIgnoreCase("T")),
							joinedParameters.get(i)[1].toString(),(rset.getString(3) != null && rset.getString(3)
									.equalsIgnoreCase("T")));
					param.setTabID(rset.getString(8));
					param.setIndex(rset.getInt(9));
					// A null FSPT_TYPE leaves the "T" default in place.
					if( rset.getString(4)!=null)
						type = rset.getString(4);
					param.setData(rset.getString(11));
					String lov = rset.getString(10);
					// For type "C", the list of values is built from the default value instead of
					// FSPT_LIST_OF_VALUES.
					if (type.equals("C")) {
						lov = defaultValue;
					}
					if (lov!= null){
						// Splits on commas by jumping t to each comma. For "a,,b" the entries
						// added are "a", "" and "b". For "a," only "a" is added, because t passes
						// the end. For ",a" an empty first entry is added.
						for(int t=0; t< lov.length(); t++){
							int start = t;
							int end = lov.indexOf(',', t);
							if(end == -1){
								end=lov.length(); 
							}
							t=end;
							String value = lov.substring(start, end);
							param.addToListOfValues(value);
						}
					}
					
					param.setType(type);
					
					// numeric parameters have a range
					if (type.equals("N") || type.equals("I")
							|| type.equals("R") || type.equals("F")) {
						// Only the numeric types N, I, R and F get a range. Inclusion is true only
						// when FSPT_INCLUSION is exactly "T".
						param.setMinValue(rset.getDouble(5));
						param.setMaxValue(rset.getDouble(6));
						param.setInclusion(rset.getString(7).equals("T"));
					}
					// Stays true only while every report returns the same non-null value.
					boolean sameParameterValue = true;
					// The "--" marker means that no report has answered yet.
					String prevParameterValue = "--";//to get all the values (and not only not-null) we initialize a special value 
						// Prepared once per info row and reused for every report in the loop
						// below.
						pstmt2 = con.prepareStatement(selectParameterValue);
					// Stops at the first report whose value differs, because further checks cannot
					// restore agreement.
					for (int t = 0; t < reportList.size()
							&& sameParameterValue; t++) {
						// Each entry of reportList holds the context id at [1] and the report id
						// at [2].
						Object[] reportDetails = reportList.get(t);
						int reportId = new Integer(reportDetails[2].toString())
								.intValue();
						int ctxId = new Integer(reportDetails[1].toString())
								.intValue();

						// pass the paramaeters to the statement the method is
						// based on the fact that the parameter exists in all
						// the reports
						pstmt2.setInt(1, reportId);
						pstmt2.setInt(2, ctxId);
						pstmt2.setInt(3, paramId);
						pstmt2.setInt(4, reportId);
						pstmt2.setInt(5, paramId);
						pstmt2.setInt(6, reportId);
						pstmt2.setInt(7, ctxId);
						pstmt2.setInt(8, reportId);
						pstmt2.setInt(9, paramId);
						pstmt2.setInt(10, reportId);
						pstmt2.setInt(11, ctxId);
						pstmt2.setInt(12, reportId);
						pstmt2.setInt(13, paramId);
						pstmt2.setInt(14, reportId);
						pstmt2.setInt(15, ctxId);
						rs2 = pstmt2.executeQuery();
						// Only the first row is read. Example: if reports A and B both return "5",
						// the value is "5". If B returns "6", if B has no row, or if the first
						// report's value is null, the parameter falls back to its default.
						if (rs2.next()) {
							// The first report is always accepted because of the "--" marker.
							// After that, a report must equal the value already recorded.
							if (prevParameterValue.equals("--")|| prevParameterValue.equals(rs2.getString(2)))
								if (rs2.getString(2) != null) {
									prevParameterValue = rs2.getString(2);
								} else {// handling the special case when there value is null
									sameParameterValue = false;
								}
							else
								sameParameterValue = false;
						} else {// handling the special case when there is no value
							sameParameterValue = false;
						}
						rs2.close();
						rs2 =null;
					}
					// Either the shared value or the default, even when the default is null.
					if (sameParameterValue) {
						param.setValue(prevParameterValue);
					} else {
						param.setValue(defaultValue);
					}
					// parameter 45 is kept only when all the reports share its value
					if ((paramId != 45)
							|| ((paramId == 45) && sameParameterValue)) {
						// Only parameters that are kept get their id, and only as the decimal text
						// of the parsed id.
						param.setId((new Integer(paramId)).toString());
						// add parameter into the list
						m_params.put(param.getName(), param);
						m_paramList.add(param);
					}
				}

				// close result set
				rset.close();
				rset = null;
				// close prepared statements
				pstmt.close();
				pstmt = null;
				// Closes the statement from the value loop here so the next parameter prepares a
				// new one.
				if( pstmt2 != null){
					pstmt2.close();
					pstmt2=null;
				}
			}
			ForesightLogger.log(ForesightLogger.DEBUG, "2520210",
					"Report parameters were loaded from database.");
		}catch(Exception exp){
			// Rethrows unchanged. The finally block below still closes everything and frees the
			// connection.
			throw exp;
		}
		 finally{
			// Resources are closed in reverse order of acquisition, and the connection is freed
			// last. An SQLException thrown by a close is swallowed.
			try{
				if (rs2!=null){
		    		rs2.close();
		    		rs2=null;
				}
				if (pstmt2!=null){
		    		pstmt2.close();
		    		pstmt2=null;
				}
				if (rset != null){
		    		rset.close();
		    		rset=null;
				}
				if (pstmt!=null){
		    		pstmt.close();
		    		pstmt=null;
				}
				// free connection
				PWUtil.freePWConnection(con);
				con = null;
			}catch (SQLException sqle) {}
		}
	}// of init


    /**
     * Writes each parameter by updating its row for the current context and report, and inserts a
     * row only when the update touched none. On failure it closes both statements, frees the
     * connection, logs at SEVERE and rethrows. A parameter that was already written stays written.
     */
    public void save(ArrayList<Parameter> params) throws Exception {
        Connection con = null;
        PreparedStatement pstmt = null, pstmt1 = null;
        try {
            con = PWUtil.getPWConnection();
            pstmt = con.prepareStatement(UPDATE_REPORT_PARAMETER_VALUE);
            pstmt1 = con.prepareStatement(INSERT_REPORT_PARAMETER_VALUE);

            for (int i = 0; i < params.size(); i++) {
                Parameter param = params.get(i);

                // The value, context and report are bound before the id check. A parameter without
                // an id therefore leaves them bound but runs nothing.
                pstmt.setString(1, param.getRealValue());
                pstmt.setInt(2, Integer.parseInt(m_ctxId));
                pstmt.setInt(3, Integer.parseInt(m_repId));

                // Parameters with a null id are skipped entirely, with no update and no insert.
                if (param.getId() != null) {
                    pstmt.setInt(4, Integer.parseInt(param.getId()));
                    int count = pstmt.executeUpdate();

                    // Zero affected rows means no value row exists yet for this parameter, context
                    // and report.
                    if (count == 0) {
                        pstmt1.setString(1, param.getId());
                        pstmt1.setInt(2, Integer.parseInt(m_repId));
                        pstmt1.setInt(3, Integer.parseInt(m_ctxId));
                        pstmt1.setString(4, param.getRealValue());
                        pstmt1.setString(5, param.getPromptText());

                        pstmt1.executeUpdate();
                    }// END IF
                }
            }

            pstmt.close();
            pstmt1.close();
            PWUtil.freePWConnection(con);
            con = null;
        }
        catch (Exception e) {
            // free statements
            if (pstmt != null) {
                pstmt.close();
            }
            if (pstmt1 != null) {
                pstmt1.close();
            }
            // free connection
            if (con != null) {
                PWUtil.freePWConnection(con);
            }
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520211",
                    "Error while trying to save the parameters.");
            throw e;
        }
    }// of save

    /**
     * Same update-then-insert logic as the list version, but iterates the map's values in HashMap
     * order and logs failures at WARN.
     */
    public void save(HashMap<String, Parameter> params) throws Exception {
        Connection con = null;
        PreparedStatement pstmt = null, pstmt1 = null;
        try {
            con = PWUtil.getPWConnection();
            pstmt = con.prepareStatement(UPDATE_REPORT_PARAMETER_VALUE);
            pstmt1 = con.prepareStatement(INSERT_REPORT_PARAMETER_VALUE);
            // The map key is not used. Each Parameter's own id and value decide what is written.
            for (Parameter param : params.values()) {

                pstmt.setString(1, param.getRealValue());
                pstmt.setInt(2, Integer.parseInt(m_ctxId));
                pstmt.setInt(3, Integer.parseInt(m_repId));

                if (param.getId() != null) {
                    pstmt.setInt(4, Integer.parseInt(param.getId()));
                    int count = pstmt.executeUpdate();

                    if (count == 0) {
                        pstmt1.setString(1, param.getId());
                        pstmt1.setInt(2, Integer.parseInt(m_repId));
                        pstmt1.setInt(3, Integer.parseInt(m_ctxId));
                        pstmt1.setString(4, param.getRealValue());
                        pstmt1.setString(5, param.getPromptText());
                        pstmt1.executeUpdate();
                    }// END IF
                }
            }

            pstmt1.close();
            pstmt.close();
            PWUtil.freePWConnection(con);
            con = null;

        }
        catch (Exception e) {
            // free statements
            if (pstmt != null) {
                pstmt.close();
            }
            if (pstmt1 != null) {
                pstmt1.close();
            }
            // free connection
            if (con != null) {
                PWUtil.freePWConnection(con);
            }
            // The message id matches the list version, only the level differs.
            ForesightLogger.log(e, ForesightLogger.WARN, "2520211",
                    "Error while trying to save the parameters.");
            throw e;
        }
    }


    /**
     *
     * @return int
     * @throws Exception :
     *             If the query could not be executed
     */
    public int save() throws Exception {
        // A null output name is passed on to report.save in refresh mode.
        String outputName = null;
        return save(outputName);
    }


    /**
    *
    * @param outputName ..
    * @return int
    * @throws Exception :
    *             If the query could not be executed
    */
    public int save(String outputName) throws Exception {

        // get connection
        Connection connection = PWUtil.getPWConnection();

        // The connection is taken before the try block, so a pool failure propagates without a
        // scheduler update or a log entry.
        String reportFileName = ReportUtil.reportFileName(m_ctxId, m_repId);
        // Stays 0 outside refresh mode, and 0 is what the scheduler calls then receive.
        long startTime = 0; // set only in refresh mode, passed to
                            // scheduler.updateJobLastTime

        if (m_promptMode.equals(REFRESH_MODE)) {
            // Stamped before any work starts, so the scheduler gets the start of the whole run.
            startTime = I3Time.getTime();
        }

        try {
            // Returns 1 when a refresh run produced an empty report and 0 otherwise.
            return saveWorker(outputName, connection, reportFileName, startTime);
        }
        
        // exceptions thrown by a reporter created through reflection
        catch (InvocationTargetException e) {
            // Reflection wraps exceptions from the Reporter constructor. The wrapped cause is
            // recorded and rethrown in place of the wrapper.
            Throwable t = e.getTargetException();
            // Scheduler updates are skipped when the utility is running. The same guard appears
            // before every updateJobLastTime call in this class.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {

                ReportScheduler.getInstance().updateJobLastTime(m_repId,
                            m_ctxId, 235, t.toString(),
                            startTime);
            }
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520220",
                    "Encountered an error while running the following report: " + reportFileName + ".",
                    new Object[] { reportFileName });
            throw (Exception)t;
        }
        catch ( HistoryException e ) // capacity planning reports
        {
        	// HistoryException must be caught before the general Exception clause. It records
        	// status 237 with a fixed message and logs at CONFIG instead of SEVERE.
        	if ( !ForesightFocalPointMain.isUtilityExecuting() )
        	{
        		ReportScheduler.getInstance().updateJobLastTime(
    					m_repId,
    					m_ctxId, 
    					237,
    					"Not enough history data for capacity planning",
    					startTime);
        	}
        	
        	ForesightLogger.log(
        			ForesightLogger.CONFIG,
        			"2520221",
        			"Capacity planning report could not produce a forecast due to lack of enough historical data."
        	);
        	
        	throw e;
        }
        catch (RepGenException e) {
            // RepGenException is recorded but not logged here.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId,
                            m_ctxId, 235, e.toString(),
                            startTime);
            }
            throw e;
        }

        catch (ResourceNotFoundException e) {
            // A missing template is not logged again here, because calcTemplate has already logged
            // it.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId,
                            m_ctxId, 235, e.toString(),
                            startTime);
            }
            throw e;
        }
        
        catch (Exception e) {
            // Catches everything else, including SQLExceptions that saveRefreshMode already
            // recorded. Those are recorded a second time here with status 235.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId,
                            m_ctxId, 235, e.toString(),
                            startTime);
            }
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520220",
                    "Encountered an error while running the following report: " + reportFileName + ".",
                    new Object[] { reportFileName });
            throw e;
        }
        
        // system errors, such as OutOfMemoryError
        catch (Error e) {
            // Errors such as OutOfMemoryError are logged first, then recorded, then rethrown.
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520220",
                    "Encountered an error while running the following report: " + reportFileName + ".",
                    new Object[] { reportFileName });
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId,
                            m_ctxId, 235, e.toString(),
                            startTime);
            }
            
            throw e;
        }
        
        finally {
            // The connection is shared with saveWorker and the Reporter, so it is freed only here,
            // after the report has finished or failed.
            PWUtil.freePWConnection(connection);
        }
    }
    
    /**
     * Requires the pooled connection to be a ConnectionTimestamp, and casts to it. Outside refresh
     * mode it stores m_paramList with the same update-then-insert logic as save(ArrayList), using
     * the caller's connection, and returns 0.
     */
    private int saveWorker ( String outputName, Connection connection, String reportFileName, long startTime )
    throws Exception
    {
        ((ConnectionTimestamp)connection).setActivatePres(true);
        // In refresh mode the parameters are not written back. Only the report is run.
        if (m_promptMode.equals(REFRESH_MODE)) {
            return saveRefreshMode(reportFileName, connection, startTime,  outputName);
        }
        else {            
            // save the parameters
            PreparedStatement updateStatement =
                connection.prepareStatement(
                    UPDATE_REPORT_PARAMETER_VALUE
                );
                
            PreparedStatement insertStatement =
                connection.prepareStatement(
                    INSERT_REPORT_PARAMETER_VALUE
                );

            try {           
                for (Parameter param : m_paramList)
                {                
                    // The context and report ids are parsed again for each parameter, so a
                    // non-numeric id fails on the first parameter.
                    updateStatement.setString(1, param.getRealValue());
                    updateStatement.setInt(2, Integer.parseInt(m_ctxId));
                    updateStatement.setInt(3, Integer.parseInt(m_repId));
    
                    // Parameters without an id are skipped.
                    if (param.getId() != null)
                    {                    
                        updateStatement.setInt(4, Integer.parseInt(param.getId()));
                        int count = updateStatement.executeUpdate();
    
                        // Inserts only when the update found no existing row.
                        if (count == 0)
                        {                        
                            insertStatement.setString(1, param.getId());
                            insertStatement.setInt(2, Integer.parseInt(m_repId));
                            insertStatement.setInt(3, Integer.parseInt(m_ctxId));
                            insertStatement.setString(4, param.getRealValue());
                            insertStatement.setString(5, param.getPromptText());
                            insertStatement.executeUpdate();
                        }
                    }
                }                
            }
            finally {            
                // Closes both statements even when a write fails. The connection itself is left to
                // save(String).
                insertStatement.close();
                updateStatement.close();
            }
        }
  
        // Reached only outside refresh mode.
        return 0;       
    }
    

    /**
     * Prepares the data, runs the report generator and cleans up. Returns 1 when the prepared data
     * is empty, without opening a session, and 0 after a successful generator run. Failures update
     * the scheduler with a status, drop the temporary table and rethrow.
     */
    private int saveRefreshMode ( String reportFileName, Connection connection, long startTime, String outputName )
    throws Exception
    {
        // A copy of the parameter values, with hour-group ids translated and wildcards converted.
        // The template and the generator receive this map, while the Reporter gets m_params
        // itself.
        Map<String, Object> reportParameters = getParameterMap();
        String repClassName;
        Reporter reporter = null;

        // set the language
        reportParameters.put("language", m_language);
        // After this line m_params holds a String entry, so code that casts every entry of the map
        // to Parameter must skip "language".
        m_params.put("language", m_language);

        String[] templateResult = null;
        String templateName = null;

        // get the class name and the template
        Parameter reportClass = (Parameter) m_params.get("class_name");

        // Without a "class_name" parameter there is no Reporter and no template. Data preparation
        // is then skipped and the generator runs on the parameter values alone.
        if (reportClass != null) {
            repClassName = reportClass.getRealValue();
            // Throws when the report has no PS_FSRP row. A null template column returns null,
            // which later skips template evaluation.
            templateName = loadTemplateName(connection);
            
            // get the summary level and calculate the template
            try {
                // The parameter value is taken as the simple class name inside
                // com.sydalia.fs.reports.db.
                Class<?> reporterClass = Class.forName("com.sydalia.fs.reports.db." + repClassName);

                // Each class is resolved on first use and reused afterwards. Concurrent first
                // calls would store the same Class object.
                Class<?>[] constructorArgsClasses = new Class[] {
                        integerClass != null ? integerClass : (integerClass = new Integer[0].getClass().getComponentType()),
                        integerClass, 
                        connectionClass != null ? connectionClass : (connectionClass = new Connection[0].getClass().getComponentType()), 
                        mapClass != null ? mapClass : (mapClass = new Map[0].getClass().getComponentType()) };

                Constructor<?> reporterClassConstructor = null;
                Object[] constructorArgs = null;

                reporterClassConstructor = reporterClass.getConstructor(constructorArgsClasses);
                // The ids are boxed from their text forms. m_params is passed by reference, so the
                // Reporter later sees the "language" and temporary "table_name" entries.
                constructorArgs = new Object[] {
                        new Integer(m_ctxId),
                        new Integer(m_repId),
                        connection,
                        m_params };
                reporter = (Reporter) reporterClassConstructor.newInstance(constructorArgs);

                // The summary level is chosen in this order: "D", then the summary_level
                // parameter, then any non-null value the Reporter returns. Example: the parameter
                // says "H" and the Reporter returns "W", so "W" is used and written back to both
                // the map and the parameter.
                String summaryLevel = null;
                Parameter summaryLevelParam = (Parameter) m_params.get("summary_level");
                if (summaryLevelParam == null) {
                    summaryLevel = "D";
                }
                else
                    summaryLevel = summaryLevelParam.getRealValue();

                // The Reporter's own view of the parameter overrides the stored one.
                String level = reporter.getParameterValue("summary_level");
                if (level != null) {
                    summaryLevel = level;
                }

                reporter.setSummaryLevel(summaryLevel);
                reportParameters.put("summary_level", summaryLevel);
                
                // Keeps the Parameter in step with the level actually used, so later readers of
                // m_params see the same value.
                if( summaryLevelParam != null) {
                    summaryLevelParam.setValue(summaryLevel);
                }
                
                // The template file is looked up under products/foresight/etc/ with a .vm suffix.
                // Without a template name, templateResult stays null.
                if (!(templateName == null))
                    templateResult = calcTemplate("products/foresight/etc/" + templateName + ".vm", summaryLevel);
            }
            catch (ResourceNotFoundException e) {
                // Rethrown without logging, because calcTemplate already logged the missing file.
                throw e;
            }
            catch (Exception e) {
                // Also catches the InvocationTargetException from newInstance, which save(String)
                // later unwraps.
                ForesightLogger.log(
                        e,
                        ForesightLogger.SEVERE,
                        "2520212",
                        "Encountered an error when processing the following Velocity template: " + templateName,
                        new Object[] { templateName });
                throw e;
            }
        }

        ForesightLogger.log(
                ForesightLogger.CONFIG,
                "2520213",
                "Starting execution of the following report: " + reportFileName + ".",
                new Object[] { reportFileName });

        // Stays null unless a table_def parameter exists, and tempTableCleanup then does nothing.
        String tableName = null;

        try {
            if (templateName != null) {
                // Built the same way as the table_name that calcTemplate gives the template.
                // Example: with an Oracle user FS, context 3 and report 17, the name is
                // FS.REPORT_DATA_TABLE_3_17.
                String schemaName = PWUtil.getPWConnectionType().equals("oracle") ? PWUtil
                        .getPWConnectionUserName() + "." : "";

                // get Table that already created for the report
                Parameter tableDef = (Parameter) m_params.get("table_def");

                // Uses the numeric context id from construction and the current text report id.
                if (tableDef != null) {
                    tableName = schemaName + "REPORT_DATA_TABLE_" + m_ctx_id + "_" + m_repId;
                }

                // The Reporter is non-null here, because templateName is set only in the branch
                // that creates it.
                boolean isEmpty = prepareReportData(tableName, templateResult, reportParameters, reporter);

                // An empty report counts as a successful run. It records status 0 and returns 1
                // before any generator session opens.
                if (isEmpty) {
                    ForesightLogger.log(
                            ForesightLogger.CONFIG,
                            "2520214",
                            "Report " + reportFileName + " is empty.",
                            new Object[] { reportFileName });

                    if (!ForesightFocalPointMain.isUtilityExecuting()) {
                        ReportScheduler.getInstance().updateJobLastTime(m_repId, m_ctxId, 0, "", startTime);
                    }
                    tempTableCleanup(tableName);

                    // Tells the caller that no output was generated.
                    return 1;
                }
            }
        }
        catch (SQLException e) {
            // Records the database's own error code and message instead of a fixed status.
            ForesightLogger.log(
                    e,
                    ForesightLogger.SEVERE,
                    "2520215",
                    "Encountered an error while processing the query or the retrieved data of the following report: "
                            + reportFileName + ".",
                    new Object[] { reportFileName });
            // Runs before the cleanup, so the status is recorded even if dropping the table fails
            // quietly.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId, m_ctxId, e.getErrorCode(), e.getMessage(),
                            startTime);
            }

            // refresh mode only
            tempTableCleanup(tableName);

            throw e;
        }
        catch (HistoryException e) {
            // Records status 237 with the fixed capacity-planning message.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId, m_ctxId, 237, "Not enough history data for capacity planning",
                        startTime);
            }

            // refresh mode only
            tempTableCleanup(tableName);

            throw e;
        }
        catch (Exception e) {
            ForesightLogger.log(
                    e,
                    ForesightLogger.SEVERE,
                    "2520215",
                    "Encountered an error while processing the query or the retrieved data of the following report: "
                            + reportFileName + ".",
                    new Object[] { reportFileName });

            // Any other failure during data preparation records status 1.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId, m_ctxId, 1, e.toString(),
                        startTime);
            }

            // refresh mode only
            tempTableCleanup(tableName);

            throw e;
        }

        // The same file name that save(String) uses in its messages.
        String fileName = ReportUtil.reportFileName(m_ctxId, m_repId);

        // The generator factory is chosen by report id. The session stays open until one of the
        // close calls below.
        m_session = RepGenFactoryManager.getInstance().getFactory(m_repId).openSession();
        RepGenReport report = m_session.openReport(fileName);

        if (templateName != null) {
            reportParameters.put("table_name", "*/" + tableName + "/*");
        }

        try {
            ForesightLogger.log(
                    ForesightLogger.DEBUG,
                    "2520216",
                    "Starting report generator of the following report: " + reportFileName + ".",
                    new Object[] { reportFileName });
            // Passes along the array from the last template query, or null when none ran.
            report.setCntAggr(m_cntAggr);
            report.run(reportParameters);

            // Iterate and retry when failed
            Exception err = null;

            // Only RepGenException leads to another attempt, and any other exception leaves the
            // loop at once. Example: with a retry count of 3, two failures followed by a success
            // clear err. A retry count of 0 never calls save, and the run counts as a success.
            for (int count = 0; count < m_session.getSaveRetryCount(); count++) {
                try {
                    ForesightLogger.log(
                            ForesightLogger.DEBUG,
                            "2520217",
                            "Saving the following report: " + reportFileName + ".",
                            new Object[] { reportFileName });
                    report.save(outputName);
                    err = null;
                    break;
                }
                catch (RepGenException ex) {
                    // Keeps the latest failure so it can be reported if every attempt fails.
                    err = ex;
                }
            }

            // All attempts failed. The table is dropped here and again by the RepGenException
            // handler below, and the second drop's table-missing error is not logged.
            if (err != null) {
                tempTableCleanup(tableName);
                if (!ForesightFocalPointMain.isUtilityExecuting()) {
                    ReportScheduler.getInstance().updateJobLastTime(m_repId, m_ctxId, 235,
                                err.toString(), startTime);
                }

                // err holds a RepGenException, so the handler below closes the session.
                throw err;
            }
            ForesightLogger.log(
                    ForesightLogger.CONFIG,
                    "2520218",
                    "Execution of the following report: " + reportFileName + " finished.",
                    new Object[] { reportFileName });

            // Status 0 marks a completed run.
            if (!ForesightFocalPointMain.isUtilityExecuting()) {
                ReportScheduler.getInstance().updateJobLastTime(m_repId, m_ctxId, 0, "", startTime);
            }
        }
        catch (RepGenException e) {
            // Closes the session before dropping the table, so the generator is finished with the
            // data first.
            m_session.close();
            tempTableCleanup(tableName);

            throw e;
        }
        catch (Exception e) {
            ForesightLogger.log(
                    e,
                    ForesightLogger.SEVERE,
                    "2520220",
                    "Encountered an error while running the following report: " + reportFileName + ".",
                    new Object[] { reportFileName });

            m_session.close();
            tempTableCleanup(tableName);

            throw e;
        }

        // On success the session is closed and the temporary table is dropped, so the table exists
        // only for the length of one run.
        m_session.close();

        // Does nothing when tableName is null.
        tempTableCleanup(tableName);
        
        return 0;
    }



    /**
     * Returns FSRP_TEMPLATE for m_repId, which may be null. Throws when the report has no row at
     * all. The caller must supply an open connection, and this method closes only its own
     * statement.
     */
    private String loadTemplateName ( Connection connection )
    throws Exception
    {        
        PreparedStatement statement =
            connection.prepareStatement(GET_REPORT_TEMPLATE);
        
        try {        
            // The report id must be numeric text.
            statement.setInt(1, Integer.parseInt(m_repId));
    
            ResultSet rs = statement.executeQuery();
    
            if (rs.next())
            {            
                // Read by column name, so the select list order does not matter.
                String templateName = rs.getString(COL_TEMPLATE);                
                rs.close();                
                return templateName;
            }
            else {
                // A missing report row is an error, while an empty template column is not.
                throw new Exception("There is no template defined for Report: " + m_repId);
            }
        }
        finally {
            statement.close();
        }
    }


    /**
     *
     * @param ctxId
     *            The context id.
     * @param repId
     *            The report long id.
     * @throws Exception
     *             If the query could been not executed
     */
    public void save(String ctxId, String repId) throws Exception {
        // Only the text ids change. m_ctx_id keeps the value from construction.
        m_repId = repId;
        m_ctxId = ctxId;
        // Runs with the instance's current prompt mode, so in refresh mode this runs the report.
        save();
    }


    /**
     * Calculates the template with the given summary level.
     *
     * @param templateName
     *            The template name.
     * @param summaryLevel
     *            The summary level.
     * @return array of calculated templates
     * @throws Exception
     *             If the query could been not executed
     */
    public String[] calcTemplate(String templateName, String summaryLevel)
            throws Exception {
        // the method merges the parameters and the applicable Velocity
        // Template into the StringWriter output

        String rep = ReportUtil.reportFileName(m_ctxId, m_repId);

        // pass the parameters to the VelocityContex
        VelocityContext context = new VelocityContext();

        // To know if we are dealing with Server environment - add apptier_id
        // and env_id, otherwise just add env_id
        if (Environments.getEnvironments().isApptierId(m_ctx_id)) {
            // For an apptier id, the template gets both the apptier id and its environment.
            // Otherwise the context id is the env_id.
            context.put("apptier_id", new Integer(m_ctx_id));
            context.put("env_id", new Integer(Environments.getEnvironments()
                    .getApptierEnvironment(m_ctx_id)));
        }
        else {
            // A plain environment context has no apptier_id entry in the template context.
            context.put("env_id", new Integer(m_ctx_id));
        }

        // put table name into the context
        String schemaName = PWUtil.getPWConnectionType().equals(
                DBTypes.ORACLE.toString()) ? PWUtil
                .getPWConnectionUserName() + "." : "";
        // Must match the table name saveRefreshMode creates, so both use the same schema prefix
        // and id parts.
        context.put("table_name", schemaName + "REPORT_DATA_TABLE_" + m_ctx_id
                + "_" + m_repId);

        // put DBMS name into the context
        context.put("dbms", PWUtil.getPWConnectionType());

        // The template can translate text through "dict" in the report's language.
        MultiLevelDictionary repDict = new MultiLevelDictionary();
        repDict.setDict(m_language, DictionaryManager.getTheDictionary());
        context.put("dict", repDict);

        // Each parameter is exposed to the template under its own name, after dictionary
        // translation.
        for (int i = 0; i < m_paramList.size(); i++) {
            Parameter param = m_paramList.get(i);

            // A convertible parameter gets the dictionary result for its list value, cast to a
            // list. Other parameters get the translation of their real value.
            if (param.isConvert()) {
                ArrayList<?> vectorValue = (ArrayList<?>) repDict.get(param
                        .getListValue());
                context.put(param.getName(), vectorValue);
            }
            else {
                String stringValue = repDict.get(param.getRealValue());
                context.put(param.getName(), stringValue);
            }
        }
        // Added after the parameters, so it overrides any parameter named summary_level.
        context.put("summary_level", summaryLevel);

        Template template = null;

        // Get the template
        try {
            // Loading and parse failures are logged with the template name and rethrown unchanged.
            template = Velocity.getTemplate(templateName);
        }
        catch (ResourceNotFoundException rnfe) {
            // couldn't find the template
            ForesightLogger
                    .log(rnfe, ForesightLogger.SEVERE, "2520222",
                            "The following Velocity Template file cannot be found: "
                                    + templateName,
                            new Object[] { templateName });
            // saveRefreshMode and save(String) rely on this exception type to avoid logging it
            // twice.
            throw rnfe;
        }
        catch (ParseErrorException pee) {
            // syntax error : problem parseing the template
            ForesightLogger.log(pee, ForesightLogger.SEVERE, "2520223",
                    "Failed to parse the following Velocity Template: "
                            + templateName,
                    new Object[] { templateName });
            throw pee;
        }

        // now render the template into a Writer
        StringWriter writer = new StringWriter();

        // When getTemplate returns null the output stays empty, and the result is an empty array.
        if (template != null) {
            template.merge(context, writer);
        }

        // flush and cleanup
        writer.flush();
        // Closing a StringWriter does not discard its contents, so toString still works
        // afterwards.
        writer.close();

        ForesightLogger.log(ForesightLogger.FINE, "2520224",
                "The query of the report " + rep + " is:" + writer.toString(),
                new Object[] { rep, writer.toString() });

        // Each line of output is one query, and StringTokenizer drops empty lines. Example:
        // "select a\n\nselect b\n" yields "select a" and "select b".
        StringTokenizer st = new StringTokenizer(writer.toString(), "\n", false);
        ArrayList<String> queries = new ArrayList<String>();

        while (st.hasMoreTokens()) {
            queries.add(st.nextToken());
        }

        // Copies the lines into an array in output order, which is the order prepareReportData
        // runs them.
        String[] result = new String[queries.size()];

        for (int i = 0; i < queries.size(); i++) {
            result[i] = queries.get(i);
        }

        return (result);
    }


    /*
     * get summary level based on portlet technology and virtual histogram retention times
     * note : virtual histogram = retention times for each virtual histogram
     */
    public String getSummaryLevel(String technology, Timestamp start,
            String instances) throws Exception {

        // Computes, for each summary level column, the smallest retention in days across the
        // matching purge rows. It then picks the first level whose cumulative retention covers the
        // days since start, falling back to 70.
        Connection con = null;

        PreparedStatement pstmt = null;

        String summaryLevel = null;

        try {

            // get default connection
            con = PWUtil.getPWConnection();

            // Each KEEP_ column takes rows whose PWPI_SUMMARY_LEVEL equals the stated constant. It
            // multiplies PWPI_TIME_TO_KEEP by 1, 7 or 30 for partition levels D, W or M, so every
            // column is in days. KEEP_H and KEEP_G use the same constant, and so do KEEP_M and
            // KEEP_Q.
            String summaryLevelQuery = "SELECT "
                    + "MIN({pss DECODE(PWPI_SUMMARY_LEVEL, "
                    + "10"
                    + ", PWPI_TIME_TO_KEEP * {pss DECODE(PWPI_PARTITION_LEVEL,'D',1,'W',7,'M',30)}"
                    + ")}) KEEP_T, " + "MIN({pss DECODE(PWPI_SUMMARY_LEVEL, "
                    + "20"
                    + ", PWPI_TIME_TO_KEEP * {pss DECODE(PWPI_PARTITION_LEVEL,'D',1,'W',7,'M',30)}"
                    + ")}) KEEP_H, " + "MIN({pss DECODE(PWPI_SUMMARY_LEVEL, "
                    + "20"
                    + ", PWPI_TIME_TO_KEEP * {pss DECODE(PWPI_PARTITION_LEVEL,'D',1,'W',7,'M',30)}"
                    + ")}) KEEP_G, " + "MIN({pss DECODE(PWPI_SUMMARY_LEVEL, "
                    + "40"
                    + ", PWPI_TIME_TO_KEEP * {pss DECODE(PWPI_PARTITION_LEVEL,'D',1,'W',7,'M',30)}"
                    + ")}) KEEP_D, " + "MIN({pss DECODE(PWPI_SUMMARY_LEVEL, "
                    + "50"
                    + ", PWPI_TIME_TO_KEEP * {pss DECODE(PWPI_PARTITION_LEVEL,'D',1,'W',7,'M',30)}"
                    + ")}) KEEP_W, " + "MIN({pss DECODE(PWPI_SUMMARY_LEVEL, "
                    + "60"
                    + ", PWPI_TIME_TO_KEEP * {pss DECODE(PWPI_PARTITION_LEVEL,'D',1,'W',7,'M',30)}"
                    + ")}) KEEP_M, " + "MIN({pss DECODE(PWPI_SUMMARY_LEVEL, "
                    + "60"
                    + ", PWPI_TIME_TO_KEEP * {pss DECODE(PWPI_PARTITION_LEVEL,'D',1,'W',7,'M',30)}"
                    + ")}) KEEP_Q "
                    + "FROM PS_PWPI_PURGE_INFORMATION, PS_FSEC_ENV_CONTENTS ";

            // The technology filter is optional, and the next step opens the shared condition with
            // AND or with WHERE to match.
            if (technology != null) {
                summaryLevelQuery += " WHERE PWPI_TECHNOLOGY = ?";
            }

            if (technology != null) {
                summaryLevelQuery += " AND (";
            }
            else {
                summaryLevelQuery += " WHERE (";
            }

            // get data for global purges and for current apptier/environment
            summaryLevelQuery += "PWPI_PWII_ID = 0"
                    + " OR (FSEC_INSTANCE_ID = PWPI_PWII_ID AND ";

            // Chooses the apptier or environment column by the kind of context, and the same
            // context text is bound to it either way.
            if (Environments.getEnvironments().isApptierId(m_ctx_id)) {
                summaryLevelQuery += "FSEC_APPTIER_ID = ? ";
            }
            else {
                summaryLevelQuery += "FSEC_ENV_ID = ? ";
            }

            // add severs filter if needed
            ArrayList<String> instanceTokens = new ArrayList<String>();
            // Adds one LIKE test per comma-separated instance token. Example: technology X with
            // instances "a,b" ends as WHERE PWPI_TECHNOLOGY = ? AND (PWPI_PWII_ID = 0 OR
            // (FSEC_INSTANCE_ID = PWPI_PWII_ID AND FSEC_ENV_ID = ? AND ( … LIKE upper(?) OR … LIKE
            // upper(?) ) )).
            if (instances != null) {

                StringTokenizer tokens = new StringTokenizer(instances, ",");
                // Input that contains only commas yields no tokens and adds no filter.
                if (tokens.countTokens() > 0) {

                    // closing
                    summaryLevelQuery += " AND (";

                    // parsing tokens
                    while (tokens.hasMoreTokens()) {

                        String token = tokens.nextToken();
                        instanceTokens.add(token);
                        summaryLevelQuery += " upper(PWPI_PWII_ID) LIKE upper(?) ";
                        // countTokens counts what remains, so OR goes between tokens and the group
                        // closes after the last one.
                        if (tokens.countTokens() > 0) {
                            summaryLevelQuery += " OR ";
                        }
                        else {
                            summaryLevelQuery += " ) ";
                        }
                    }
                }
            }

            // closing
            summaryLevelQuery += "))";

            // The final "))" closes the opening "(" of the condition and the one before
            // FSEC_INSTANCE_ID.
            pstmt = con.prepareStatement(summaryLevelQuery);

            // The binding order must follow the text. The technology goes first when present, then
            // the context, then the tokens.
            if (technology != null) {

                pstmt.setString(1, technology);
                pstmt.setString(2, m_ctxId);
            }
            else {
                pstmt.setString(1, m_ctxId);
            }

            // bind the server filter values
            int paramIndex = technology != null ? 3 : 2;
            // Tokens are bound unchanged, so any % or _ they contain acts as a LIKE wildcard.
            for (String token : instanceTokens) {
                pstmt.setString(paramIndex++, token);
            }

            ResultSet rset = pstmt.executeQuery();

            // An aggregate query without GROUP BY returns exactly one row, so the result of next()
            // is not checked.
            rset.next();

            // Days since start use integer division, so a start 36 hours ago counts as 1 day.
            Calendar cal = Calendar.getInstance();

            // days from start
            int daysFromStart = (int) ((cal.getTimeInMillis() - start.getTime()) / (1000 * 60 * 60 * 24));

            // the retain times for the summary levels
            int timeToKeep = 0;
            // Used when no cumulative retention reaches the report start.
            int sLevel = 70;

            // Entry 0 is never chosen, because the loop starts at 1. Column i of the result pairs
            // with enums[i], so the array must have at most eight entries for the seven columns.
            int[] enums = StatisticsTable.SUMMERY_LEVEL_ENUMS_FORESIGHT;

            // set the summary level to the retain time of the first interval
            // were the report start time fall
            // in if the report start time does not fall into
            // one of the intervals the summary level stays 70
            for (int i = 1; i < enums.length; i++) {
                // getInt returns 0 for a null MIN, so a level with no purge rows adds nothing.
                // Example: retentions 2, 5 and 30 accumulate to 2, 7 and 37. With daysFromStart =
                // 6, the loop picks enums[2].
                timeToKeep += rset.getInt(i);

                if (daysFromStart <= timeToKeep) {
                    sLevel = enums[i];
                    break;
                }
            }

            rset.close();
            pstmt.close();

            // free db connection
            PWUtil.freePWConnection(con);
            con = null;

            // get the summary level string from calling getLevelString method
            // of StatisticsTable - Retrieving the string representation of a
            // summary level
            summaryLevel = StatisticsTable.getLevelStringFS(sLevel);
            // The numeric level is turned into its text form before returning.
            return summaryLevel;

        }
        catch (Exception e) {
            // The success path has already freed the connection and set it to null, so this path
            // frees it only when a failure happened first.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (con != null) {
                    PWUtil.freePWConnection(con);
                }
            }
            catch (SQLException sqle) {
                ForesightLogger
                        .log(sqle, ForesightLogger.SEVERE, "2520013",
                                "Error while trying to free connection.");
            }
            throw e;
        }

    }// getSummarytLevel

    /**
     * Returns the live list, so changes made by the caller affect later saves and template runs.
     */
    public ArrayList<Parameter> getParams() {
        return m_paramList;
    }


    public int getCount() {
        return m_paramList.size();
    }


    /**
     * Counts only parameters whose displayable flag is set.
     */
    public int getCountDisplayAble() {
        int count = 0;

        for (int i = 0; i < getCount(); i++) {
            if (m_paramList.get(i).getIsDisplayable()) {
                count++;
            }
        }

        return count;
    }


    /**
     * Uses the list order, which is the tab and index order of the queries.
     */
    public Parameter getItem(int i) {
        return m_paramList.get(i);
    }


    /**
     * Returns null for an unknown name. After a refresh run, "language" maps to a String, and the
     * cast fails for that key.
     */
    public Parameter getItem(String sName) {
        return (Parameter) m_params.get(sName);
    }


    /**
     * One line per parameter, in list order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < m_paramList.size(); i++) {
            sb.append(m_paramList.get(i));
            sb.append("\n");
        }

        return (sb.toString());
    }


    /**
     * Loads parameters for a single report and context.
     */
    public static ParameterList getParameters(String ctxId, String repName,
            String promptMode, String language) throws SQLException,
            ConnectionPoolException, Exception {
        return new ParameterList(ctxId, repName, promptMode, language);
    }
    
    /**
     * Builds a list whose values are shared across the given reports, or default values where the
     * reports differ.
     */
    public static ParameterList getSpecificParameters(ArrayList<Object[]> reportList,ArrayList<Object[]> joinedParameters) throws SQLException,
    ConnectionPoolException, Exception {
    	return new ParameterList(reportList,joinedParameters);
    }

    /**
     * Uses English and takes the context from the full report name.
     */
    public static ParameterList getParameters(String repName, String promptMode)
            throws SQLException, ConnectionPoolException, Exception {
        return new ParameterList(repName, promptMode, "en");
    }


    /** Drops the temporary report table. */
    protected void tempTableCleanup(String tableName) {
        // if table name is null
        if (tableName == null)
            return;

        // init DB Objects
        Connection con = null;
        // Drops the given table and commits. Missing-table errors are ignored silently and other
        // failures are only logged, so cleanup never throws. A null name returns at once.
        Statement stmnt = null;

        try
        {
            // Uses a fresh pooled connection instead of the run's connection, and commits on it
            // explicitly.
            con = PWUtil.getPWConnection();

            // prepare drop statement
            String dropStatement = "DROP TABLE "
                    + tableName
                    + "{pss dbms_specific("
                    + "oracle"
                    + ",0, CASCADE CONSTRAINTS)}";

            // ...and execute query
            stmnt = con.createStatement();
            // The dbms_specific marker appends CASCADE CONSTRAINTS only for Oracle.
            stmnt.executeUpdate(dropStatement);
            stmnt.close();
            // Commits right after the drop, so the drop does not wait on any other transaction.
            con.commit();
        }
        catch (SQLException e) {
            // Only the missing-table codes of Oracle and SQL Server are left unlogged. Any
            // exception thrown while checking the DBMS type is swallowed.
            try {
                String dbmsType = PWUtil.getPWConnectionType();

                // "table does not exist" errors are not logged
                if (!((dbmsType.equals("oracle") && e.getErrorCode() == 942) ||
                    (dbmsType.equals("mssql") && e.getErrorCode() == 3701))) {
                    ForesightLogger.log(
                            e,
                            ForesightLogger.CONFIG,
                            "2520225",
                            "Error while trying to drop the following temporary table: " + tableName,
                            new Object[] { tableName });
                }
            }
            catch (Exception ex) {}
        }
        catch (ConnectionPoolException e) {
            // When no connection could be obtained, the drop is skipped and only logged.
            ForesightLogger.log(e, ForesightLogger.CONFIG, "2520225",
                    "Error while trying to drop the following temporary table: "
                            + tableName,
                    new Object[] { tableName });
        }

        // release statement if not null
        if (stmnt != null) {
            // The statement may already be closed after a successful drop. JDBC makes a second
            // close a no-op.
            try {
                stmnt.close();
            }
            catch (SQLException exp) {}
        }

        try {
            // con may be null here when the pool failed, and any exception from freeing it is
            // swallowed.
            PWUtil.freePWConnection(con);
        }
        catch (Exception e) {}
    }


    /**
     * Creates or truncates the temporary table when table_def exists, then runs each template
     * query through the reporter. When the result is not stored in the table, it adds the
     * reporter's output to repParameters. Returns the reporter's empty flag.
     */
    protected boolean prepareReportData(String tableName,
            String[] templateResult,
            Map<String, Object> repParameters,
            Reporter reporter) throws Exception {

        // The table_def value is appended directly after the table name, so it must supply the
        // column list.
        Parameter tableDef = (Parameter)m_params.get("table_def");

        // result data need to go in a temp table in db
        boolean isResultInDB = false;
        // Drops any table left by an earlier run before creating it again.
        if (tableDef!=null) {
            isResultInDB = true;
            // cleanup the temp table from previus run
            tempTableCleanup(tableName);
        }

        Connection con = null;
        Statement stmnt = null;
        // Compared with the literals "oracle" and "mssql" in the error checks below.
        String dbmsType = PWUtil.getPWConnectionType();

        // start db part
        try {
            // create the table
            con = PWUtil.getPWConnection();
            // The connection is used only to create the table, grant rights and commit. The
            // reporter runs its queries on the connection it was built with.
            if (isResultInDB) {
                // create the statement
                String createStatement = "CREATE TABLE " + tableName
                    + tableDef.getRealValue()
                    + " {pss dbms_specific("
                    + "oracle"
                    + ",0,NOLOGGING)}";

                // execute
                stmnt = con.createStatement();

                try {
                    // NOLOGGING is appended only on Oracle.
                    stmnt.executeUpdate(createStatement);
                    stmnt.close();
                }
                catch (SQLException e) {
                    stmnt.close();
                    stmnt = null;

                    // Any error other than Oracle 955 or SQL Server 2714 frees the connection and
                    // is rethrown. Those two fall through to the truncate.
                    if (!((dbmsType.equals("oracle") &&
                                e.getErrorCode() == 955) ||
                        (dbmsType.equals("mssql") &&
                            e.getErrorCode() == 2714)))
                    {
                        // The connection is set to null after freeing, so the outer handler does
                        // not free it again.
                        PWUtil.freePWConnection(con);
                        con = null;
                        throw e;
                    }

                    // if table already exists, just truncate it
                    stmnt = con.createStatement();
                    stmnt.executeUpdate(
                        "truncate table " + tableName);
                    stmnt.close();
                }

                // if oracle, grant rights to foresight
                if (dbmsType.equals("oracle")) {
                    // create the statement
                    createStatement = "grant select, insert, "
                        + "update, delete on " + tableName
                        + " to  foresight";

                    // execute
                    stmnt = con.createStatement();
                    // Runs on Oracle only, after the create or truncate.
                    stmnt.executeUpdate(createStatement);
                    stmnt.close();
                }

                // Commits the DDL before the queries run.
                con.commit();
            }
        } // of try creating the result table
        catch (SQLException e) {
            // Handles failures of the truncate or the grant, and of the create when freeing
            // failed. The statement is closed if it is still set, the connection is freed, and the
            // exception is rethrown.
            if (stmnt != null) {
                stmnt.close();
            }

            if (con != null) {
                PWUtil.freePWConnection(con);
            }

            throw e;
        }

        // select data from db, if needed
        try {
            // run the queries of the template
            if (isResultInDB) {
                // Put into m_params, which the reporter holds, only for the length of the query
                // loop. The finally block removes it.
                m_params.put("table_name", tableName);
            }
            // Runs the queries in template order. Any query that throws ends the loop early.
            for (int i = 0; i < templateResult.length; i++) {
                try {
                    // execute the report
                    // if template result has a valid query
                    if (templateResult[i].length() > 5) {
                        // The length test runs on the untrimmed line, so blank or very short lines
                        // of five characters or fewer are skipped.
                        String q = templateResult[i].trim();
                         
                        // Each query's aggregate array replaces the previous one in m_cntAggr.
                        reporter.executeReport(q);
                        m_cntAggr = reporter.getCntAggr();
                    }
                }
                catch (SQLException exp) {
                    // An exception with no SQLState is always logged and rethrown.
                    if (exp.getSQLState() == null) {
                        ForesightLogger.log(exp, ForesightLogger.SEVERE,
                                "2520215",
                                "Unable to process query or retrieve data of report.",
                                new Object[] { m_repId });
                        throw exp;
                    }

                    // An exception whose message lacks the history text is always logged with its
                    // query and rethrown. With the history text, it leads to a HistoryException
                    // only on the last query with an empty SQLState. In other cases it goes on to
                    // the ReportNotEmpty check or is ignored.
                    if ((i == templateResult.length - 1 && 
                    	exp.getSQLState().equals(""))
                    	 || ( exp.getMessage().indexOf("Not enough history data for capacity planning") == - 1 ))
                    {
                        ForesightLogger.log(
                                ForesightLogger.CONFIG,
                                "2520224",
                                "The query of the report " + m_repId
                                        + " is:" + templateResult[i],
                                new Object[] { m_repId, templateResult[i] });
                        
                        // Turns the history message into a HistoryException, so callers can record
                        // status 237.
                        if ( exp.getMessage().indexOf("Not enough history data for capacity planning") != -1 )
                        {
                        	throw new HistoryException("Not enough history data for capacity planning");
                        }
                        else
                        {
                        	throw exp;
                        }
                    }
                    else if (i == templateResult.length - 1 && 
                    		exp.getSQLState() != null && 
                    		exp.getSQLState().equals("ReportNotEmpty"))
                    {
                        // A last query that ends with SQLState ReportNotEmpty marks the report as
                        // having data.
                        reporter.setIsEmpty(false);
                    }
                }
            } // for every template result
            
            // The reporter's own flag decides emptiness, as affected by the ReportNotEmpty case
            // above.
            boolean isEmpty = reporter.isEmpty();     
            
            if (!isEmpty && !isResultInDB)
            {
                // Copies only keys that are missing, so the translated values from getParameterMap
                // are kept. The copied entries are raw Parameter objects or Strings.
                for (String paramName: m_params.keySet())
                {
                    if (!repParameters.containsKey(paramName))
                    {
                        repParameters.put(paramName, m_params.get(paramName));
                    }
                }
                
                // Results are passed in memory only when no temporary table holds them.
                repParameters.put("ReportResult", reporter.getReportResults());
                repParameters.put("SummarySentences", reporter.getSummarySentences());
            }

            return isEmpty;
        }
        finally {
            // Frees the connection used for the DDL on every exit from the query phase.
            if (con != null) {
                PWUtil.freePWConnection(con);
            }

            // Removes the temporary entry, so later runs and readers never see a stale table name.
            if (isResultInDB) {
                m_params.remove("table_name");
            }
        }
    }


    /*
     * this function creates a map of parameter name, parameter value.
     * 
     * @return Map<String,Object>
     */
    public Map<String, Object> getParameterMap() {
        // create and init hashtable
        Map<String, Object> reportParameters = new HashMap<String, Object>();

        // Builds a fresh map of String values in list order. Duplicate names keep the later
        // parameter.
        for (int i = 0; i < m_paramList.size(); i++) {
            Parameter param = m_paramList.get(i);
            String name = param.getName();

            // translate Hour Group parameter from Id to name
            if (name.startsWith("hour_group")) {
                // Any parameter whose name starts with hour_group holds a numeric id. The id is
                // replaced by the group's name.
                String hour_id = param.getRealValue();
                String hour_name = null;
                // Id "0" maps to "All" without a lookup. Any other value must parse as an int.
                if (hour_id.equals("0")) {
                    hour_name = "All";
                }
                else {
                    hour_name = HourGroups.getInstance().getNameById(
                            Integer.parseInt(hour_id));
                }
                reportParameters.put(name, hour_name);
            }
            else {
                // For convertible parameters every '%' becomes '*', so "web%" is passed as "web*".
                String value = param.isConvert() ? param.getRealValue()
                        .replace('%', '*')
                        : param.getRealValue();
                reportParameters.put(name, value);
            }
        }

        ForesightLogger
                .log(ForesightLogger.DEBUG, "2520226",
                        "Setting the value of the following report parameters: "
                                + reportParameters,
                        new Object[] { reportParameters });
        // Returns a new map, so changes to it do not touch the Parameter objects.
        return reportParameters;
    }


    /**
     * This method gets an array list of reports and checks if there are parameter rows for
     * each one of them.
     * @param list list of reports.
     * @return a hash map with keys of report ids that have parameters.
     */
    public static HashMap<String, String> getReportIsParam(
            ArrayList<Report> list) throws Exception {

        // build the hash map
        HashMap<String, String> hash = new HashMap<String, String>(list.size());

        // Builds a comma-separated id list, for example "4,9" for reports 4 and 9. An empty input
        // list returns null, not an empty map.
        String inStatement = "";

        // go over array list of reports
        for (int i = 0; i < list.size(); i++) {
            // get the report
            Report report = list.get(i);
            // The ids are concatenated into the SQL text, so they must be numeric for the IN list
            // to parse.
            String repID = report.getId();

            // build IN sql statement parameter
            if (i == (list.size() - 1)) {
                inStatement = inStatement + repID;
            }
            else {
                inStatement = inStatement + repID + ",";
            }
        }

        // if no reports are in the list, dont bother with queries
        if (inStatement.length() == 0)
            return null;

        /* the following query returns the ids of the reports
         * that have displayable parameters.
         */
        String query = "SELECT distinct FSRG_FSRP_ID from PS_FSRA_REPORT_PARAMETERS ra, PS_FSRG_REPORT_PARAM_GROUPS rg, PS_FSPG_PARAMETER_GROUPS pg where rg.FSRG_FSPG_ID = pg.FSPG_ID and pg.FSPG_FSRA_ID = ra.FSRA_ID and FSRA_IS_DISPLAYABLE = 'T' and FSRG_FSRP_ID in ("
                + inStatement + ")";

        // connection and statement
        Connection con = null;
        Statement stmt = null;
        ResultSet rset = null;

        try {
            // get the connection
            con = PWUtil.getPWConnection();

            // get the statement
            stmt = con.createStatement();

            // execute the query
            rset = stmt.executeQuery(query);
            // Keys are the decimal text of each returned report id, and every value is "true".
            // Reports without displayable parameters are absent.
            while (rset.next()) {
                hash.put(String.valueOf(rset.getInt(1)), "true");
            }
            // close the result set
            rset.close();

            // close the statement
            stmt.close();

            // free the connection
            PWUtil.freePWConnection(con);
            con = null;

            return hash;
        }
        catch (Exception exp) {
            // close statement
            if (stmt != null) {
                // On failure the statement is closed and the connection freed before rethrowing.
                // The result set is left to the statement close.
                stmt.close();
            }

            // free the connection
            if (con != null) {
                PWUtil.freePWConnection(con);
            }

            throw exp;
        }
    }
    

    /**
     * A linear search in list order that returns the first parameter whose id equals the given
     * text, or null when none matches.
     */
    public Parameter getItemById(String parameterId) {
        Parameter returnedParam = null;
        for (int i = 0; i < getCount() && returnedParam == null; i++) {
            Parameter param = getItem(i);
            // Every parameter in the list must have a non-null id, or getId().equals throws.
            if (param.getId().equals(parameterId)) {
                returnedParam = param;
            }
        }
        return returnedParam;
    }
    
}// ParameterList
