/*
 * Runnable job that rebuilds the downtime calendar. It first deletes calendar rows older than the
 * history window, then loads all rules as the admin user and regenerates the calendar up to a
 * target time. The whole update runs inside DTMonitor's critical section, which is released in
 * finally. The update is skipped when MainThread.handleMainScheduledTask returns false.
 */
package com.sydalia.infra.downtime;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.downtime.rule.DTRules;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.time.PsDateFormat;

public class DTUpdater implements Runnable
{
  public static boolean updateRunning = false;

  public DTUpdater()
  {
  }

  public void run()
  {
    try
    {
      // The scheduled run passes null for both the target time and the database proxy.
      update(null, null);
    }
    catch (Throwable ex)
    {
      // Any Throwable is logged as a warning instead of escaping run().
      DTLogger.logWarning(ex, "1001402");
    }
  }

  public void update(DTTime toTime, DbProxy db) throws PssInternalException
  {
    DTMonitor.enterCritical();
    try
    {
      if (!MainThread.handleMainScheduledTask())
        return;

      // delete all old calendars not in range
      long fromTime = System.currentTimeMillis() - DTTime.getHistoryTime();

      String timeStr = PsDateFormat.formatGMTNoMilliseconds(fromTime);

      Parameters parms = new Parameters();

      parms.setParameter("time", timeStr);

      DTUtils.runQuery("DeleteOldCalendar", parms);

      // Rules are built under the key of the user named "admin".
      int adminUserId = Users.loadUserByName("admin", true).getKey();
      DTRules rules = new DTRules(adminUserId);
      rules.loadAll();
      rules.updateCalendar(toTime, db);
    }
    finally
    {
      DTMonitor.leaveCritical();
    }
  }

}
