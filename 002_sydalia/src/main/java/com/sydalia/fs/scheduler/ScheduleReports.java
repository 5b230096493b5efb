package com.sydalia.fs.scheduler;

import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.multiThreads.mts.MTSManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * <p>Title: ScheduleReports </p>
 * <p>Description: ScheduleReports </p>
 * <p/>
 */
public class ScheduleReports
{
    private MTSManager m_am = null;

/**
 * Passes every scheduled report to the report scheduler's task manager, keyed as the scheduler
 * adds it: report id, a space and context id; e.g. report 12 in context 3 gives key "12 3".
 */
public void run() {
    Connection conn = null;
    Statement stmnt = null;
    ResultSet res;
    try {
        String repId,ctxId;
	    m_am = ReportScheduler.getInstance().getMTS();
	    conn = PWUtil.getPWConnection();
	    stmnt = conn.createStatement();
        res = stmnt.executeQuery("select FSRS_FSRP_ID, FSRS_CTX_ID from PS_FSRS_REPORT_SCHEDULING");
	    while (res.next()) {
                repId = "" + res.getInt(1);
                ctxId = "" + res.getInt(2);
                m_am.resample(repId + " " + ctxId);
	    }
        res.close();
	    stmnt.close();
    } catch (Exception e) {
	    e.printStackTrace();
    } finally {
        try {
            if (stmnt != null)
                stmnt.close();
            if (conn != null)
                PWUtil.freePWConnection(conn);
        } catch (Exception exp) {}
    }
}

/**
 * <p>Title: main </p>
 * <p>Description: main </p>
 * <p/>
 *
 * @param args
 */

public static void main(String[] args) {
    ScheduleReports scheduleReports = new ScheduleReports();
    scheduleReports.run();
	System.exit(0);
    }
}
