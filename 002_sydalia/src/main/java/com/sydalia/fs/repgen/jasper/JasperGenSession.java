/*
 * Turns a report request into a running report object by reading the report's id from the request
 * XML, finding a class name for that id in a static id-to-class map, and building that class
 * reflectively with the XML as the only constructor argument. The map is loaded from the database
 * by initSessions, both on first use and whenever an id is not yet in it. close releases nothing,
 * and the save retry count is fixed.
 */
package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenReport;
import com.sydalia.fs.repgen.RepGenSession;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;

public class JasperGenSession implements RepGenSession
{
	/**
	 * Null until the first load; initSessions swaps in a whole new map, and volatile lets other
	 * threads see the new reference.
	 */
	static volatile HashMap<String, String> reportClassMap = null; 
	
	public RepGenReport openReport(String reportGenXml) throws RepGenException {
		try {
			String repId = "" + ReportUtil.getReportId(reportGenXml);
			// Reloading on a missing id picks up reports added to the database since the last
			// load, but an id that is never found reloads the map on every call.
			if (reportClassMap == null
					|| !reportClassMap.containsKey(repId))
			{
				initSessions();
			}
			String className = reportClassMap.get(repId);
			if (className == null) {
				long time = System.currentTimeMillis();
				System.out.println("time=" + new Date(time));
				System.out.println("className is null for repId=" + repId + ".");
				System.out.println("reportClassMap=" + reportClassMap);
				throw new RepGenException("class name is null for repId=" + repId);
			}
			// Class names in the database are relative to this package, so a stored value "X"
			// loads com.sydalia.fs.repgen.jasper.X.
			Class<?> reportClass = Class.forName("com.sydalia.fs.repgen.jasper." + className);
			Class[] constructorArgsClasses = new Class[1];
			
			// java.lang.String, cached
			Class c = stringClass;
			if (c==null) {
				c = new String[0].getClass().getComponentType();
				stringClass = c;
			}
			constructorArgsClasses[0] = c;
			Constructor<?> reportClassConstructor = null;
			Object[] constructorArgs = null;
			// The report class must have a public constructor taking one String, or
			// NoSuchMethodException is thrown and caught below.
			reportClassConstructor = reportClass.getConstructor(constructorArgsClasses);
			constructorArgs = new Object[1];
			constructorArgs[0] = reportGenXml;
			return (JasperReport) reportClassConstructor.newInstance(constructorArgs);
		} catch (Exception e) {
			// Every failure here, including the missing-class case above, is logged and then
			// rethrown as a RepGenException that keeps only the message.
			ForesightLogger.log(e, ForesightLogger.SEVERE, "2510165", "Unable to start report execution.");
			throw new RepGenException(e.getMessage());
		}
	}

	public void close() throws RepGenException {
	}
	
	/**
	 * Fills a new id-to-class map from the database and replaces the old one only once it is
	 * complete, so a lookup running at the same moment sees either the old or the new map.
	 */
	public static void initSessions() throws SQLException, ConnectionPoolException
	{		
		HashMap<String, String> newMap = new HashMap<String, String>();
		Connection con = null;
		Statement stmt = null;
		try {			
			con = PWUtil.getPWConnection();
			stmt = con.createStatement();
			// The first branch takes the class name from a parameter group linked to a 'jasper'
			// report, but only when that report has no report-level value; the second branch
			// returns report-level values, so a report-level value takes the place of the group
			// value.
			ResultSet rs = stmt.executeQuery(
					"SELECT FSRP_ID, FSPV_VALUE " +
					"FROM PS_FSRP_REPORTS FSRP, PS_FSRA_REPORT_PARAMETERS, PS_FSPV_PARAMETER_VALUES, PS_FSRG_REPORT_PARAM_GROUPS " +
					"WHERE FSRP_GENERATOR_NAME = 'jasper' " +
					"AND FSRA_NAME = 'jasper_class_name' AND FSPV_FSRA_ID = FSRA_ID " +
					"AND FSPV_FSPG_ID = FSRG_FSPG_ID AND FSRG_FSRP_ID = FSRP_ID " +
					"AND NOT EXISTS (SELECT FSPV_VALUE " +
									"FROM PS_FSRA_REPORT_PARAMETERS, PS_FSPV_PARAMETER_VALUES " +
									"WHERE FSRP.FSRP_ID=FSPV_FSRP_ID " +
									"AND FSRA_NAME = 'jasper_class_name' AND FSPV_FSRP_ID IS NOT NULL " +
									"AND FSPV_FSRA_ID = FSRA_ID) " +
					"UNION ALL " +
					"SELECT FSPV_FSRP_ID,FSPV_VALUE " +
					"FROM PS_FSRA_REPORT_PARAMETERS, PS_FSPV_PARAMETER_VALUES " +
					"WHERE FSRA_NAME = 'jasper_class_name' AND FSPV_FSRP_ID IS NOT NULL " +
					"AND FSPV_FSRA_ID = FSRA_ID");
			while (rs.next())
			{		
				// Keys are the string form of FSRP_ID, matching the "" + id key built in
				// openReport; if an id repeats, the last row read wins.
				newMap.put(rs.getString(1), rs.getString(2));
			}	
			// The map is replaced only after every row has been read, so a failing query leaves
			// the old map in place.
			reportClassMap = newMap;
			stmt.close();
		} finally {
			try{			
				if (stmt != null) stmt.close();
				// The connection goes back to the pool even when the query fails, and cleanup
				// errors are swallowed.
				if (con != null) PWUtil.freePWConnection(con);
			} catch(Exception e){
				//Nothing to do
			}
		}
	} 
	
	public int getSaveRetryCount() 
	{
		return 1;
	}


    /**
     * Filled lazily by openReport with String.class.
     */
    private static Class stringClass;



}
