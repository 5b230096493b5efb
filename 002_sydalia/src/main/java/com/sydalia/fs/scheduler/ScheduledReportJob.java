/*
 * Schedules one report in one context as a Task. It computes the next run time from the schedule
 * fields, stores it in PS_FSRS_REPORT_SCHEDULING, runs the report when execute is called, and
 * reports the following run through nextScheduleTime. timeUnits picks the schedule: 0 runs once, 1
 * to 4 repeat every interval hours, days, weeks or months, and 7 has no run time.
 * setScheduledReportJob fills the ids and scheduledRun that execute and advanceTaskTime later
 * read. A static table holds failure counts shared by all jobs.
 */
package com.sydalia.fs.scheduler;

import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.shared.ReportSchedulerException;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.ReportLangUtil;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.multiThreads.mts.MTSManager;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.time.DateUtil;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class ScheduledReportJob extends Task {

    /**
     * Parameters in order are the running state, the report id for the subquery, the report id and
     * the context id; FSRS_IS_EMPTY becomes F when the report's FSRP_IS_ORIGINAL is N and T
     * otherwise.
     */
    public static final String UPDATE_STATUS_TO_SCHEDULED_TABLE =
            " update PS_FSRS_REPORT_SCHEDULING SET  FSRS_RUNNING_STATE = ? ,  FSRS_LAST_EXECUTION_RESULT_ID = 0 , "+
            " FSRS_IS_EMPTY = (SELECT distinct {pss decode (FSRP_IS_ORIGINAL,'N','F','T')} from PS_FSRP_REPORTS WHERE FSRP_ID= ?) "+
            " WHERE FSRS_FSRP_ID = ?  AND FSRS_CTX_ID = ? ";

    /**
     * Parameters in order are the next time, the report id and the context id, bound in that order
     * in setScheduledReportJob.
     */
    public static final String UPDATE_NEXT_EXECUTION_TIME = " update PS_FSRS_REPORT_SCHEDULING" +
                                                            " SET FSRS_NEXT_EXECUTION_TIME = ?" +
                                                            " WHERE FSRS_FSRP_ID = ?" +
                                                            " AND FSRS_CTX_ID = ?";

    private static final int SUCCESSFUL = 0;
    private static final int FAILED = 1;

    public static final String RUNNING="RUNNING";
    /**
     * Counts are keyed by the two argument strings joined with no separator and are shared by
     * every job in the JVM.
     */
    private static Hashtable<Object,Integer> retryes = new Hashtable<Object,Integer>();

    private String repId;
    private String ctxId;
    /**
     * Holds the next planned run; it is null for timeUnits 7 and Long.MAX_VALUE after a one-time
     * job has started, and advanceTaskTime turns both into Long.MAX_VALUE.
     */
    private Timestamp scheduledRun = null;
    /* time units properties */
    protected int timeUnits = 0;
    /**
     * Number of timeUnits steps added each time a run falls behind the current time.
     */
    protected int interval = 0;
    protected int weekDay = 0;
    protected int monthDay = 0;

    /**
     *
     * @param p_repId
     * @param p_ctxId
     * @param p_monthDay
     * @param p_weekDay
     * @param p_hour
     * @param p_minutes
     * @param p_seconds
     * @param p_timeUnits
     * @param p_interval
     * @param p_startDate
     */
    public ScheduledReportJob(String p_repId,
                           String p_ctxId,
                           int p_monthDay,
                           int p_weekDay,
                           int p_hour,
                           int p_minutes,
                           int p_seconds,
                           int p_timeUnits,
                           int p_interval,
                           Timestamp p_startDate)  {
        // The task name joins the ids, e.g. context 3 and report 12 give FS-ScheduledReport(3_12).
        super("FS-ScheduledReport(" + p_ctxId + "_" + p_repId + ")");
        setScheduledReportJob(p_repId, p_ctxId, p_monthDay, p_weekDay, p_hour, p_minutes, p_seconds, p_timeUnits, p_interval, p_startDate);
    }

    /**
     *
     * @param p_repId
     * @param p_ctxId
     * @param p_monthDay
     * @param p_weekDay
     * @param p_hour
     * @param p_minutes
     * @param p_seconds
     * @param p_timeUnits
     * @param p_interval
     * @param p_startDate
     */
    public void setScheduledReportJob(String p_repId,
                           String p_ctxId,
                           int p_monthDay,
                           int p_weekDay,
                           int p_hour,
                           int p_minutes,
                           int p_seconds,
                           int p_timeUnits,
                           int p_interval,
                           Timestamp p_startDate)  {

        // getNextRun can return a time before now; the loop below moves it forward.
        scheduledRun = getNextRun(p_repId, p_ctxId, p_monthDay, p_weekDay, p_hour, p_minutes, p_seconds, p_timeUnits, p_interval, p_startDate);

        repId = p_repId;
        ctxId = p_ctxId;
        timeUnits = p_timeUnits;
        interval = p_interval;
        weekDay = p_weekDay;
        boolean updateNextTime=false;
         if (p_timeUnits != 7) {
             long now =0;
             // With a start date, runs are rolled forward to that date instead of to the current
             // time.
             if (p_startDate==null) {
                  now = I3Time.getTime();
             } else {
                  now = p_startDate.getTime();
             }
            Calendar c = new GregorianCalendar();
            c.setTime(scheduledRun);
             // Each pass adds one interval until the run is no longer before now, e.g. daily at
             // 09:00 checked at 10:30 gives today at 09:00, then one day is added to give tomorrow
             // at 09:00. The calendar c keeps the running total across passes.
             while (scheduledRun.before(new Timestamp(now))) {

              // A one-time job moves straight to now in a single pass.
              if(p_timeUnits== 0){
                  scheduledRun = new Timestamp(now);
              }
              else{
               if (p_timeUnits== 3) {
                       c.add(Calendar.WEEK_OF_YEAR,p_interval);
               } else if(p_timeUnits==2){
                       // Adding to DAY_OF_WEEK moves the date by whole days and crosses into the
                       // next week when needed.
                       c.add(Calendar.DAY_OF_WEEK,p_interval);
               }else if(p_timeUnits==1){
                   c.add(Calendar.HOUR_OF_DAY,p_interval);
               }
                else if (p_timeUnits== 4) {
                   c.add(Calendar.MONTH,p_interval);
               }
             scheduledRun = new Timestamp(c.getTime().getTime());
              }
             updateNextTime=true;
             }
         }
        //update next execution time in DB
        if(updateNextTime || p_timeUnits==7){
         Connection con = null;
         PreparedStatement pstmt = null;

         try {
             con = PWUtil.getPWConnection();
             pstmt = con.prepareStatement(  UPDATE_NEXT_EXECUTION_TIME  );

             int i=0;
             PWUtil.setTimestamp(pstmt, ++i, scheduledRun);
             pstmt.setInt(++i, Integer.parseInt(p_repId));
             pstmt.setInt(++i, Integer.parseInt(p_ctxId));

             pstmt.executeUpdate();

         }
         catch (SQLException e) {
             // Failures are logged and not rethrown, so the job keeps its computed scheduledRun
             // even when the row was not updated.
             ForesightLogger.log(e, ForesightLogger.CONFIG,"2510150","Encountered an error while updating report execution time.",null);
           } catch (ConnectionPoolException e) {
             ForesightLogger.log(e, ForesightLogger.CONFIG,"2510150","Encountered an error while updating report execution time.",null);
           } catch (Exception e) {
             ForesightLogger.log(e, ForesightLogger.CONFIG,"2510150","Encountered an error while updating report execution time.",null);
           } finally {
               try {
                   if(pstmt != null){
                       pstmt.close();
                   }
                   // The connection is handed back through freePWConnection even after a failed
                   // update, and errors while closing are ignored.
                   PWUtil.freePWConnection(con);
               }
               catch (Exception e) { }
           }
        }
    }

    /**
     *
     * @param repId
     * @param ctxId
     * @param monthDay
     * @param weekDay
     * @param hour
     * @param minutes
     * @param seconds
     * @param timeUnits
     * @param interval
     * @param startDate
     * @return Timestamp
     */
    public static Timestamp getNextRun(String repId,
                           String ctxId,
                           int monthDay,
                           int weekDay,
                           int hour,
                           int minutes,
                           int seconds,
                           int timeUnits,
                           int interval,
                           Timestamp startDate) 
    {
      // The ids do not enter the computation; this overload only forwards to the one below.
      return getNextRun(monthDay, weekDay, hour, minutes, seconds, timeUnits, interval, startDate);
    }

    /**
     *
     * @param monthDay
     * @param weekDay
     * @param hour
     * @param minutes
     * @param seconds
     * @param timeUnits
     * @param interval
     * @param startDate
     * @return Timestamp
     */
    public static Timestamp getNextRun(int monthDay,
                           int weekDay,
                           int hour,
                           int minutes,
                           int seconds,
                           int timeUnits,
                           int interval,
                           Timestamp startDate)
    {
      // A one-time job with no start date gets the largest timestamp, which advanceTaskTime never
      // moves, so it never comes due.
      if ((timeUnits == 0) && (startDate == null)) {
         return new Timestamp(Long.MAX_VALUE);
      }
      if (timeUnits == 7) {
        return null;
      }
      Timestamp startTime = null;
      Calendar c = new GregorianCalendar();
      // Without a start date the calendar keeps the current time it was created with.
      if (startDate != null) {
          c.setTimeInMillis(startDate.getTime());
      }
      // The zone is set after the instant, so the instant is kept and the fields below are read
      // and set in HourOfOffSet's zone.
      c.setTimeZone(HourOfOffSet.getTimezone());
      // Seconds and milliseconds are zeroed for every unit, so runs fall on whole minutes.
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND,0);

      if(timeUnits== 4)
      {
          // The day is clamped to the month's length, e.g. a monthDay of 31 in a 30-day month
          // gives the 30th.
          c.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
          c.set(Calendar.HOUR_OF_DAY,hour);
          c.set(Calendar.MINUTE,minutes);
      }
      else if(timeUnits== 3)
      {
         // weekDay is reduced modulo 7 before it is set as the Calendar day of the week.
         c.set(Calendar.DAY_OF_WEEK,weekDay%7);
         c.set(Calendar.HOUR_OF_DAY,hour);
         c.set(Calendar.MINUTE,minutes);
      }
      else if(timeUnits == 2)
      {
         c.set(Calendar.HOUR_OF_DAY,hour);
         c.set(Calendar.MINUTE,minutes);
      }
      else if(timeUnits == 1)
      {
         // Hourly runs keep the start hour and set only the minute.
         c.set(Calendar.MINUTE,minutes);
      }
      // The result may lie before now; setScheduledReportJob and advanceTaskTime move it forward.
      startTime = new Timestamp(c.getTime().getTime());
      return startTime;
    }

    /**
     * This is runnable which will run what ever report we need to run...
     * do not let any exceptions out of it.
     */
    public void execute()  {
        String error_message = null;
        int exec_result=0;
        String reportName = null;
        long startTime = 0;
         boolean started = false;
        try
        {

         // Taken before any work starts and passed to updateJobLastTime as the start of this
         // execution.
         startTime = I3Time.getTime();
         //running report...
         reportName = ReportUtil.reportFileName(ctxId, repId);

         ForesightLogger.log(ForesightLogger.DEBUG, "2510217", "Executing the following scheduled report: "+reportName,new Object[]{reportName});

         // Get Report Language
         String language = ReportLangUtil.getReportLanguage();

         //template
         ParameterList params = ParameterList.getParameters(ctxId, repId, "refresh",language);

         // check if report is already running
         started = ReportScheduler.getInstance().startJob(repId,ctxId);
         // startJob keeps the same report and context from running twice at once. The parameters
         // above are fetched first, so an error there leaves started false and nothing is
         // recorded.
         if(!started){
            // report is already running, ignore this one and stop trying.
            ForesightLogger.log(ForesightLogger.WARN, "2510222", "Report "+reportName+" is already running. Scheduled execution cancelled.",new Object[]{reportName});
         }else{
          params.save();
          ForesightLogger.log(ForesightLogger.DEBUG, "2510218", "Execution of the scheduled report "+reportName+" has finished.",new Object[]{reportName});
         }

      }
      catch(SQLException e)
      {
         error_message = e.getMessage();
         // The SQL error code becomes the stored execution result.
         exec_result = e.getErrorCode();
         ForesightLogger.log(e, ForesightLogger.SEVERE, "2510219", "Encountered an error while executing the following scheduled report: "
                 +reportName,new Object[]{reportName});
       }
      catch (Exception e)
      {
         error_message = e.toString();
         // Any other exception is stored as result 1.
         exec_result = 1;
         ForesightLogger.log(e, ForesightLogger.SEVERE, "2510219", "Encountered an error while executing the following scheduled report: "
                 +reportName,new Object[]{reportName});
       }
       catch (Error e) {
          // An Error is only logged, so the result stays 0 and the message stays null when it is
          // recorded.
          ForesightLogger.log(e, ForesightLogger.SEVERE, "2510219", "Encountered an error while executing the following scheduled report: "
                 +reportName,new Object[]{reportName});
       }
       finally {
            // Runs on every outcome: the result is recorded only when startJob succeeded, and the
            // failure count for this context and report is cleared either way.
            handleFirstTime(error_message, exec_result, startTime, started);
            resetCount(ctxId,repId);
       }
    }

    private void handleFirstTime(String error_message, int exec_result, long startTime, boolean started) {
      try {
            // A one-time job is pushed to Long.MAX_VALUE only after a started run, so a run
            // cancelled because the report was busy stays due.
            if(started){
             if(timeUnits==0){
             // set it to max so next time will not be selected
             scheduledRun = new Timestamp(Long.MAX_VALUE);
             }
            // A ReportSchedulerException here is swallowed, so execute lets nothing out from its
            // finally block.
            ReportScheduler.getInstance().updateJobLastTime(repId, ctxId, exec_result, error_message,  startTime);
         }
      } catch (ReportSchedulerException re) {
      }
    }

    /**
     *
     * @return long
     */
    public long nextScheduleTime() {
         // Returned unchanged when advanceTaskTime throws for an illegal time unit.
         long nextRun = Long.MAX_VALUE;

          try{
             // find next schedulable time stamp
              nextRun = advanceTaskTime();
         } catch (SchedulerException e)  {
              ForesightLogger.log(e, ForesightLogger.SEVERE, "2510219", "Unable to execute scheduled report: "
                 +repId+ctxId,new Object[]{repId+ctxId});
         }
         return nextRun;
    }

    long advanceTaskTime() throws SchedulerException {
        // Uses the task manager's clock, while setScheduledReportJob uses I3Time.
        long now =  MTSManager.getTime();
        if (scheduledRun == null) {
            return Long.MAX_VALUE;
        }
        // Same catch-up as in setScheduledReportJob but done with DateUtil; a time equal to now is
        // not moved.
        while (scheduledRun.getTime()<now) {
             switch (timeUnits ){
                 case 0:
                     // A one-time job is set to now in place, which ends the loop at once.
                     scheduledRun.setTime(now);
                     break;
                 case 1:
                     scheduledRun = DateUtil.addHours(scheduledRun, interval);
                     break;
                 case 4:
                   scheduledRun = DateUtil.addMonths(scheduledRun, interval);
                   break;
                case 3:
                   scheduledRun = DateUtil.addWeeks(scheduledRun, interval);
                   break;
                case 2:
                   scheduledRun = DateUtil.addDays(scheduledRun, interval);
                   break;
                 // Reached by units outside 0 to 4; timeUnits 7 does not get here because its
                 // scheduledRun is null.
                 default:
                     throw new SchedulerException("Time units "+ timeUnits+" not legal ");
             }
         }
         return scheduledRun.getTime();
     }


    /**
     *
     * @param ctx_id
     * @param jobName
     * @return int
     */
    public static int errCount(String ctx_id,String jobName){
         // A missing key means no failures so far and gives 0; each read also logs the count at
         // DEBUG.
         Object tmp = retryes.get(ctx_id + jobName);
         int result = 0;
         if(tmp != null){
           result = ((Integer)tmp).intValue();
         }
        ForesightLogger.log(ForesightLogger.DEBUG, "2510220", result+" retries of the scheduled report "+jobName+" has failed.",new Object[]{new Integer(result),jobName});
        return result;
    }

    /**
     *
     * @param env_name
     * @param jobName
     */
    public static void incCount(String env_name,String jobName){
         // Reads through errCount, so each increment logs the old count; the first failure stores
         // 1.
         retryes.put(env_name+jobName, new Integer(errCount(env_name,jobName) +1));
    }

    /**
     *
     * @param env_name
     * @param jobName
     */
    public static void resetCount(String env_name,String jobName){
        // Removing the key brings errCount back to 0.
        retryes.remove(env_name+jobName);
    }

   public Timestamp getScheduledRun() {
    return scheduledRun;
  }
}
