package com.sydalia.fs.shared;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.ReportUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the reports of the warehouse for a language: a report by its file name
 * (ReportUtil.reportFileName), the names of the reports by id (kept until initIds reads them again),
 * the mail distribution of a report (PS_FSML_MAIL_LIST, PS_FSMA_MAIL_ADDRESS,
 * PS_FSMP_MAIL_REPORT_PROPERTIES), the reports of a role (PS_FSRR_REPORT_ROLES) and the categories
 * (PS_FSCA_CATEGORIES).
 */
public class ReportLister
{
	/** A report with its scheduling row, by report id and context id (ReportScheduler.findReport reads it too). */
	public static final String FIND_REPORT =
			" select " +
			" distinct CASE WHEN FSRT_INTE_CODE = 'ALL' THEN 'ALL' ELSE COALESCE(INTE_CODE,'ALL') END INTE_CODE," +
			"FSRP_TEMPLATE,FSRP_ID,FSRP_NAME,FSRP_SHORT_NAME,FSRP_GENERATOR_NAME,FSRP_REPEAT_TYPE, " +
			" FSRP_DEFAULT_TIME,FSRP_IS_ORIGINAL,FSRS_CTX_ID,FSRS_LAST_EXECUTION_START_TIME, " +
			" FSRS_LAST_EXECUTION_TIME,FSRS_LAST_EXECUTION_RESULT_ID,FSRS_LAST_EXECUTION_RESULT," +
			"FSRS_IS_EMPTY, " +
			" FSRS_RUNNING_STATE,FSRS_FILE_EXISTS,FSRS_NEXT_EXECUTION_TIME,FSRS_ALERT,FSRT_INLL_INIT_CODE,FSRT_INLL_INPR_CODE, " +
			" FSRS_INTERVAL, FSRS_TIME_UNITS, FSRS_MONTHDAY, FSRS_WEEKDAY, FSRS_HOUR, FSRS_MINUTES, FSRS_SECONDS, FSRS_START_TIME" +
			" from " +
			"PS_FSRS_REPORT_SCHEDULING,PS_FSRP_REPORTS, PS_FSRT_REPORT_APP_TIERS " +
			"LEFT OUTER JOIN PS_INTE_TECHNOLOGY ON (FSRT_INTE_CODE=INTE_CODE and INTE_DELETED='F') " +
			" WHERE " +
			"FSRS_FSRP_ID = FSRP_ID " +
			" AND FSRP_ID = ? " +
			" AND FSRS_CTX_ID = ? " +
			" AND FSRP_ID = FSRT_FSRP_ID ";

	/**
	 * Shared by all instances, whatever their language. It stays null until the first read
	 * succeeds.
	 */
	private static HashMap<Integer, String> s_reportNames = null;

	private String m_language;

	public ReportLister(String lang)
	{
		m_language = lang;
	}

	/** The report of a file name ("ctxId_reportId"), or null when there is none. */
	public Report getReport(String reportFileName) throws Exception
	{
		Connection con = PWUtil.getPWConnection();
		try
		{
			PreparedStatement pstmt = con.prepareStatement(FIND_REPORT);
			// The file name carries both keys of the scheduling row: the report id and the context
			// id.
			pstmt.setInt(1, ReportUtil.getReportId(reportFileName));
			pstmt.setInt(2, ReportUtil.getCtxId(reportFileName));
			ResultSet rs = pstmt.executeQuery();
			// Only the first row is used, and any further rows are not read.
			Report rep = rs.next() ? new Report(rs, m_language) : null;
			rs.close();
			pstmt.close();
			return rep;
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
	}

	/** Reads the ids and names of all reports again. */
	public static synchronized void initIds() throws Exception
	{
		// The names are read into a new map that is swapped in at the end, so a failed read keeps
		// the names there were.
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		Connection con = PWUtil.getPWConnection();
		try
		{
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("select FSRP_ID, FSRP_NAME from PS_FSRP_REPORTS");
			while (rs.next())
				names.put(rs.getInt(1), rs.getString(2));
			rs.close();
			stmt.close();
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
		s_reportNames = names;
	}

	/** The name (a dictionary key) of a report, or null, also while the warehouse cannot be read. */
	public static synchronized String getReportName(int reportId)
	{
		try
		{
			// The names are read on the first call only. After a failure, the next call tries
			// again.
			if (s_reportNames == null)
				initIds();
		}
		catch (Exception e)
		{
			ForesightLogger.log(e, ForesightLogger.SEVERE, "2510301", "Cannot read the report names from the Performance Warehouse.");
			return null;
		}
		// An id unknown at the last read gives null.
		return s_reportNames.get(reportId);
	}

	/** The id of the category of that name and technology. */
	public static String getCategoryId(String category, String tech) throws Exception
	{
		Connection con = PWUtil.getPWConnection();
		try
		{
			PreparedStatement pstmt = con
					.prepareStatement("select FSCA_ID from PS_FSCA_CATEGORIES where FSCA_NAME = ? and FSCA_INTE_CODE = ?");
			pstmt.setString(1, category);
			pstmt.setString(2, tech);
			ResultSet rs = pstmt.executeQuery();
			// No matching category throws. With several matches, the first row's id is returned.
			if (!rs.next())
				throw new Exception("No category " + category + " for the technology " + tech);
			String id = rs.getString(1);
			rs.close();
			pstmt.close();
			return id;
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
	}

	/** Whether the context has a report of that name and technology. */
	public boolean checkReportName(String ctxId, String tech, String name) throws Exception
	{
		Connection con = PWUtil.getPWConnection();
		try
		{
			PreparedStatement pstmt = con.prepareStatement("select FSRP_ID from PS_FSRP_REPORTS, PS_FSRS_REPORT_SCHEDULING, "
					+ "PS_FSRT_REPORT_APP_TIERS where FSRS_FSRP_ID = FSRP_ID and FSRT_FSRP_ID = FSRP_ID "
					+ "and FSRS_CTX_ID = ? and FSRT_INTE_CODE = ? and FSRP_NAME = ?");
			// The context id comes as text. A value that is not a number throws
			// NumberFormatException before the query runs.
			pstmt.setInt(1, Integer.parseInt(ctxId));
			pstmt.setString(2, tech);
			pstmt.setString(3, name);
			ResultSet rs = pstmt.executeQuery();
			boolean exists = rs.next();
			rs.close();
			pstmt.close();
			return exists;
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
	}

	/** Gives the role the listed reports in the application tier (or environment), instead of the ones it had. */
	public void insertRoleList(int appId, int roleId, ArrayList<String> reportIds) throws Exception
	{
		Connection con = PWUtil.getPWConnection();
		try
		{
			// The role's former reports in this context are deleted first, so the list replaces
			// them. An empty list leaves the role with none here.
			PreparedStatement pstmt = con.prepareStatement("delete from PS_FSRR_REPORT_ROLES where FSRR_ID = ? and FSRR_APP_ID = ?");
			pstmt.setInt(1, roleId);
			pstmt.setInt(2, appId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = con.prepareStatement("insert into PS_FSRR_REPORT_ROLES (FSRR_ID, FSRR_FSRP_ID, FSRR_APP_ID) values (?,?,?)");
			for (String reportId : reportIds)
			{
				pstmt.setInt(1, roleId);
				pstmt.setInt(2, Integer.parseInt(reportId));
				pstmt.setInt(3, appId);
				pstmt.executeUpdate();
			}
			pstmt.close();
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
	}

	/** "T" when the report is mailed after its runs, else "F". */
	public String getReportSendMail(Report rep) throws Exception
	{
		Connection con = PWUtil.getPWConnection();
		try
		{
			PreparedStatement pstmt = con.prepareStatement("select FSMP_SEND_FLAG from PS_FSMP_MAIL_REPORT_PROPERTIES "
					+ "where FSMP_CTX_ID = ? and FSMP_FSRP_ID = ?");
			pstmt.setInt(1, rep.getCtx_id());
			pstmt.setInt(2, rep.getID());
			ResultSet rs = pstmt.executeQuery();
			// No row, or any flag other than "T", counts as not mailed.
			String send = rs.next() && "T".equals(rs.getString(1)) ? "T" : "F";
			rs.close();
			pstmt.close();
			return send;
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
	}

	/** The names of the addresses that the report is mailed to. */
	public ArrayList<String> getReportMailAddresses(Report rep) throws Exception
	{
		ArrayList<String> names = new ArrayList<String>();
		Connection con = PWUtil.getPWConnection();
		try
		{
			PreparedStatement pstmt = con.prepareStatement("select FSMA_NAME from PS_FSML_MAIL_LIST, PS_FSMA_MAIL_ADDRESS "
					+ "where FSML_FSMA_ID = FSMA_ID and FSML_CTX_ID = ? and FSML_FSRP_ID = ?");
			pstmt.setInt(1, rep.getCtx_id());
			pstmt.setInt(2, rep.getID());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
				names.add(rs.getString(1));
			rs.close();
			pstmt.close();
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
		return names;
	}

	/**
	 * Mails the report to the named addresses ("T" in sendMail) or not, instead of what it had.
	 * Null addresses leave the distribution as it is.
	 */
	public void setReportAddresses(ArrayList<String> addresses, String sendMail, Report rep) throws Exception
	{
		// Null changes nothing, the send flag included. An empty list removes every address but
		// still writes the flag.
		if (addresses == null)
			return;
		Connection con = PWUtil.getPWConnection();
		try
		{
			// The address rows and the flag row are both deleted first, so the inserts below
			// replace them instead of adding to them.
			String[] deletes = { "delete from PS_FSML_MAIL_LIST where FSML_CTX_ID = ? and FSML_FSRP_ID = ?",
					"delete from PS_FSMP_MAIL_REPORT_PROPERTIES where FSMP_CTX_ID = ? and FSMP_FSRP_ID = ?" };
			for (String delete : deletes)
			{
				PreparedStatement pstmt = con.prepareStatement(delete);
				pstmt.setInt(1, rep.getCtx_id());
				pstmt.setInt(2, rep.getID());
				pstmt.executeUpdate();
				pstmt.close();
			}
			// The address is looked up by name inside the insert. A name with no address row
			// inserts nothing, and a name held by several rows inserts one row for each.
			PreparedStatement pstmt = con.prepareStatement("insert into PS_FSML_MAIL_LIST (FSML_FSMA_ID, FSML_FSMG_ID, "
					+ "FSML_FSMR_ID, FSML_CTX_ID, FSML_FSRP_ID) select FSMA_ID, NULL, NULL, ?, ? from PS_FSMA_MAIL_ADDRESS where FSMA_NAME = ?");
			for (String name : addresses)
			{
				pstmt.setInt(1, rep.getCtx_id());
				pstmt.setInt(2, rep.getID());
				pstmt.setString(3, name);
				pstmt.executeUpdate();
			}
			pstmt.close();
			pstmt = con.prepareStatement("insert into PS_FSMP_MAIL_REPORT_PROPERTIES (FSMP_CTX_ID, FSMP_FSRP_ID, FSMP_SEND_FLAG) values (?,?,?)");
			pstmt.setInt(1, rep.getCtx_id());
			pstmt.setInt(2, rep.getID());
			// Anything other than "T", null included, is stored as "F".
			pstmt.setString(3, "T".equals(sendMail) ? "T" : "F");
			pstmt.executeUpdate();
			pstmt.close();
		}
		finally
		{
			PWUtil.freePWConnection(con);
		}
	}
}
