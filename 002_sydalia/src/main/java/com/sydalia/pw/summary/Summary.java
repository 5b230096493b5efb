/*
 * Aggregates the rows of one source table into a coarser destination table for one instance, by
 * building a single INSERT … SELECT with placeholders and running it once per time slice. The
 * constructor resolves both table definitions, reads recovery and start state through a
 * TimestampRangeManager, and builds the statement text. performSummary then works out the data
 * window, lets the subclass pick each slice through setCurrentDataTimestamps, and runs
 * executeSummary until the slice end passes m_dataEndTime. Progress is recorded in the job
 * history, the timestamp controller and the range manager. Subclasses supply the bucket
 * boundaries, FROM clause, HG filter and average expressions. A static top-N map decides whether
 * identifiers are ranked and the tail folded into an other value.
 */
package com.sydalia.pw.summary;

import com.sydalia.pw.common.TableFilterHolder;
import com.sydalia.pw.common.TableFilterLine;
import com.sydalia.pw.common.TableFilterTable;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.loader.LoadController;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.pw.TimestampController;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class is used for performing summary.
 */
public abstract class Summary  {
   
   
   /**
    * Static, so it is shared by every summary instance and by the static top-N methods
    * getTopNvalue and setTopnMap.
    */
   protected static Logger m_logger =  LogService.loadLogger("com.sydalia.pw.summary", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());
   
   /**
    * Start of the received-time window. It comes from the stored range state, or else from the
    * source table's earliest received timestamp minus one hour. executeSummary binds it at two
    * placeholders.
    */
   protected Timestamp m_startReceivedTime         = null;  
   /**
    * End timestamp of the destination table's range, or lastEndTime(m_dataStartTime) when none is
    * stored. Its endTime() is bound as the lower limit on data timestamps inside the first
    * received window.
    */
   protected Timestamp m_endDataDstTime            = null;  
   /**
    * Start of the data to summarize, taken from the timestamp controller, or from the stored start
    * in recovery. When it is null, no summary runs.
    */
   protected Timestamp m_dataStartTime             = null;  
   /**
    * Last bucket end that may be summarized in this run; the slice loop in performSummary stops
    * once a slice ends after it.
    */
   protected Timestamp m_dataEndTime               = null;  
   
   /**
    * Bounds of the slice currently being summarized, set by the subclass. performSummary sets them
    * back to null after the loop.
    */
   protected Timestamp m_currentDataStartTime      = null;  
   protected Timestamp m_currentDataEndTime        = null; 
   
   /**
    * Every path shown sets this to true. It gates setDataTimestamps and the summary loop.
    */
   protected boolean m_instanceHasLicence          = true;  
   
   protected Connection m_con;
   protected TimeRangeTableManager m_selectTrtm = null;
   protected TimeRangeTableManager m_insertTrtm = null;
   protected TimestampRangeManager m_timeManager = null;
   protected String m_dbType = null;

   /**
    * Running total over all slices of this run. Any positive value makes the run update the
    * controller and the range manager instead of only ending the timestamps.
    */
   private int m_rowsInserted = 0;
   /**
    * Set to false in two cases: the source table has no received rows for the instance, or the
    * controller holds no start entry. Either way performSummary finishes the job without
    * inserting.
    */
   protected boolean m_summaryNeeded = true;
   
   protected JobHistory m_jh = null;
   protected int m_alarmId = 0;
   
   /**
    * Public so that callers can read whether the run failed; every failure path sets it before
    * rethrowing or returning.
    */
   public boolean m_jobFailed = false; // set to TRUE if this job fails
   /**
    * Statement built once by the constructor. Its placeholder order must match the bind positions
    * used in executeSummary.
    */
   protected String m_insertText = null;
   protected String m_tablePrefix = null;
   protected String m_summaryRank = null;
   /**
    * Hour shift applied to source timestamps before bucketing. getLevelDate multiplies it by 60,
    * so 2.5 becomes the text 150.0 minutes.
    */
   protected float m_hourDiff = 0;
   
   protected DdmlFilesReader m_ddml = null;
   protected Table m_sumTable = null;
   protected Table m_insertTable = null;
   /**
    * Diagnostic values collected during a run; logErrorProperties writes the whole map as one log
    * entry.
    */
   protected HashMap<String,Object>    m_errorInformationProps       = new HashMap<String,Object>();
   
   protected SummaryRegistryDelay m_srd = SummaryRegistryDelay.getInstance();
   /**
    * Starts at 0. setDataTimestamps subtracts it, in hours, from the current time before taking
    * the data end bucket.
    */
   protected int                   m_hoursDelay                  = 0;
   /**
    * One entry per CONTINUED or NOT_ENDED column, in the order their placeholders appear in the
    * statement. getSelectStatement appends to it, and executeSummary binds each entry right after
    * the CURR_DATE parameter.
    */
   protected ArrayList<String> m_specialCols = new ArrayList<String>();
   
   /**
    * Text after the last underscore of the source table name, for example D for a table named
    * A_B_D; getLevelDate passes it as the from-level.
    */
   protected String m_fromSumLevel = null;
   /**
    * Same suffix taken from the destination table name, used as the target level in the date
    * grouping.
    */
   protected String m_sumLevel = null;
   
   /**
    * Processing time of this run. It is bound as CURR_DATE and as the exclusive upper bound on
    * received timestamps. It can be pulled back to the loader's start or, in recovery, replaced by
    * the stored end received time.
    */
   protected Timestamp  m_now      = new Timestamp(I3Time.getTime());
   protected TimestampController m_tc = TimestampController.getInstance();
   /**
    * Set by getStartTimestamp in recovery so that the next setDataTimestamps call keeps the stored
    * start instead of asking the controller; that call clears it again.
    */
   private boolean m_continueRun = false;
   /**
    * Stays true for the whole run once recovery is detected; both perform methods return it.
    */
   private boolean m_inRecovery = false;   
   
   /**
    * Stays null when the factory gives no handler for the destination table, and then partition
    * creation is skipped.
    */
   private PartitionHandler m_ph = null;
   
   protected JobGroup m_jobGroup = null;
   
   /**
    * Recomputed by each getSelectStatement call; chooses between the ranked and the plain
    * statement.
    */
   private boolean rankThisTable = false;
   /**
    * Keys have the form technology_instance_level, with values being the stored top-N counts;
    * setTopnMap clears and reloads it.
    */
   private static HashMap<String,Integer> m_topnMap = new HashMap<String,Integer>();
   /**
    * Loads every top-N row; setTopnMap reads the four columns by name.
    */
   public static final String GET_ALL_TOP_N = "SELECT PWSN_TECHNOLOGY,PWSN_PWII_ID,PWSN_SUMMARY_LEVEL,PWSN_TOP_N FROM PS_PWSN_SUMMARY_INFORMATION";
   
   protected boolean m_ignoreSqlErrorNumber547 = true;
   
   /**
    * Constructor
    * @param selectTrtm the range manager of the source table
    * @param insertTrtm the range manager of the destination table
    * @param con the connection
    * @param alarmId the alarm id
    * @param hourDiff the hour difference
    * @param jobGroup the fp recovery job group
    */   
   public Summary(TimeRangeTableManager selectTrtm, TimeRangeTableManager insertTrtm, Connection con,
             int alarmId, float hourDiff, JobGroup jobGroup) throws SQLException, PssInternalException {

      // All of these fields must be set before the calls below, which use the connection and both
      // range managers.
      m_insertTrtm = insertTrtm;
      m_selectTrtm = selectTrtm;
      m_con = con;  
      m_alarmId = alarmId;
      m_hourDiff = hourDiff;
      m_jobGroup = jobGroup;
      
      m_instanceHasLicence = true;        
      
      ((ConnectionTimestamp)con).setActivatePres(true);

      // lastIndexOf returns -1 when there is no underscore, so then the whole table name is used
      // as the level.
      m_sumLevel = insertTrtm.getTableName().substring(insertTrtm.getTableName().lastIndexOf("_")+1);
      m_fromSumLevel = selectTrtm.getTableName().substring(selectTrtm.getTableName().lastIndexOf("_")+1);
      // Opens a job history entry of type SUMMARY for the destination table; every later success
      // or failure is reported on it.
      m_jh = jobGroup.getNewJobHistory(insertTrtm.getInstanceId(),insertTrtm.getTableName(),"SUMMARY");
      
      m_logger.finer("summary for table " + insertTrtm.getTableName() + " instance: " 
            + insertTrtm.getInstanceId() + " job id :" + m_jh.getJobId());
      
      // Definitions are looked up with false here and with true in getSelectStatement and
      // getStartTimestamp.
      m_ddml = DdmlFilesReader.getInstance("pw");
      m_sumTable = m_ddml.getTable(selectTrtm.getTableName(),false);
      m_insertTable = m_ddml.getTable(insertTrtm.getTableName(),false);
      
      // The range manager tracks this destination table's resume point and received window across
      // runs and across failures.
      m_timeManager = new TimestampRangeManager(con, insertTrtm.getInstanceId(),
            insertTrtm.getTableName(),1);
      // The loader's earliest start for the source table, or null when none is reported.
      Timestamp loaderStart = LoadController.getInstance()
            .getMinStartTimeForTable(selectTrtm.getTableName());
      // Pulling m_now back to an earlier loader start lowers both the received-time upper bound
      // and the base of the data end time. Rows received after that start therefore wait for a
      // later run.
      if (loaderStart != null && loaderStart.before(m_now)) {
         m_logger.fine("Loader process is running for instance " + insertTrtm.getInstanceId() 
               + " and table " + insertTrtm.getTableName() 
               + " now time is set to: " + loaderStart);
         m_now = loaderStart;
      }
      // Needs m_timeManager and m_ddml from above. In recovery it also replaces m_now, so it must
      // run before the statement is built and before any slice is summarized.
      getStartTimestamp();    
      
      // Built after the start timestamps because it reads filters through m_con and sets
      // m_tablePrefix for getLevelDate.
      m_insertText = getSelectStatement();
   }       
      
   /**
    * Sets the current timestamps of the data we need to summarize
    */
   protected abstract void setCurrentDataTimestamps() throws PssInternalException; 
   
   /**
    * Returns the FROM clause of the summary select
    */
   protected abstract String getFromText() throws PssInternalException;

   /** 
    * Returns the HG where column
    */
   protected abstract String getHGWhereClause();        
   
   /**
    *  Returns the in depend last timestamp of a bucket
    *
    *@param  date  any date in any hour bucket 
    */ 
   protected abstract Timestamp endTime(Timestamp date);
   
   /** 
    *  Returns the last timestamp of a bucket
    *
    *@param  date  any date in any hour bucket 
    */
   protected abstract Timestamp lastEndTime(Timestamp date);
   
   /** 
    *  Returns the in depend first timestamp of a bucket
    *
    *@param  date  any date in any hour bucket 
    */
   protected abstract Timestamp startTime(Timestamp date);  
  
   /**
    *  Select the level according to the summary group 
    */
   protected String getLevelDate() {

      // The source timestamp is first shifted by the hour difference in minutes, then grouped from
      // the source level to the destination level. With m_hourDiff 1, the text passes 60.0
      // minutes.
      return " {pss date_group({pss dateadd(MINUTE," + m_hourDiff *60 + "," + m_tablePrefix + "_TIMESTAMP)},"+m_fromSumLevel+"," + m_sumLevel +")} ";
   }  
   
   protected abstract String getAvgSelect(String prefix, String columnName) throws PssInternalException;

   
   /**
    * This method performs the task of summary
    * @return true if this run continued a previous unfinished run
    */
   public boolean performSummary() throws SummaryException {
      
      try {
         
         // The instance number goes into the diagnostics map first, so that it shows up in
         // logErrorProperties output even when a later step fails.
         int instance = m_insertTrtm.getInstanceId();
         m_errorInformationProps.put("Instance is : ", new Integer(instance));  
         
         // The handler depends on the destination table and the pool type of the pw connections.
         m_ph = PartitionHandler.handlerFactory(m_insertTable, ConnectionManager.getInstance().getPoolType("pw"));
         
         if (m_instanceHasLicence) {    
            // Computes m_dataStartTime and m_dataEndTime. It can clear m_summaryNeeded when the
            // controller has no start entry.
            setDataTimestamps();
         }  
         
         if (m_summaryNeeded && m_instanceHasLicence) {
            
            // The subclass picks the first slice from m_dataStartTime and the bucket helpers.
            setCurrentDataTimestamps();
            
            // For partitioned tables make sure that a suitable partition exists for the data
            if (m_ph != null && (m_currentDataEndTime.before(m_dataEndTime) || m_currentDataEndTime.equals(m_dataEndTime))) {
               
               // A single partition request covers everything from the first slice start to the
               // data end, before any insert runs.
               m_ph.createPartition(m_insertTrtm.getInstanceId(), m_con, m_currentDataStartTime, m_dataEndTime, ((StatisticsTable)m_insertTable).getSummaryLevel());
            }
            
            // Summarize range by range until the data end time is reached

            Timestamp prevTimestamp = new Timestamp(0);
            
            // The loop runs while the slice end is not after the data end. A slice ending exactly
            // at m_dataEndTime is still summarized.
            while (!m_currentDataEndTime.after(m_dataEndTime)) {
               
               // Each call inserts and commits one slice, so completed slices stay in place if a
               // later one fails.
               executeSummary();
               setCurrentDataTimestamps();
               // If the subclass returns an end no later than the previous one, the end is pushed
               // forward a day so the loop still moves toward m_dataEndTime. prevTimestamp starts
               // at the epoch, so the first check always passes.
               if (!m_currentDataEndTime.after(prevTimestamp)) {
                  m_currentDataEndTime = DateUtil.addOneDay(m_currentDataEndTime);
               }
               prevTimestamp = m_currentDataEndTime;
            }
            
            // We have done the summary, clear the current data range
            // so that a following summary process recalculates it
            m_currentDataStartTime = null;
            // Both bounds are cleared so that any later summary process recalculates them.
            m_currentDataEndTime = null;
            
            // With rows inserted, the source table's controller entries up to the data end are
            // deleted and the received time m_now is stored. The data range is also written to the
            // job. With no rows, the range manager only ends its timestamps.
            if (m_rowsInserted>0) {
               /*
                * update controller
                */
               this.deleteSummaryController(m_con,m_selectTrtm.getTableName(),m_selectTrtm.getInstanceId(),m_now,m_dataEndTime);
               m_timeManager.updateTimeStamps(null, m_now, null);
               m_jh.setDataStartTime(m_dataStartTime);
               m_jh.setDataEndTime(m_dataEndTime);
               
            } else {
               m_timeManager.setEndedTimestamps();
            }

            // The job is finished on both branches, including when no summary was needed.
            m_jh.finishJob();
         } else {
            m_jh.finishJob();
         }
         
         // The range manager's statement is cleared before the final commit, which also covers
         // runs that inserted nothing.
         m_timeManager.clearStatement();
         m_con.commit();
         
         // True when this run resumed an unfinished earlier run.
         return m_inRecovery;
         
      } catch (Exception e) {
         // Any failure is logged, the job is marked failed, and that state is committed. An error
         // while recording the failure is logged under a second code and swallowed, so the caller
         // still gets a SummaryException wrapping the first cause.
         m_logger.log(Level.SEVERE,"2000331",null,null,new Object[]{e},null,null,null,m_insertTrtm.getInstanceId(),null,false);
         try{            
            if (m_jh != null) {
               m_jh.updateJobFailed("Exception encountered:" + e.getMessage());
            }
            m_jobFailed = true;
            
            if (m_timeManager != null) {
               m_timeManager.clearStatement();
            }
            m_con.commit();
         }catch(Exception sqle){   
            m_logger.log(Level.SEVERE,"2000309",null,null,new Object[]{e},null,null,null,m_insertTrtm.getInstanceId(),null,false);            
         }
         
         throw new SummaryException(m_logger.getMSGTranslation("2000331",null,null),e);
      }
   } 

   /**
    *  Runs the summary process
    */
    protected void executeSummary() throws SQLException,
          PssInternalException {
       
       // Kept outside the try so that the finally block can close it even when preparing or
       // binding fails.
       PreparedStatement pstmt = null;
       try {
          m_logger.fine("currentDataStartTime:" + m_currentDataStartTime + ",currentDataEndTime:" + m_currentDataEndTime
                      + " ,endTime(endDataDstTime):" + endTime(m_endDataDstTime)
                      + ",startTime(startReceivedTime):" + startTime(m_startReceivedTime)
                      + ",startReceivedTime:" + m_startReceivedTime
                      + ",dataEndTime:" + m_dataEndTime
                      + ",now:" + m_now );
          // The numbers in these keys list the parameter positions, counted after the special
          // columns, where each value is bound below.
          m_errorInformationProps.put("now (1,8):",m_now);
          m_errorInformationProps.put("currentDataStartTime (2):",m_currentDataStartTime);
          m_errorInformationProps.put("currentDataEndTime (3):",m_currentDataEndTime);          
          m_errorInformationProps.put("startTime(startReceivedTime) (4):",startTime(m_startReceivedTime));
          m_errorInformationProps.put("startReceivedTime (5,7):",m_startReceivedTime);
          m_errorInformationProps.put("endTime(endDataDstTime) (6):",endTime(m_endDataDstTime));
          m_errorInformationProps.put("dataEndTime:",m_dataEndTime);
          
          ((ConnectionTimestamp)m_con).setActivatePres(true);
          ((ConnectionTimestamp)m_con).setReadOnlyConnection(false);
          // Prepared again for each slice; the finally block closes it after every call.
          pstmt = m_con.prepareStatement(m_insertText);
          
          // Parameter 1 is the CURR_DATE value written into the received timestamp column of each
          // inserted row.
          DBUtilities.setPwNotNullableTimestamp(pstmt, 1, m_now);
  
          // The special column placeholders take positions 2 through n+1, so the fixed
          // placeholders start after them. For example, one CONTINUED and one NOT_ENDED column
          // take 2 and 3, and the slice start then goes to 4.
          int startFrom = m_specialCols.size();
  
          for (int j = 0; j < m_specialCols.size(); j++) {
             // A CONTINUED column sums only rows whose timestamp equals the slice start.
             if (m_specialCols.get(j).equals("CONTINUED")) {
                DBUtilities.setPwNotNullableTimestamp(pstmt, j + 2, m_currentDataStartTime);
             } else {
                // Each NOT_ENDED column gets the subclass's last slice time under the slice end,
                // looked up for the source table.
                DBUtilities.setPwNotNullableTimestamp(pstmt, j + 2, getLastSliceTime(m_selectTrtm.getTableName(),m_currentDataEndTime));
             }
          }
          
          // Binds the seven WHERE placeholders in statement order: the slice start and end on the
          // data timestamp, then the first received window and its lower data-time limit, then the
          // second received window up to m_now. getFromText and getHGWhereClause must add no
          // placeholders, or these positions shift.
          DBUtilities.setPwNotNullableTimestamp(pstmt, startFrom + 2, m_currentDataStartTime);
          DBUtilities.setPwNotNullableTimestamp(pstmt, startFrom + 3, m_currentDataEndTime);
          DBUtilities.setPwNotNullableTimestamp(pstmt, startFrom + 4, startTime(m_startReceivedTime));
          DBUtilities.setPwNotNullableTimestamp(pstmt, startFrom + 5, m_startReceivedTime);
          DBUtilities.setPwNotNullableTimestamp(pstmt, startFrom + 6, endTime(m_endDataDstTime));
          DBUtilities.setPwNotNullableTimestamp(pstmt, startFrom + 7, m_startReceivedTime);
          DBUtilities.setPwNotNullableTimestamp(pstmt, startFrom + 8, m_now);
          
          // The instance id is read from the source range manager.
          int instanceId = m_selectTrtm.getInstanceId();
          
          // An ENVIRONMENT table has no instance id column, so the instance id
          // is bound only for other tables.
          
          if (!(m_sumTable instanceof EnvironmentTable) && 
              !(m_sumTable instanceof SummaryTable && ((SummaryTable)m_sumTable).getTableType().equalsIgnoreCase("ENVIRONMENT"))) {

             // This placeholder exists only when eliminateEnvString kept the instance filter,
             // which uses the same environment test.
             pstmt.setInt(startFrom + 9, instanceId);
          }
          
          // Stored as a string under a separate key from the Integer put in by performSummary.
          m_errorInformationProps.put("The instance is : ", String.valueOf(m_selectTrtm.getInstanceId()));
          
          // Check if we need to run a summary hook
          if (((StatisticsTable)m_sumTable).getSummaryHook() != null) {
             
             // With a hook, the prepared statement is bound but not executed; the hook class does
             // the insert and reports its own row count.
             String className = ((StatisticsTable)m_sumTable).getSummaryHook();
             
             // The hook gets endTime of m_endDataDstTime and startTime of m_startReceivedTime, the
             // same values bound at positions 6 and 4.
             m_rowsInserted += runSummaryHook(m_con, className, m_selectTrtm.getTableName(), m_insertTrtm.getTableName()
                   , m_selectTrtm.getInstanceId(), m_currentDataStartTime, m_currentDataEndTime, 
                   m_startReceivedTime, m_now, endTime(m_endDataDstTime),startTime(m_startReceivedTime));
          } else {
             
             // Only a positive update count is added to the run total.
             int rows = pstmt.executeUpdate();
             if (rows>0) {
                m_rowsInserted += rows;
             }
          }
          
          // The job always shows the total for the whole run so far, not for this slice alone.
          m_jh.setRowsProcessed(m_rowsInserted);
          
          // update controller
          if (m_rowsInserted > 0) {
             // Because the check uses the running total, each slice after the first one that
             // inserted rows adds a controller entry. The entry holds the destination table, m_now
             // and the bucket start of the slice.
             addControllerEntry(m_con, m_insertTrtm.getTableName(), m_insertTrtm.getInstanceId()
                   , m_now, startTime(m_currentDataStartTime));
          }
          // Stores one second past the slice end as the first argument. getStartTimestamp treats a
          // stored start timestamp as an unfinished run and resumes from it.
          m_timeManager.updateTimeStamps(DateUtil.addSecs(m_currentDataEndTime, 1),
                m_startReceivedTime, m_now);
  
                m_logger.log(Level.FINER,"-1","Summary on table " + m_insertTrtm.getTableName() + " on instance " 
                + m_insertTrtm.getInstanceId() + " until date "
                + m_currentDataEndTime + " " +m_rowsInserted + " rows were inserted", null, null, null, null, null, m_insertTrtm.getInstanceId(), null, false);
                   
          // Refreshes the destination range's min and max from the table so that they include the
          // rows just inserted.
          m_insertTrtm.updateMinMaxFromTable();
          // Commit the connection
          m_con.commit(); 
          
      } catch (SQLException e) {
         // SQL failures mark the job failed and are rethrown unchanged; performSummary's handler
         // then commits the failure state.
         if (m_jh != null) {
            m_jh.updateJobFailed("Exception encountered:" + e.getMessage());
         }
         m_jobFailed = true;

         throw e;
      } finally {
         
         if (pstmt != null) {
            pstmt.close();
         }
      }
    }   
       
    /**
     * Loads the named class by reflection, creates it with its no-argument constructor and casts
     * it to SummaryExecute. Any failure, including a wrong type, is wrapped in an InfraException
     * naming the class. The returned count is the hook's inserted row count.
     */
    private int runSummaryHook(Connection con, String className, String srcTable, String dstTable 
          , int instanceId, Timestamp currentDataStartTime, Timestamp currentDataEndTime, 
          Timestamp startReceivedTime, Timestamp now , Timestamp maxOldData,Timestamp startOfRecievedPeriod) throws PssInternalException {
       
       SummaryExecute summaryHook = null;
       
       try {
          Class<?> neededClass = Class.forName(className);
          Object neededInstance = neededClass.newInstance();
    
          summaryHook = (SummaryExecute)neededInstance;
             
          // The hook gets this summary's hour difference, which the other arguments do not carry.
          return summaryHook.runInsert(con, instanceId, srcTable, dstTable 
                  , m_hourDiff, currentDataStartTime, currentDataEndTime, 
                  startReceivedTime, now , maxOldData,startOfRecievedPeriod);
          
       } catch (Exception e) {
          throw new InfraException(e,
                new StringBuffer().append("Unable to run summary hook:").append(className).toString());
       }       
    }
    
    // Allow summary levels to override this method in order to modify the last time of a slice under currentDataEndTime
    // by taking the table used for the summary
    protected abstract Timestamp getLastSliceTime(String tableName, Timestamp currentDataEndTime);
    
    /**
    *  Returns the insert select statement
    */
   protected String getSelectStatement() throws PssInternalException  {

      // The prefix read below comes from the source table and is put in front of every column name
      // in the statement.
      Table table = m_ddml.getTable(m_selectTrtm.getTableName(),true);
      String insertTableName = m_insertTrtm.getTableName();
      
      m_errorInformationProps.put("Select table summary is : ", m_selectTrtm.getTableName());
      m_errorInformationProps.put("Insert table summary is : ", insertTableName);
           
      m_tablePrefix =  table.getShortcut();
      
      //Get each column of the current table that should be inserted
      //according to the filtering thats done
      TableFilterHolder tfh = new TableFilterHolder(m_con,insertTableName,m_insertTrtm.getInstanceId());
      // Filter lines are read for the destination table and instance. Their order sets the column
      // order of both the insert list and the select list.
      TableFilterTable tft = tfh.getFilterTableByName(insertTableName);
      List<TableFilterLine> handledLines = tft.getFilterLines();
   
      Properties columnTypes = null;
   
      // Any table that is not a StatisticsTable is cast to SummaryTable here.
      if(table instanceof StatisticsTable) {       
         columnTypes = ((StatisticsTable) table).getColumnsType();
      } else {      
         columnTypes = ((SummaryTable) table).getColumnsType();
      }
   
      // Becomes true once any column needs a replacement in the outer select, either free SQL or
      // the other literal.
      boolean hasOuterSelect = false;
   
      // Variables used in the iteration over the handledLines        
      String columnName = null;
      String outerColumnName = null;
      String columnType = null;
      String columnI3other = null;
      TableFilterLine tfl = null;
      
      // Each of these lists is built by prefixing every item with a comma, so each can be appended
      // after a fixed leading column.
      String identifierList = "";
      String statisticsList = "";
      String selectStatisticsList = "";
      // The outer select starts with the two columns the inner select always produces, the
      // CURR_DATE alias and the bucketed timestamp.
      String outerSelectList = "SELECT CURR_DATE," + m_tablePrefix+ "_TIMESTAMP";
      String whereText = "";
      
      String rankingIdentifierList = "";
      String rankingSelectList = "";
      String rankingGroupByList = "";
      String rankingGroupByIdsList = "";
      String rankingSelectBegin = "";      
      String rankingColumnName = null;
      String rankingStatisticsList = "";      
      String columnNameNoPrefix = null;
      
      String top_n = null;
      String insertStmt = "";
      
      String i3otherVal = null;
      
      //check if ranking is required for this table - only HG_ID and PWII_INSTANCE_ID ranking is supported
      rankThisTable = false;
      // Ranking needs three things: a summary rank expression on the source table, a top-N entry
      // for the destination, and no rank tree columns.
      m_summaryRank = table.getSummaryRank();
      
      if (m_summaryRank != null) { //only if the ranking attribute is specified in this table **AND** no rank tree columns are defined
         m_summaryRank = EnhancedString.upper(m_summaryRank);
         // The level is the last character of the destination name and the technology is
         // characters 3 and 4. For a name QQ_XYZ_D these are D and XY.
         String summaryLevel = insertTableName.substring(insertTableName.length()-1);
         int topN = getTopNvalue(insertTableName.substring(3,5), Integer.valueOf(m_insertTrtm.getInstanceId()),summaryLevel);
         if (topN > -1 && table.getRankTreeColumns() == null) {
            rankThisTable = true;
            top_n = String.valueOf(topN);
         }
      }
      
      rankingIdentifierList = "";
      rankingGroupByIdsList = "";
         
      //For each of the columns build the parts of the statement
      for (int i = 0; i < handledLines.size(); i++) {
         
         tfl = handledLines.get(i);
         columnName = tfl.getColumnName();
        
         // Types come from the source table definition, keyed by the filter line's column name.
         columnType = columnTypes.getProperty(columnName);
        
         //The column shouldn't be handled
         //so the column name should be replaced with '_I3OTHER_' and group by on it
         
         if (tfl.getColumnFreeSql() != null) {
            // Free SQL takes precedence over the other literal when a line has both.
            outerColumnName = tfl.getColumnFreeSql();
         }  else if (!tfl.shouldColumnBeHandled()) {
            // The other literal is used only in the outer select, so all values of such a column
            // end up in one group there.
            outerColumnName = "'_I3OTHER_'";
          }        
         // identifier column
         if (columnType.equals("IDENTIFIER")) {
            // Identifiers are both selected and grouped by in the inner query.
            identifierList = identifierList + "," + columnName;
            
            if (rankThisTable) {
               // Drops the first five characters, so a name such as ABCD_PWHG_ID is compared as
               // PWHG_ID.
               columnNameNoPrefix = columnName.substring(5); //muting the table prefix
               
               // only HG_ID and PWII_INSTANCE_ID columns are to be used for TOGETHER-TREAT basis
               if (!columnNameNoPrefix.equalsIgnoreCase("PWII_INSTANCE_ID") && !columnNameNoPrefix.equalsIgnoreCase("PWHG_ID")) {
                  
                  //the column is not PWII_INSTANCE_ID or HG_ID. take the column's I3OTHER value to be used in the CASE
                  Column column = table.getColumn(columnName);
                  // The column's own other value is placed into the CASE as written. Without one,
                  // 0 is used.
                  columnI3other = column.getI3other();
                  if (columnI3other != null) {
                     i3otherVal = columnI3other;
                  } else {
                     i3otherVal = "0"; //numbers are only supported
                  }
                  
                  //build a CASE that will return the column only if ROWNUM < top_n
                  rankingColumnName = " CASE WHEN ROWNUM < " + top_n + " THEN " + columnName + " ELSE " + i3otherVal + " END ";
      
                  
                  // With a stored top-N of 10, top_n is 11, so rows ranked 1 to 10 keep their
                  // value and the rest collapse into the other value. The CASE is aliased back to
                  // the column name in the select and repeated as is in the group by.
                  rankingIdentifierList = rankingIdentifierList + "," + rankingColumnName + columnName;
                  rankingGroupByIdsList = rankingGroupByIdsList + "," + rankingColumnName;
                  
               } else {
                  
                  //the column is PWII_INSTANCE_ID or HG_ID. just pull the column's value without the need of CASEs
                  rankingIdentifierList = rankingIdentifierList + "," + columnName;
                  // Instance and HG columns pass through unchanged, so ranking never merges rows
                  // across them.
                  rankingGroupByIdsList = rankingGroupByIdsList + "," + columnName;

               }
               
            }
            // numbers columns
         } else if (!columnType.equals("DATE") && !columnType.equals("OTHER")) {
            
            // hourly count column
            if (columnName.equals(m_tablePrefix + "_MINUTES_COUNT_SUM")) {
               // The minutes count column goes through getHCColumn, which subclasses can override;
               // by default it is summed.
               statisticsList += ", " + getHCColumn(columnName);
               rankingStatisticsList += ", " + getHCColumn(columnName);
              
            // average columns
            } else if (columnType.equals("AVG")) {   
               // The subclass builds the average expression, and the same text is used in both the
               // inner and the ranking lists.
               String text = getAvgSelect(m_tablePrefix, columnName);   
               statisticsList += ", " + text +  " " + columnName;
               rankingStatisticsList += ", " + text +  " " + columnName;
              
            // continued columns
            } else if (columnType.equals("CONTINUED")) {
               String text;
               // Sums the value only on rows whose timestamp equals the bound placeholder. The
               // ranking outer query simply sums the already computed column.
               text = "sum({pss decode(" + m_tablePrefix+ "_TIMESTAMP,? ," + columnName + ",0)})";
               statisticsList += ", " + text +  " " + columnName;
               // Recording the type here is what makes executeSummary bind the slice start for
               // this placeholder.
               m_specialCols.add("CONTINUED");
               rankingStatisticsList += ", SUM(" + columnName + ")" +  " " + columnName;
               
            // not ended columns
            } else if (columnType.equals("NOT_ENDED")) {
               String text;
               text = "sum({pss decode(" + m_tablePrefix+ "_TIMESTAMP,? ," + columnName + ",0)})";
               // executeSummary binds getLastSliceTime for this placeholder instead of the slice
               // start.
               m_specialCols.add("NOT_ENDED");
               statisticsList += ", " + text +  " " + columnName;
               rankingStatisticsList += ", SUM(" + columnName + ")" +  " " + columnName;
              
            // regular columns 
            } else {
               // The column type is used as the SQL aggregate name, so a SUM column becomes
               // SUM(col) col.
               statisticsList += ", " + columnType + "(" + columnName + ")" +  " " + columnName;
               rankingStatisticsList += ", " + columnType + "(" + columnName + ")" +  " " + columnName;
            }
            
            // The insert list gets statistics in the same order as the select lists produce them.
            selectStatisticsList += ", " + columnName;
         }
         
         // do not select the timestamps    
         if (!columnName.equals(m_tablePrefix + "_RECIEVED_TIMESTAMP") && !columnName.equals(m_tablePrefix + "_TIMESTAMP")) {
            if (outerColumnName != null) {
               // The replacement is reset after use so that it does not carry over to the next
               // column.
               outerSelectList += ", " + outerColumnName;
               outerColumnName = null;
               hasOuterSelect = true;
            } else {
               outerSelectList += ", " + columnName;
            }
         }
	         
         // Check if added columns contains where clause 
         String colOperator = tfl.getColumnOperator();
         
         // Filters on DATE columns are skipped. The others are translated by transformOperator,
         // and the value is written into the text rather than bound.
         if (colOperator != null && !columnType.equals("DATE")) {
            colOperator = DBUtilities.transformOperator(colOperator);
	            // first condition
	            if (whereText != "") {
	               // whereText keeps the same empty literal until the first condition is added, so
	               // the reference check picks WHERE for the first condition and AND for later
	               // ones.
	               whereText += " AND " + columnName + colOperator + tfl.getColumnValue();
	            } else {
	               whereText += " WHERE " + columnName + colOperator + tfl.getColumnValue();
	            }
	        }
      }
      
      if (hasOuterSelect) {
         // The inner select is wrapped as a subquery aliased a1, so that the filter conditions and
         // replaced columns apply to its output.
         outerSelectList += " FROM (";
         whereText = ") a1 " + whereText;
      } else {
         // Without replacements, the outer select text is dropped and the inner select feeds the
         // insert directly.
         outerSelectList = "";
      }
      
      // Construct summary statement
      if (rankThisTable) {
         // The ranked query groups again by the bucket, the kept identifiers and the CASE
         // expressions. This merges the tail rows that the CASE turned into the other value.
         rankingSelectBegin = "CURR_DATE, " + m_tablePrefix + "_TIMESTAMP ";
         rankingSelectList = rankingSelectBegin + rankingIdentifierList + rankingStatisticsList;
         rankingGroupByList = rankingSelectBegin + rankingGroupByIdsList;
         
         // Placeholder order is CURR_DATE, then special columns, then the seven time bounds and
         // the optional instance id. This is the same as the plain statement, since the ranking
         // parts add none.
         insertStmt = "INSERT INTO " + insertTableName + " ("
            + m_tablePrefix + "_RECIEVED_TIMESTAMP ," + m_tablePrefix + "_TIMESTAMP  " 
            + identifierList + selectStatisticsList +  ") " +
            "SELECT " + rankingSelectList + " FROM (" + outerSelectList +   // outer from sub-query for ranking purpose
            "SELECT " + getSpecificDbmsRankingCounter()  +
            " ? CURR_DATE,"  + getLevelDate() +
            m_tablePrefix + "_TIMESTAMP"
            + identifierList +                                                                        
            statisticsList + getFromText() +  " WHERE " + getHGWhereClause() + " AND "+ 
            "(" + m_tablePrefix+ "_TIMESTAMP BETWEEN ? AND ?) AND " + 
            "((" + m_tablePrefix+ "_RECIEVED_TIMESTAMP BETWEEN ? AND ? AND " + m_tablePrefix+ "_TIMESTAMP > ?) " +
            " OR (" + m_tablePrefix+ "_RECIEVED_TIMESTAMP >= ? AND " + 
            m_tablePrefix+ "_RECIEVED_TIMESTAMP < ?)) " + 
            eliminateEnvString("AND "+ m_tablePrefix+ "_PWII_INSTANCE_ID = ? ") +
            " GROUP BY " + getLevelDate() + identifierList + whereText + getSpecificDbmsRankOrderBy() + ") rank" +
            " GROUP BY " + rankingGroupByList;
         
      } else {         
         
         // Plain form: insert of the optionally wrapped grouped select, with the same placeholders
         // in the same order as the ranked form.
         insertStmt = "INSERT INTO " + insertTableName + " (" + m_tablePrefix + "_RECIEVED_TIMESTAMP ," + m_tablePrefix + "_TIMESTAMP  " + 
                     identifierList + selectStatisticsList +  ") " + outerSelectList +
                     "SELECT ? CURR_DATE,"  + getLevelDate() +
                     m_tablePrefix + "_TIMESTAMP"
                     + identifierList +
                     statisticsList + getFromText() +  " WHERE " + getHGWhereClause() + " AND "+ 
                     "(" + m_tablePrefix+ "_TIMESTAMP BETWEEN ? AND ?) AND " + 
                     "((" + m_tablePrefix+ "_RECIEVED_TIMESTAMP BETWEEN ? AND ? AND " + m_tablePrefix+ "_TIMESTAMP > ?) " +
                     " OR (" + m_tablePrefix+ "_RECIEVED_TIMESTAMP >= ? AND " + 
                     m_tablePrefix+ "_RECIEVED_TIMESTAMP < ?)) " +  
                     eliminateEnvString("AND "+ m_tablePrefix+ "_PWII_INSTANCE_ID = ? ") +
                     " GROUP BY " + getLevelDate() + identifierList + whereText;
      }
      
       m_errorInformationProps.put("Summary select is : ", insertStmt);
       return insertStmt;
   }
   
   /**
    * This creates the hour count column aggregate.
    * 
    * @param columnName
    * @return the aggregate select expression of the column
    */
   protected String getHCColumn(String columnName) {
      // Default hourly count aggregate: a plain sum aliased back to the column name.
      return "SUM(" + columnName + ") " +  columnName;
   }
   
   /**
    * Returns an empty string for environment source tables. The instance filter and its
    * placeholder then disappear, matching the skipped bind in executeSummary.
    */
   protected String eliminateEnvString(String text) {
      
      if ((m_sumTable instanceof EnvironmentTable) || 
          ((m_sumTable instanceof SummaryTable && ((SummaryTable)m_sumTable).getTableType().equalsIgnoreCase("ENVIRONMENT")))) {
         return "";
      }
      
      return text;
   }   

   /**
    * Same test as eliminateEnvString: either the environment table class, or a summary table whose
    * type is ENVIRONMENT in any case.
    */
   protected boolean isEnvironmentTable() {
       
       if ((m_sumTable instanceof EnvironmentTable) || 
           ((m_sumTable instanceof SummaryTable && ((SummaryTable)m_sumTable).getTableType().equalsIgnoreCase("ENVIRONMENT")))) {
          return true;
       }
       
       return false;
    }   

    
   
   /**
    * Get the begin of the hour slice of date
    *
    *@param  date  the date
    *@return the date
    */
   protected Timestamp setStart(Timestamp date) {
      // Delegates to DateUtil.setFirstSec.
      return DateUtil.setFirstSec(date);
   }

   /** 
    * Get the end of the hour slice of date
    *@param  date  the date
    *
    *@return the end of the hour of the date
    */
   protected Timestamp setEnd(Timestamp date) {
      // Delegates to DateUtil.setLastSec.
      return DateUtil.setLastSec(date);
   }
    
   /**
    * Gets the start timestamp to use in the summary procedures.
    * When no start received timestamp is stored, the minimum received
    * timestamp of the source table is used.
    */   
   protected void getStartTimestamp() throws PssInternalException {

      String sqlText = "";
      ResultSet rset = null;
      PreparedStatement pStmt = null;
      
      // A stored received start lets the source table query below be skipped.
      m_startReceivedTime = m_timeManager.getStartReceivedTimestamp();
      
      //if the previous run did not finish check that the startreceivedtimestamp is not null
      //but the startTimestamp is in order to know if the update was done before or after
      //the data update
      
      m_dataStartTime = m_timeManager.getStartTimestamp();
      
      // A stored start timestamp means the previous run did not finish. The run resumes from it
      // with m_now taken from the stored end received time, and both flags are set so that
      // setDataTimestamps keeps this start and the perform methods report recovery.
      if (m_dataStartTime != null) {
         m_now = m_timeManager.getEndReceivedTimestamp();         
         //the run should continue and re-run the insert-delete
         m_continueRun = true;
         m_inRecovery = true;
         return;
      }
      
      try {
         
         // The source table is queried only when no received start is stored.
         if (m_startReceivedTime == null) {
            // The destination table's prefix is used for the source column names in this query.
            m_tablePrefix = m_ddml.getTable(m_insertTrtm.getTableName(),true).getShortcut();
            
            sqlText = "SELECT MIN(" + m_tablePrefix + "_RECIEVED_TIMESTAMP) MIN_TIMESTAMP" + 
               " FROM " + m_selectTrtm.getTableName();
            
            boolean isEnv = isEnvironmentTable();
            
            // Environment source tables have no instance column, so they get no instance filter
            // and no bound parameter.
            if (!isEnv) {
               sqlText += " WHERE " + m_tablePrefix + "_PWII_INSTANCE_ID = ?";
            }

            pStmt = m_con.prepareStatement(sqlText);
            
            if (!isEnv) {
               pStmt.setInt(1,m_selectTrtm.getInstanceId());
            }
            
            rset = pStmt.executeQuery();
            // MIN over no matching rows still returns one row, holding null, which is the
            // empty-table case below.
            rset.next();
            m_startReceivedTime  = rset.getTimestamp(1);
            
            //if the table is empty setSummaryNeeded to false
            if (m_startReceivedTime == null) {
               m_summaryNeeded = false;
            }
            
            // Starts one hour before the earliest received row, so a first row received at 10:30
            // gives 09:30.
            m_startReceivedTime = DateUtil.minusHours(m_startReceivedTime,1);
            pStmt.close();
            rset.close(); 
         }
         
      } catch(SQLException e) {
         // Statement and result set are closed quietly, and the failure is rethrown as an
         // InfraException after the job is marked failed.
         if (m_jh != null) {
            m_jh.updateJobFailed("Exception encountered:" + e.getMessage());
         }
         m_jobFailed = true;
         
         if (pStmt != null) {
            try {
               pStmt.close();
            }catch (Exception e2) {}
         }
         
         if (rset != null) {
            try {
               rset.close();
            }catch (Exception e2) {}
         }
         
         throw new InfraException(e,"get time failed");
      }
   }
    
   /**
    * Gets the start time (timestamp) to use in the summary procedures and the end time
    */
   protected void setDataTimestamps() throws PssInternalException  {
       
      Timestamp nowGMT = null;
      
      try {
         // A normal run asks the controller for the source table's data start at m_now. After
         // recovery the stored start is kept once and the flag is cleared.
         if (!m_continueRun) {
            // Get the start time from the time controller
            m_dataStartTime = selectControllerEntry(m_con, m_selectTrtm.getTableName()
                  , m_insertTrtm.getInstanceId(),m_now);
      
            if (m_startReceivedTime != null) {
               m_logger.log(Level.FINER,"-1","startTime(startReceivedTime):" + startTime(m_startReceivedTime), null, null, null, null, null, m_insertTrtm.getInstanceId(), null, false);
            }
            m_logger.log(Level.FINE,"-1","dataStartTime:" + m_dataStartTime, null, null, null, null, null, m_insertTrtm.getInstanceId(), null, false);
         } else {
            m_continueRun = false;
         }
         
         //get current time
         nowGMT = getCurrentTime(m_now);
         // The subclass's current time is moved back by the delay before the end bucket is taken.
         // With a 2-hour delay, 14:20 becomes 12:20.
         nowGMT = DateUtil.minusHours(nowGMT,m_hoursDelay);
         
         // The data end is the subclass's last bucket end for that time.
         m_dataEndTime = lastEndTime(nowGMT);
         m_logger.log(Level.FINE,"-1","dataEndTime:" + m_dataEndTime, null, null, null, null, null, m_insertTrtm.getInstanceId(), null, false);
         
         // With no start entry there is nothing to summarize. The start falls back to the received
         // start only so that the field is set.
         if (m_dataStartTime == null) {
            m_dataStartTime = m_startReceivedTime;
            m_summaryNeeded = false;
         } else {
                
            // The destination's stored range end becomes the lower limit for data times in the
            // first received window.
            m_endDataDstTime = getMaxOldDataTimestamp();
            m_logger.log(Level.FINER,"-1","endDataDstTime:" + m_endDataDstTime, null, null, null, null, null, m_insertTrtm.getInstanceId(), null, false);
            
            //check that endDataDstTime is not null
            if (m_endDataDstTime == null) {
               m_endDataDstTime = lastEndTime(m_dataStartTime);
               m_logger.log(Level.FINER,"-1","was null, endDataDstTime:" + m_endDataDstTime, null, null, null, null, null, m_insertTrtm.getInstanceId(), null, false);
            }
         }
 
      } catch (Exception e) {
         // Any failure, including SQL errors from the controller, marks the job failed and is
         // rethrown as an InfraException.
         if (m_jh != null) {
            m_jh.updateJobFailed("Exception encountered:" + e.getMessage());
         }
         m_jobFailed = true;
         throw new InfraException(e,"set time failed");
      }
   }

   /**
    * Returns the current time used as the base of the data end time.
    */
   protected abstract Timestamp getCurrentTime(Timestamp now);
   
    /**
    * Returns the end timestamp of the insert table's range, or null if it
    * could not be read.
    */
    protected Timestamp getMaxOldDataTimestamp() throws PssInternalException  {

       // Reads the stored range end of the destination table for this instance. If several rows
       // match, the last one read wins.
       String sqlText = "";
       PreparedStatement pStmt = null;
       ResultSet rset = null;
       Timestamp maxData = null;
      
       try {
          // Also sets m_tablePrefix from the destination table as a side effect.
          m_tablePrefix = m_ddml.getTable(m_insertTrtm.getTableName(),true).getShortcut();
          
          sqlText = "SELECT PWTR_END_TIMESTAMP FROM PS_PWTR_TABLE_RANGE " + 
             "WHERE PWTR_TABLE_NAME= ? AND PWTR_PWII_ID= ?";
          
          pStmt = m_con.prepareStatement(sqlText);
          pStmt.setString(1,m_insertTrtm.getTableName());
          pStmt.setInt(2,m_insertTrtm.getInstanceId());
          
          rset = pStmt.executeQuery();
          while (rset.next()) {
             maxData = rset.getTimestamp(1);
          }
          
          return maxData;
          
       } catch(SQLException e) {
          // SQL errors are logged and mark the job failed, but return null instead of throwing;
          // setDataTimestamps then falls back to lastEndTime of the data start.
          m_logger.warning("-1", "getMaxOldDataTimestamp failed.", null, e);
          if (m_jh != null) {
             m_jh.updateJobFailed("Exception encountered:" + e.getMessage());
          }
          m_jobFailed = true;
          return null;
       } finally {
          
          if (pStmt != null) {
             try {
                pStmt.close();
             }catch (Exception e2) {}
          }
       }
    }

    /**
    *  return the table's first timestamp 
    */
    protected Timestamp getDataStart() throws PssInternalException {
     
      // Reads the stored range start of the source table for this instance from the first returned
      // row.
      String sqlText = "";
      PreparedStatement pStmt = null;
      ResultSet rset = null;
      Timestamp maxData = null;

      try { 

         sqlText  = "SELECT PWTR_START_TIMESTAMP FROM PS_PWTR_TABLE_RANGE " +              
            "WHERE PWTR_TABLE_NAME= ? AND PWTR_PWII_ID= ?";
         
         pStmt = m_con.prepareStatement(sqlText);
         pStmt.setString(1, m_selectTrtm.getTableName());
         pStmt.setInt(2, m_selectTrtm.getInstanceId());
         rset = pStmt.executeQuery();

         rset.next();

         maxData = rset.getTimestamp(1);
         pStmt.close();
         rset.close();
        
         return maxData;
  
      } catch (SQLException e) {
         if (m_jh != null) {
            m_jh.updateJobFailed("Exception encountered:" + e.getMessage());
         }
         m_jobFailed = true;
         if (pStmt != null) {
            try {
               pStmt.close();
            }catch (Exception e2) {}
         }
         
         // The job is marked failed and the statement closed before the InfraException is thrown.
         throw new InfraException(e,"get data failed");
      }
    }  
    
    protected String getSpecificDbmsRankingCounter() {
       
       // On MSSQL, RANK() over the rank expression in descending order is aliased ROWNUM, so the
       // CASE expressions can test it.
       if (DBType.getPWDBType().equalsIgnoreCase("mssql")){
          return "RANK() OVER (ORDER BY " + m_summaryRank + " DESC) ROWNUM, ";
       } else {
          // On other databases the rank expression is selected first as PRIMARY_COUNTER, and the
          // CASE uses the database's own ROWNUM.
          return m_summaryRank + " PRIMARY_COUNTER, ";
       }
       
    }
    
    protected String getSpecificDbmsRankOrderBy() {
       
       // On Oracle, sorting by the first column, PRIMARY_COUNTER, in descending order happens
       // before ROWNUM values are assigned. Other databases get no ORDER BY.
       if (DBType.getPWDBType().equalsIgnoreCase("oracle")){
          return  " ORDER BY 1 DESC";//ORDER BY CLAUSE IS APPLIED PRIOR TO ROWNUM ASSIGNMENT
       } else {
          return ""; 
       }
       
    }       
    
    /**
     * This method brings the value of the top n depending on the input
     * technology,instance, summaryLevel
     *
     * The return value is the top n of the first record to begin with
     * if no record exists then the return value is indicated by the -1
     */
    public static int getTopNvalue(String tech,Integer instanceId,String summaryLevel) {
 	   
       // The level letter is turned into its number, because setTopnMap builds keys from the
       // stored level column.
       Integer summaryLevelNum = Integer.valueOf(StatisticsTable.getLevelEnum(summaryLevel));
       
       String summaryLevelNumStr = summaryLevelNum.toString();
       String instanceIdStr = instanceId.toString();
       
       String key = new StringBuffer().append(tech).append("_").append(instanceIdStr).append("_").append(summaryLevelNumStr).toString();
       if (m_topnMap.containsKey(key)) {
          // Returns the stored count plus one because the CASE uses a strict less-than. A stored 5
          // returns 6, which keeps ranks 1 to 5.
          return m_topnMap.get(key).intValue()+1;//1 is added to store the number correctly
       }
       
       //if reached here,then the value of combined instance, technology & level fields does not exist - we'll return the top_n with complete TOGETHER treat for this technology (i.e. treat(instanceid = 0) with same summary level - if exists
       key = new StringBuffer().append(tech).append("_0_").append(summaryLevelNumStr).toString();
       if (m_topnMap.containsKey(key)) {
          return m_topnMap.get(key).intValue()+1;//1 is added to store the number correctly
       }
       
       return -1;
       
    }  
    
    
    /**
     * Clears the static map and then reloads it from the pw pool. A failure part way leaves only
     * the rows read so far.
     */
    public static void setTopnMap() throws ConnectionPoolException {
    	
    	m_topnMap.clear();
    	
    	ConnectionManager cm = null;
    	Connection con = null;
    	
        cm = ConnectionManager.getInstance();
        con = cm.getConnection("pw");
        
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	stmt = con.createStatement();
            rs = stmt.executeQuery(GET_ALL_TOP_N);
            
            while (rs.next()) {
            	String tech = rs.getString("PWSN_TECHNOLOGY");
            	String instance = rs.getString("PWSN_PWII_ID");
            	String summaryLevel = rs.getString("PWSN_SUMMARY_LEVEL");
            	
            	String key = new StringBuffer().append(tech).append("_").append(instance).append("_").append(summaryLevel).toString();
            	
            	// The count is read as a string and parsed, so a non-numeric value fails the load
            	// through the handler below.
            	Integer topN = new Integer(rs.getString("PWSN_TOP_N"));
                
                m_topnMap.put(key, topN);
               
            }
            
            // The statements manager is rebuilt only after every row has been loaded.
            StsSummaryStatementsManager.rebuildTopN();
            
        } catch(Exception e) {
            // Every failure is logged and rethrown as an unchecked RuntimeException. The finally
            // block still closes the statement and returns the connection to the pool.
            m_logger.log(Level.WARNING, "2000390",null,null,e);
            throw new RuntimeException(new StringBuffer().append("Failed to get top n value. Reason = ")
                  .append(e.getMessage())
                  .toString(),e);
        }  finally  {
        	if (stmt != null) {
        		try { stmt.close(); } catch (SQLException e) { }
        	}
        	
            if (con != null) {            
               cm.freeConnection(con);           
            }
        }
    }

    // -- Accessors ----------
    
    /**
    * Get the job history id 
    * 
    *@return the job history id
    */    
    public long getJobId() {
       // Throws if the job history was never created, since no null check is made.
       return m_jh.getJobId();
    }
    
    // -- Controller Accessors ----------
    
    protected void addControllerEntry(Connection con, String tableName, int instance
          , Timestamp processStartTime,Timestamp dataTime) throws PssInternalException {
       
       // Delegates to the shared TimestampController with the caller's connection, so the entry
       // joins that connection's transaction.
       m_tc.addEntry(con, tableName, instance, processStartTime, dataTime);
    
    }
    
    protected Timestamp selectControllerEntry(Connection con,String tableName, int instance,Timestamp currentTime) 
      throws SQLException {
       
       // Asks the controller for the summary start time of the table and instance as of
       // currentTime; a null result means no summary is needed.
       return m_tc.selectSummaryTimestamp(con, tableName, instance, currentTime);
    }
    
    protected void deleteSummaryController(Connection con,String tableName, int instance
          , Timestamp processStartTime,Timestamp dataStartTime) throws SQLException {
       
       // Removes the table's controller timestamps bounded by the processing time and data time
       // passed in.
       m_tc.deleteSummaryTimestamps(con, tableName, instance, processStartTime, dataStartTime);
    }
    
    // -- Error Utilities ----------
    
    /**
    *  Info method. Logs the collected error information at the given level 
    */
    public void logErrorProperties(com.sydalia.shared.util.logger.Level level) {       

       // Writes the whole diagnostics map as one entry.
       m_logger.log(level,"2050000",null,new Object[]{m_errorInformationProps.toString()},(Throwable)null);
    }
    
    /**
     * Summarizes exactly one caller-given slice instead of looping. It skips the controller lookup
     * and the data window calculation but finishes, commits and reports failures the same way as
     * performSummary.
     */
    public boolean performPartitionSummary(Timestamp startData, Timestamp endData) throws SummaryException {
       
       try {
          
          int instance = m_insertTrtm.getInstanceId();
          m_errorInformationProps.put("Instance is : ", new Integer(instance));  
          
          m_ph = PartitionHandler.handlerFactory(m_insertTable, ConnectionManager.getInstance().getPoolType("pw"));
          
          if (m_instanceHasLicence) {    
             // Sets the slice, received start and data end all from the two given bounds.
             setPartitionTimestamp(startData,endData);
          }  
    
          // For partitioned tables make sure that a suitable partition exists for the data
          if (m_ph != null && (m_currentDataEndTime.before(m_dataEndTime) || m_currentDataEndTime.equals(m_dataEndTime))) {
             
             m_ph.createPartition(m_insertTrtm.getInstanceId(), m_con, m_currentDataStartTime, m_dataEndTime, ((StatisticsTable)m_insertTable).getSummaryLevel());
          }
          
          // Runs even when m_summaryNeeded is false, because this path does not check it.
          executeSummary();
          
          if (m_rowsInserted>0) {
             /*
              * update controller
              */
             this.deleteSummaryController(m_con,m_selectTrtm.getTableName(),m_selectTrtm.getInstanceId(),m_now,m_dataEndTime);
             m_timeManager.updateTimeStamps(null, m_now, null);
             // setPartitionTimestamp does not change m_dataStartTime, so the job gets whatever the
             // constructor left there.
             m_jh.setDataStartTime(m_dataStartTime);
             m_jh.setDataEndTime(m_dataEndTime);
             
          } else {
             m_timeManager.setEndedTimestamps();
          }
            
          m_jh.finishJob();
          
          m_timeManager.clearStatement();
          m_con.commit();
          
          // Still reports recovery as detected by the constructor.
          return m_inRecovery;
          
       } catch (Exception e) {
          m_logger.log(Level.SEVERE,"2000331",null,null,new Object[]{e},null,null,null,m_insertTrtm.getInstanceId(),null,false);
          try{            
             if (m_jh != null) {
                m_jh.updateJobFailed("Exception encountered:" + e.getMessage());
             }
             m_jobFailed = true;
             
             if (m_timeManager != null) {
                m_timeManager.clearStatement();
             }
             m_con.commit();
          }catch(Exception sqle){   
             m_logger.log(Level.SEVERE,"2000309",null,null,new Object[]{e},null,null,null,m_insertTrtm.getInstanceId(),null,false);            
          }
          
          throw new SummaryException(m_logger.getMSGTranslation("2000331",null,null),e);
       }
    } 
    
    /**
     * The start bound serves as both the slice start and the received start. The end bound serves
     * as the slice end, the destination range end and the data end.
     */
    public void setPartitionTimestamp(Timestamp startData, Timestamp endData) {
       
       m_currentDataStartTime = startData; 
       m_currentDataEndTime = endData;  
       
       m_startReceivedTime = startData;
       m_endDataDstTime = endData;   
       m_dataEndTime = endData;
    }

}
