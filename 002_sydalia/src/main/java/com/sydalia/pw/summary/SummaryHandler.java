package com.sydalia.pw.summary;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.pw.scheduler.SchedulerTask;
import com.sydalia.pw.scheduler.SchedulerTaskGroup;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs the PW summary process.
 *
 *  It goes through the PS_PWSC_SUMMARY_CONTROLLER table and compiles
 *  a list of the tables for which summaries need to be done, removing
 *  duplicates and replacing summary tables by their parent tables.
 *
 *  A summarization task is created for each table in the list, and
 *  the handler waits for all of them to finish. The result is
 *  reported in the job history.
 *
 *  SummaryHandler class is a subclass of ReusableTask, so it can be used 
 *  when activated as scheduled tasks
 */
public class SummaryHandler extends ReusableTask
{

    public static final String SUMMARY = "SUMMARY";


    // Flag to indicate "this" SummayHandler is currently running.
    public static boolean isRunning = false;

    // Offset from GMT (in hours), read at the start of each run and
    // passed to the summarization tasks.
    public static float hourDiff = 0;

    // Logger for this summarization process
    private Logger logger;

    // Used to select all the tables from PS_PWSC_SUMMARY_CONTROLLER table
    private String GET_TABLES = "SELECT DISTINCT PWSC_TABLE_NAME FROM PS_PWSC_SUMMARY_CONTROLLER";

    // Connection for this process
    Connection m_con = null;

    // ConnectionManager used in this process
    ConnectionManager cm = null;

    // Set when one of the summarization tasks failed
    private boolean summaryFailed = false;

    // The summarization tasks of this process
    private SchedulerTaskGroup tasksGroup = null;

 

    public static void main( String[] args )
    {
        isRunning = true;

        try
        {
            // Runs one summary cycle directly with fixed schedule values, job group 5 and the
            // SUMMARY thread group, then exits the JVM with status 0.
            SummaryHandler sum = new SummaryHandler( -1, -1, 55, 0,
                                                     "HOUR" , 1, 5, SUMMARY, -1, JobGroup.produce( 5 ) );
            sum.runSummaryHandler();

            // Reached only when runSummaryHandler returns; on an exception the flag stays set and
            // the process does not call System.exit.
            isRunning = false;
            System.exit(0);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }


    /**
     * Keeps whatever job group ReusableTask sets up, because this constructor takes none.
     */
    public SummaryHandler( int weekDay , int hourOfDay , int minutesOfHour ,
                           int secondsOfHour , String cycleInterval ,
                           int numOfIntervals , int alarmId ,
                           String threadGroup , int priority )
    {
        super( weekDay , hourOfDay , minutesOfHour , secondsOfHour ,
               cycleInterval , numOfIntervals , alarmId , threadGroup ,
               priority );


        logger = LogService.loadLogger( "com.sydalia.pw.summary" , null ,
                                        "PW" , "FP" , null , null , false ,
                                        null , InstanceServersController
                                        .getInstance() );
        tasksGroup = new SchedulerTaskGroup();

    }


    public SummaryHandler( int weekDay , int hourOfDay , int minutesOfHour ,
                           int secondsOfHour , String cycleInterval ,
                           int numOfIntervals , int alarmId ,
                           String threadGroup , int priority ,
                           JobGroup jobGroup )
    {
        super( weekDay , hourOfDay , minutesOfHour , secondsOfHour ,
               cycleInterval , numOfIntervals , alarmId , threadGroup ,
               priority );

        logger = LogService.loadLogger( "com.sydalia.pw.summary" , null ,
                                        "PW" , "FP" , null , null , false ,
                                        null , InstanceServersController
                                        .getInstance() );

        tasksGroup = new SchedulerTaskGroup();

        // A null job group leaves the inherited m_jobGroup unchanged instead of clearing it.
        if ( jobGroup != null )
        {
            m_jobGroup = jobGroup;
        }

    }


    /**
     * Used to run this SummaryHandler directly.
     */
    public synchronized void runSummaryHandler()
    {

        Statement stmt = null;
        ResultSet rset;
        String tableName;
        JobHistory defaultJh = null;
        // Statistics tables from PWSC_SUMMARY_CONTROLLER referencing SUMMARY tables
        HashSet summaryTables;

        try
        {

            cm = ConnectionManager.getInstance();
            m_con = cm.getConnection( "pw" );
            // Auto-commit is turned off on the shared "pw" connection; commits and rollbacks are
            // left to the code that uses it.
            m_con.setAutoCommit( false );
           
            logger.fine( "Starting Summary process...." );

            // Get the difference from GMT time (in hours) for this machine
            hourDiff = HourOfOffSet.getHourOfOffSet();

            // DDML reader for the pw schema
            DdmlFilesReader dm = DdmlFilesReader.getInstance( "pw" );


            // Create new general JobHistory entry. (with general summary info)
            defaultJh = (m_jobGroup.getNewJobHistory( -1 ,
                                                      "SUMMARY HANDLER" , SUMMARY ));

            stmt = m_con.createStatement();

            // Get the statistics tables out of PWSC_SUMMARY_CONTROLLER table.
            rset = stmt.executeQuery( GET_TABLES );
            summaryTables = new HashSet();

            // Filter out the SUMMARY tables
            while ( rset.next() )
            {
                tableName = rset.getString( 1 );

                // in case it is an archive table extract the table name
                if ( tableName.indexOf( "^" ) > 0 )
                {
                    tableName = tableName.substring( 0, tableName
                                                     .indexOf( "^" ) );
                }

                // Lookup without refresh, only to classify the table; the current definition is
                // fetched again later with refresh set to true.
                Table t = dm.getTable( tableName , false );

                // the summarize table methods depend
                // on the parent table methods
                if ( t instanceof SummaryTable ) {
                    t = ((SummaryTable) t).getParentTable();
                }

                // Unknown names, and summary tables without a parent, are logged and skipped; the
                // rest of the run goes on.
                if ( t != null )
                {
                    // The set removes duplicates, so a parent that is reached through several
                    // summary tables gets only one task.
                    summaryTables.add( t );
                }
                else
                {
                    logger.log( Level.WARNING , "2000391" ,
                                new String[] { tableName } );
                }
            } // end while
            stmt.close();
            rset.close();

            // The run depends on every table in the set being a StatisticsTable, because each one
            // is cast for its task.
            for ( Iterator i = summaryTables.iterator(); i.hasNext(); )
            {
                Table t = (Table) i.next();
                tableName = t.getName();

                // Get the most updated table
                t = dm.getTable( tableName , true );

                // Every task gets the same hourDiff, the one read at the start of this run.
                SummarizeTable st = new SummarizeTable( m_alarmId ,
                        (StatisticsTable) t , hourDiff , m_threadGroup ,
                        m_jobGroup, m_runsTime );
        
                // Tasks are keyed by table name; the set above keeps these keys unique.
                tasksGroup.addTask( ((StatisticsTable) t).getName() , st );
            }


            // Wait until all tasks have finished their job, and collect their job histories.
            getTasksJobHistories();

            // Check if summarization handler failed, if so update
            // summary job as failed.
            if ( summaryFailed )
                defaultJh.updateJobFailed( "Summary failed. see log for additional information" );
            else
                defaultJh.finishJob();

            // m_jobHistoryId holds the job history id of the last failed task that was found, or 0
            // if none failed in a cycle started by runTask.
            logger.fine( "finished with job history: " +
                          m_jobHistoryId );

            // Free connection for this processs
            cm.freeConnection( "pw" , m_con );

            logger.fine( "The Summary process successfully ended" );
        }
        catch ( Exception e )
        {
            logger.log( Level.SEVERE , "2000331" , null , null , e );
             // Only the exception path clears the running flag here; the normal path leaves it to
             // the caller.
             isRunning = false;

            try
            {
                logger.fine( "failed with job history: " + m_jobHistoryId );

                if ( defaultJh != null )
                {
                    defaultJh.updateJobFailed( "Summary failed. see log for additional information" );
                }

                if ( stmt != null )
                {
                    stmt.close();
                }
            }
            catch ( Exception ex )
            {
                logger.log( Level.SEVERE , "2000334" , null , null , ex );
            }

            // Free connection for this processs
            cm.freeConnection( "pw" , m_con );

            // Clear this objects pool, for next cycle
            tasksGroup.removeAllTasks();
        }
    }




    /**
     * Wait for the summarization task to finish,
     * and log their job histories and update JobHistoryId
     *
     */
    private void getTasksJobHistories()
    {

        // Blocks until every task added in this cycle has finished, so the failure flags read
        // below are final.
        tasksGroup.waitForTasks();

        Iterator tasks = tasksGroup.getTaskIterator();

        while ( tasks.hasNext() )
        {
            // Every task in the group must be a SummarizeTable; runSummaryHandler adds nothing
            // else.
            SummarizeTable st = (SummarizeTable) tasks.next();

            // Check to see if summarization task failed.
            if ( st.summaryFailed() )
            {
                // update the job Id as failed.
                m_jobHistoryId = st.getJobHistoryId();
                summaryFailed = true;
            }
        }

        // The whole group is checked, so summaryFailed is set if any task failed, not only the
        // first one.
        tasks = null;

        // Clear this objects pool, for next cycle
        tasksGroup.removeAllTasks();
    }


    /**
     *  All Classes that extend ReusableTask MUST implement runTask().
     *  Performs the main functionality of this class
     */
    public void runTask()
    {

        try
        {
            // reset JobHistoryId each cycle
            m_jobHistoryId = 0;
            summaryFailed = false;

         runSummaryHandler();
        }
        catch( Exception e)
        {
            logger.log( Level.SEVERE , "2000331" , null , null , e );
            //Clear all the tasks; next cycle
            tasksGroup.removeAllTasks();
        }
    }
}
