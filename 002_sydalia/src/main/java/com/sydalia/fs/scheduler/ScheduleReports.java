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
 * Passes every scheduled report to the task manager keyed by report id followed by context id;
 * e.g. report 12 in context 3 gives key "123".
 */
public void run() {
    Connection conn = null;
    Statement stmnt = null;
    ResultSet res;
    try {
        String repId,ctxId;
	    conn = PWUtil.getPWConnection();
	    stmnt = conn.createStatement();
        res = stmnt.executeQuery("select FSRS_FSRP_ID, FSRS_CTX_ID from PS_FSRS_REPORT_SCHEDULING");
	    while (res.next()) {
                repId = "" + res.getInt(1);
                ctxId = "" + res.getInt(2);
                // m_am is never assigned here, so this call depends on it being set before run.
                m_am.resample(new String(repId + ctxId));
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
