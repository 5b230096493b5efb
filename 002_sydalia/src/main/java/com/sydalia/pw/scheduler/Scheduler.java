/*
 * Keeps one in-memory schedule of events that are read through a predefined query filtered by the
 * focal point. Each event's task is built by reflection from the class name in its row and handed
 * to an MTSManager, which runs it. startScheduler must come first: it creates the manager, takes a
 * long-lived "pw" connection with auto-commit off, sets the running flag and loads every row.
 * refresh then reruns the same query to add unseen events, retime those marked UPDATE and disable
 * those marked DISABLED; stopScheduler pauses all tasks and gives the connection back. m_tasksList
 * records which event ids were handed to the manager, while the static helpers take their own
 * pooled connections.
 */
package com.sydalia.pw.scheduler;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.multiThreads.mts.IllegalGroupOperationException;
import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.MTSManager;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.sts.StsPull;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs a scheduler of scheduled events specified in PMDB.
 *
 */
public class Scheduler {

    /** constant meaning to run a class */
    public static final String RUN_CLASS = "CLASS";

    /** constant meaning to run a message */
    public static final String RUN_MESSAGE = "MESSAGE";

    /** constant for a new event */
    public static final String NEW = "NEW";

    /** status of an event that was updated */
    public static final String UPDATE="UPDATE";

    /** status of an event that was deleted */
    public static final String DELETE="DELETE";

    /** status of an event whose data was cleared */
    public static final String CLEAR_DATA="CLEAR";

    /**
     * constant meaning to run SmarTune process
     */
    public static final String ALGO = "SmarTune";
    /**
     * Further public run-type names; none of these four is read anywhere in this class.
     */
    public static final String PARTITION = "PARTITION";
    public static final String BASELINE = "BASELINE";
    public static final String STATEMENT_EXEC = "EXEC";
    public static final String SAP_LOAD_VIEW = "SP_LOAD_VIEW";

    /** Parameter in registry specifying max total threads for scheduler **/
    private static final String MAX_THREADS = "max-threads";

	/** Location of the max threads in registry **/
	public static final String MAX_THREADS_URL = "registry/products/pw/parameters";

	/** PW predefined queries file name */
	private static final String PW_PREDEFINED_QUERIES_FILE = "ps_pw_predefined_queries.xml";

	/** name of schedule events request **/
	private static final String PREDEFINED_QUERY = "select_scheduler_process";

    /*
     * SQLs
     */

    /** Query for alarm status **/
    private static final String GET_ALARM_STATUS = " SELECT PWJG_STATUS FROM PW_PWJG_JOB_GROUP,PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_JOB_ID=PWJG_ID AND PWSE_ID=?";

    /** Query for alarm parameters **/
    private static final String GET_ALARM_PARAMS = "SELECT PWEP_VALUE FROM PS_PWEP_EVENT_PARAMETERS WHERE PWEP_PWSE_ID = ? ORDER BY PWEP_ORDER";

    /** Query for automation product code **/
    private static final String GET_ALARM_PRODUCT = "SELECT PWSE_PRODUCT PARAM FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID = ?";
    
    /** Query for automation target fp product code **/
    private static final String GET_ALARM_TARGET_FP_PRODUCT = "SELECT PWSE_TARGET_FP_PRDUCT_CODE PARAM FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID = ?";

    /**
     * SELECT query to update an existing alarm
     */
    private static final String SELECT_ALARM = "SELECT PWSE_ID , PWSE_SCHEDULED_OBJECT, PWSE_WEEKDAY ,PWSE_HOUR, PWSE_MINUTES ,PWSE_SECONDS,PWSE_TIME_UNITS,PWSE_INTERVAL,PWSE_THREAD_GROUP,PWSE_MAX_THREADS,PWSE_STATUS FROM PS_PWSE_SCHEDULED_EVENTS WHERE PWSE_ID = ?";

    /**
     * Updates an event's status to null in PS_PWSE_SCHEDULED_EVENTS table
     */
    private static final String UPDATE_STATUS = "UPDATE PS_PWSE_SCHEDULED_EVENTS SET PWSE_STATUS = null WHERE PWSE_ID = ?";

    /**
     * Inserts new event parameters into the PS_PWEP_EVENT_PARAMETERS table
     */
    private static final String INSERT_ALARM_PARAMETERS = "INSERT INTO PS_PWEP_EVENT_PARAMETERS (PWEP_PWSE_ID,PWEP_ORDER,PWEP_VALUE) VALUES (?,?,?)";

    /**
     * Logger
     */
    private static Logger m_logger = LogService.loadLogger("com.sydalia.pw.scheduler",null,"PW","FP",null,null,false,null);


    /**
     * DB Connection manager
     */
    private ConnectionManager m_cm = null;

    /**
     * DB Connection
     */
    private Connection m_con = null;

    /**
     * MTSManager manages the list of alarms.
     */
    private MTSManager m_am = null;


    /** scheduled tasks by event id */
    private HashMap<Integer,SchedulerTask> m_tasksList = new HashMap<Integer,SchedulerTask>();

    /**
     * Singleton instance of the Scheduler
     */
    private static Scheduler m_instance = null;

    /**
     * True if Scheduler started, false otherwise
     */
    protected static boolean m_isSchedulerSet = false;

    /**
     * Static, so every constructor call overwrites it for the whole class; it is bound as the only
     * variable of the event query in initAlarms and refresh.
     */
    private static String m_focalpoint = null;

    public static final String DEFAULT_FOCALPOINT="PW";


    /**
     * gets the singleton instance of the Scheduler
     * @return instance
     */
    public static Scheduler getInstance() throws SchedulerException{

        // Delegates with DEFAULT_FOCALPOINT, so a first call through here fixes the focal point to
        // "PW".
        return getInstance(DEFAULT_FOCALPOINT);

    }

    /**
     * gets the singleton instance of the Scheduler
     * @return instance
     */
    public static Scheduler getInstance(String focal) throws SchedulerException{

        // Locking on the class keeps two threads from both creating an instance. An instance is
        // built only when none exists and the scheduler is not running, so the argument matters
        // only on the first call: getInstance("X") after getInstance() returns the existing "PW"
        // instance and ignores "X".
        synchronized (Scheduler.class){
            if (!m_isSchedulerSet && null==m_instance){

                m_instance = new Scheduler(focal);

            }
        }

         return m_instance;
    }

    /**
     * private, since use singleton.
     */
    private Scheduler(String focal) throws SchedulerException{

       // The focal value is stored only; nothing is loaded until startScheduler runs.
       m_focalpoint = focal;

    }

    /**
     * starts the scheduler.
     * creates all tasks and adds them to the list of alarms.
     */
    public void startScheduler() throws SchedulerException{
        try
        {
          // The manager is created once and kept across stop and start, so tasks paused by
          // stopScheduler are still held when the scheduler starts again.
          if (m_am == null) {
              // The pool size comes from the registry, or 80 when the registry lookup fails.
              m_am = new MTSManager(getMaxThreads());
          }

          m_cm = ConnectionManager.getInstance();
            m_con = m_cm.getConnection("pw");
            // With auto-commit off, writes made on this connection take effect only through the
            // explicit commit in clearStatus.
            m_con.setAutoCommit(false);

            //make sure the connection does not die in the middle.
            ((ConnectionTimestamp)m_con).setCheckTime(-1);

            // The flag must be set before initAlarms, which loads nothing unless it is true and
            // checks it again between rowsets.
            m_isSchedulerSet = true;

            initAlarms();
        }
        catch (Exception e)
        {
            // Any failure during start returns the connection to the pool and releases the manager
            // before rethrowing. The running flag is cleared and the connection reference dropped.
            m_isSchedulerSet = false;
            if (m_cm != null){
                if (m_con != null)
                    m_cm.freeConnection("pw",m_con);
                m_cm.release();
            }
            m_con = null;
            throw new SchedulerException("unable to get scheduled events", e);
        }

    }

    /**
     * Loads ScheduledTasks from PMDB and adds them to the MTSManager.
     * Called when starting the Scheduler.
     * @throws SchedulerException if the events could not be retrieved
     */
    private void initAlarms() throws SchedulerException{

      // Sorting by EVENT_ID descending makes the highest event ids get their tasks first.
      HashMap<String,String> parameters=new HashMap<String,String>(); parameters.put("sort-order","EVENT_ID desc");

      if (m_isSchedulerSet){

        List<BindVariable> variables=new ArrayList<BindVariable>();

       variables.add(new BindVariable(1,m_focalpoint,"string"));

        QueriesBuilder qb =new QueriesBuilder("pw",true);

        qb.addPreDefinedRequest("1",PREDEFINED_QUERY,PW_PREDEFINED_QUERIES_FILE,null,parameters,variables);

        try{

          Document response=qb.runRequestInFocal();

          Element root=response.getRootElement();
          XmlAnswer.checkNoError(root);

          List<Element> rowsetList=XmlUtility.getChildren(root, "rowset");
          Element rowset=null;
          // Checking the flag per rowset lets a concurrent stopScheduler cut the load short
          // between rowsets; rows already added stay in the manager.
          for (int counter=0; m_isSchedulerSet && counter <rowsetList.size(); counter++){
            rowset=rowsetList.get(counter);
            XmlAnswer.checkNoError(rowset); //should not have error...

            List<Element> rows=XmlUtility.getChildren(rowset,"row");

            for(int i=0; i<rows.size(); i++)
            {
              Element row=rows.get(i);
              // A missing child element gives a NullPointerException and bad digits a
              // NumberFormatException; either aborts the whole load and is wrapped at the catch
              // below.
              int alarmId= Integer.parseInt(row.getChild("EVENT_ID").getText());
              String threadGroup = row.getChild("THREAD_GROUP").getText();

              int maxChildThreads = Integer.parseInt(row.getChild("MAX_THREADS").getText());

              String className=row.getChild("SCHEDULED_OBJECT").getText();
              String numStr=row.getChild("WEEKDAY").getText();
              // Empty text stands for "not set" and becomes -1; for example an empty WEEKDAY
              // yields weekday -1. INTERVAL and MAX_THREADS have no such default, so empty text
              // there aborts the load.
              int weekday= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
              numStr=row.getChild("HOUR").getText();
              int hour= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
              numStr=row.getChild("MINUTES").getText();
              int mintues= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
              numStr=row.getChild("SECONDS").getText();
              int seconds= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
              String timeUnits=row.getChild("TIME_UNITS").getText();
              int interval= Integer.parseInt(row.getChild("INTERVAL").getText());
              String eventStatus = row.getChild("EVENT_STATUS").getText();
              numStr=row.getChild("TIMEOUT").getText();
              int eventTimeout= Integer.parseInt(numStr.equals("") ? "-1" : numStr);

              // addClassAlarm logs its own failures, so one event with a bad class name does not
              // stop the other rows from loading.
              addClassAlarm(alarmId,className,weekday,hour,mintues,seconds,timeUnits,interval,threadGroup,maxChildThreads,eventStatus, eventTimeout);

            }

        }
    
      }

      catch (Exception ex)
      {
          // Rows processed before the failure keep their tasks in the manager and in m_tasksList.
          throw new SchedulerException("Error could not retrieve events from events table",ex);

      }
      }
    
  }
  
    /**
     * Creates the task of an event by reflection and adds it to the MTSManager,
     * or resumes it if it is already known.
     */
    private void addClassAlarm(int alarmId,String className,int weekday,int hour,int minutes,int seconds,String timeUnits,int timeToAdd,String threadGroup,int maxChildThreads,String eventStatus, int eventTimeout) throws SchedulerException{
        // Builds the task only for ids not yet in m_tasksList; for a known id the existing task is
        // resumed instead.
        Object newInstance;
        SchedulerTask handler = null;

        try
        {
          // Each named group gets two pools: the group itself limited to 1 thread and a "-Childs"
          // group limited to maxChildThreads. For example "G" with 5 gives "G" of 1 and "G-Childs"
          // of 5. An IllegalGroupOperationException is swallowed, so the task is still added; if
          // the first call throws, the second is skipped.
          if (threadGroup != null) {
            m_am.addGroup(threadGroup, 1);
            m_am.addGroup(threadGroup + "-Childs", maxChildThreads);
          }
        }
        catch (IllegalGroupOperationException igo)
        {
        }

        // A known id is only resumed; its timing is not reloaded from the arguments here.
        try
        {
          //if the event already exists (update), resume it
          if (m_tasksList.containsKey(new Integer(alarmId)))
            m_am.resume(new Integer(alarmId));
          else
          {
            // The scheduled object column must hold a fully qualified class name that is on the
            // classpath.
            Class<?> neededClass = Class.forName(className);

            Object[] params = { new Integer(weekday), new Integer(hour),
                new Integer(minutes), new Integer(seconds), timeUnits,
                new Integer(timeToAdd), new Integer(alarmId), threadGroup,
                new Integer(eventTimeout)};

            // The class needs a public constructor with exactly these nine types in this order:
            // int weekday, hour, minutes, seconds, String timeUnits, int interval, int alarmId,
            // String threadGroup, int timeout.
            Class<?>[] paramTypes = { Integer.TYPE, Integer.TYPE, Integer.TYPE,
                Integer.TYPE, String.class,
                Integer.TYPE, Integer.TYPE,
                String.class,
                Integer.TYPE};
            Constructor<?> cons = neededClass.getConstructor(paramTypes);

            newInstance = cons.newInstance(params);
            // The created object must be a ReusableTask, or a ClassCastException is thrown and
            // logged below.
            handler = (ReusableTask) newInstance;
            // This match is case-sensitive, while refresh matches "DISABLED" ignoring case. A
            // disabled task is still added, so it can be re-enabled later through an UPDATE.
            if(eventStatus.equals("DISABLED"))
              handler.setDisabled(true);
            // Tasks with a thread group run under that group's limit; the others are added without
            // a group.
            if (threadGroup != null) {
              m_am.addTask(new Integer(alarmId), handler, threadGroup);
            }
            else
              m_am.addTask(new Integer(alarmId), handler);

            // The id is recorded only after addTask succeeds, so a failed event stays unknown and
            // refresh will try to add it again.
            m_tasksList.put(new Integer(alarmId), handler);
          }
        }
        catch(Exception e)
        {

            // Failures are logged with the id and class name and not rethrown, so callers cannot
            // tell whether the task was added.
            m_logger.log(Level.SEVERE, "2000018", null, new Object[]{new Integer(alarmId), className} , e);
        }
    }

    /**
     * Terminates the task of an event and removes it from the list.
     * @return true if the task was removed
     */
    public boolean removeAlarmFromList(int alarmId) throws SQLException{
        // Returns false for an unknown id. The entry is removed only after terminate succeeds; if
        // terminate throws IllegalMTSOperationException, the entry stays and false is returned.
        try{
        	if(!m_tasksList.containsKey(new Integer(alarmId)))
        	    return false;
        	
            {
                m_am.terminate(new Integer(alarmId));
                m_tasksList.remove(new Integer(alarmId));
                return true;
            }

          }catch (IllegalMTSOperationException e){}

        return false;

    }

    /**
     * inserts a new parameter to this alarms parameter list
     * @param alarmId positive value
     * @param order starts with 1.
     * @param value parameter value
     * @throws SQLException
     */
    public static void insertAlarmParameter(Connection con,int alarmId,int order,String value) throws SQLException, ConnectionPoolException{
        // Uses and commits the caller's connection, so any other pending work on that connection
        // is committed too. getAlarmParameters returns the values ordered by this order column.
        PreparedStatement pstmt=null;
        try{
            pstmt=con.prepareStatement(INSERT_ALARM_PARAMETERS);
            pstmt.setInt(1,alarmId);
            pstmt.setInt(2,order);
            pstmt.setString(3,value);
            pstmt.executeUpdate();
            con.commit();

            pstmt.close();
        }
        finally {
            if (pstmt!= null)
                pstmt.close();
        }
    }

    /**
     * Inserts the alarm to the list of alarms, and adds a new task to the MTSManager
     */
    public synchronized void insertNewAlarmToList(int alarmId,String runWhat,int weekday,int hour,int minutes,int seconds,int interval,String timeUnits,String threadGroup,int maxChildThreads,String eventStatus, int eventTimeout)throws SchedulerException,SQLException{

        // Synchronized with the other mutators, so a remove followed by an add happens as one step
        // for other synchronized callers.
        m_logger.finer("adding new alarm id: " + alarmId);


        //if it already exists, remove it first.
        removeAlarmFromList(alarmId);

          // Because the id was just removed, addClassAlarm builds a new task from these values
          // instead of resuming. Note that this method takes interval before timeUnits, while
          // addClassAlarm takes them the other way round.
          addClassAlarm(alarmId,runWhat,weekday,hour,minutes,seconds,timeUnits,interval,threadGroup,maxChildThreads, eventStatus, eventTimeout);

    }

    /**
     * Updates an existing alarm.
     * Status is cleared after the alarm is updated.
     * @param alarmId
     */
    public synchronized void updateAlarmInList(int alarmId) throws SchedulerException,SQLException,IllegalMTSOperationException{

            // Rereads the event row on the scheduler's own connection and retimes the existing
            // task in place, keeping its identity in the manager.
            PreparedStatement pstmt=null;
            try{
                pstmt=m_con.prepareStatement(SELECT_ALARM);
                pstmt.setInt(1,alarmId);
                ResultSet rset=pstmt.executeQuery();

                // A missing row means the event was deleted or the id is wrong; the
                // SchedulerException bypasses the SQLException handler below.
                if (!rset.next()){
                    pstmt.close();
                    rset.close();
                    throw new SchedulerException("Alarm id "+alarmId+" to update not found");
                }

                //set task details without removing it.
                ReusableTask t = (ReusableTask) m_tasksList.get(new Integer(alarmId));

                // The id must already be in m_tasksList; refresh calls this only for known ids.
                // Clearing the disabled flag means an UPDATE also re-enables a task that an
                // earlier DISABLED status switched off.
                t.setDisabled(false);
                // JDBC getInt returns 0 for a NULL column, so an empty weekday arrives here as 0,
                // whereas initAlarms turns empty text into -1.
                t.setTaskTiming(rset.getInt("PWSE_WEEKDAY"),
                        rset.getInt("PWSE_HOUR"),
                        rset.getInt("PWSE_MINUTES"),
                        rset.getInt("PWSE_SECONDS"),
                        rset.getString("PWSE_TIME_UNITS"),
                        rset.getInt("PWSE_INTERVAL"));

                // Rescheduling makes the manager compute the next run from the new timing instead
                // of the old one.
                m_am.reschedule(new Integer(alarmId));

                pstmt.close();
                rset.close();

                // Clearing the status and committing stops the next refresh from seeing UPDATE
                // again and retiming the task once more.
                clearStatus(alarmId); //taken care of.

            }
            catch (SQLException sqle){
                // Only SQL failures pass through here; the statement is closed and the exception
                // rethrown unchanged.
                if (pstmt!= null)
                    pstmt.close();
                throw sqle;
            }
    }

      /**
       * run now.
       * @param alarmId
       * @throws Exception
       */
      public synchronized void runAlarmNow(int alarmId) throws Exception{

          // Looks up the status of the job group linked to the event; "ST" is the value
          // resetJobStatus treats as still running, so a second start is refused.
          PreparedStatement pstmt=null;
          try{
          	 pstmt=m_con.prepareStatement(GET_ALARM_STATUS);
          	 pstmt.setInt(1,alarmId);
               ResultSet rset=pstmt.executeQuery();
               if (rset.next()){
           	   String status=rset.getString(1);
           	   if("ST".equals(status))
           		   throw new SchedulerException("Process is already running");
               }
               
              // If no job-group row is found, the check is skipped and the task is triggered
              // anyway.
              m_am.resample(new Integer(alarmId));

              pstmt.close();
              rset.close();
          }
          catch(Exception sqle)
          {
              if (pstmt!= null)
                  pstmt.close();
              // When the scheduler has no connection, prepareStatement throws a
              // NullPointerException, which is reported here as a ConnectionPoolException naming
              // the unreachable server.
              if(m_con==null)
            	  throw new ConnectionPoolException("Unable to connect to the PMDB server. Verify that PMDB FocalPoint is up and running.", sqle);
              throw sqle;
          }

      }

    /**Goes over the list of alarms and adds new ones that are not in its list.
     * If a task is found for update - calls updateAlarmInList.
     * If a task is found disabled - disables and reschedules it.
     */
    public void refresh() throws SchedulerException{

    	// Building the id list costs a pass over the map, so it runs only when FINER logging is
    	// on.
    	if(m_logger.isLoggerLevelEnabled(Level.FINER)){
    		String logMsg="refreshing alarm list. alarms: ";
            Iterator<SchedulerTask> iterator=m_tasksList.values().iterator();
            while (iterator.hasNext()){
                logMsg=logMsg+ ((ReusableTask) iterator.next()).getAlarmId()+", ";
            }

            m_logger.finer(logMsg);
    	}

      // The pool manager is fetched here when refresh runs before any start has set it.
      if (m_cm == null)
      {
        try
        {
          m_cm = ConnectionManager.getInstance();
        }
        catch (ConnectionPoolException cpExp)
        {
            throw new SchedulerException(cpExp.getMessage());
        }
      }


    	// A missing or dead connection is replaced; closing the old one may fail and is ignored.
    	if (m_con == null || !((ConnectionTimestamp)m_con).isAlive()){
          if (m_con != null){
              try{
                  m_con.close();
              }catch(SQLException sexp){}
          }
          // If no new connection can be had, the failure is logged at config level and refresh
          // returns quietly, so the next call tries again.
          try{
              m_con = m_cm.getConnection("pw");
              m_con.setAutoCommit(false);
              ((ConnectionTimestamp)m_con).setCheckTime(-1);
          }
          catch (Exception e){m_logger.config("2000088",null,null,e); return;} //just try next time..
      }



       // Same query and focal binding as initAlarms, so both see the same set of events.
       HashMap<String,String> parameters=new HashMap<String,String>(); parameters.put("sort-order","EVENT_ID desc");
       List<BindVariable> variables=new ArrayList<BindVariable>();

       variables.add(new BindVariable(1,m_focalpoint,"string"));

         QueriesBuilder qb =new QueriesBuilder("pw",true);

         qb.addPreDefinedRequest("1",PREDEFINED_QUERY,PW_PREDEFINED_QUERIES_FILE,null,parameters,variables);

         try{

           Document response=qb.runRequestInFocal();

           Element root=response.getRootElement();
           XmlAnswer.checkNoError(root);

           List<Element> rowsetList=XmlUtility.getChildren(root, "rowset");
           Element rowset=null;
           // Unlike initAlarms, there is no running-flag check, so every rowset is walked.
           for (int counter=0;  counter <rowsetList.size(); counter++){
             rowset=rowsetList.get(counter);
             XmlAnswer.checkNoError(rowset); //should not have error...

             List<Element> rows=XmlUtility.getChildren(rowset,"row");

             for(int i=0; i<rows.size(); i++)
             {
               Element row=rows.get(i);
               int alarmId= Integer.parseInt(row.getChild("EVENT_ID").getText());
               String status = row.getChild("EVENT_STATUS").getText();

               // Ids not in the map are new events, or events whose earlier creation failed; both
               // are built through insertNewAlarmToList.
               if (!m_tasksList.containsKey(new Integer(alarmId))){
                   String threadGroup = row.getChild("THREAD_GROUP").getText();

                  int maxChildThreads = Integer.parseInt(row.getChild("MAX_THREADS").getText());

                  String className=row.getChild("SCHEDULED_OBJECT").getText();
                   String numStr=row.getChild("WEEKDAY").getText();
                   int weekday= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
                   numStr=row.getChild("HOUR").getText();
                   int hour= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
                   numStr=row.getChild("MINUTES").getText();
                   int mintues= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
                   numStr=row.getChild("SECONDS").getText();
                   int seconds= Integer.parseInt(numStr.equals("") ? "-1" : numStr);
                   String timeUnits=row.getChild("TIME_UNITS").getText();
                   int interval= Integer.parseInt(row.getChild("INTERVAL").getText());
                   String eventStatus = row.getChild("EVENT_STATUS").getText();
                   numStr=row.getChild("TIMEOUT").getText();
                   int eventTimeout= Integer.parseInt(numStr.equals("") ? "-1" : numStr);

                   insertNewAlarmToList(alarmId,className,weekday,hour,mintues,seconds,interval,timeUnits,threadGroup,maxChildThreads, eventStatus, eventTimeout);


               } else {
                   // Known ids are handled by status, ignoring case: UPDATE retimes the task,
                   // DISABLED disables it and reschedules it, and empty does nothing. Any other
                   // value throws and aborts the remaining rows; for example a known id still
                   // marked NEW stops the refresh at that row.
                   if(status.equalsIgnoreCase("UPDATE"))
                       updateAlarmInList(alarmId);
                   else if(status.equalsIgnoreCase("DISABLED")) {
           	   		// The task stays in the manager; rescheduling lets the manager act on the
           	   		// disabled flag.
           	   		if(m_tasksList.containsKey(new Integer(alarmId))){
           	   			SchedulerTask task = m_tasksList.get(new Integer(alarmId));
           	   			task.setDisabled(true);
           	   			m_am.reschedule(new Integer(alarmId));
           	   		}
                   }
                   else if(!status.equals("")) 
                       throw new SchedulerException("Unknown update status :"+ status);
               }

             }
           }

       // Logs the ids after the refresh so they can be compared with the list logged at the start.
       if(m_logger.isLoggerLevelEnabled(Level.FINER)){
           String logMsg="After refreshing alarm list. alarms: ";
           Iterator<SchedulerTask> iterator=m_tasksList.values().iterator();
           while (iterator.hasNext()){
               logMsg=logMsg+ ((ReusableTask) iterator.next()).getAlarmId()+", ";
           }

           m_logger.finer(logMsg);
       }



     }
     catch (Exception ex)
     {
          // Changes made to rows before the failure stay in effect; only the remaining rows are
          // skipped.
          m_logger.log(Level.SEVERE, "2000019", null, null, ex);
         throw new SchedulerException("Error while trying to refresh scheduler",ex);
     }

    }

    /**
     * Updates an event's status to null in PS_PWSE_SCHEDULED_EVENTS table
     */
    private void clearStatus(int alarmId) throws SQLException{
        // Commits the scheduler's shared connection, which also commits any other work pending on
        // it.
        PreparedStatement pstmt=null;
        try{
            pstmt=m_con.prepareStatement(UPDATE_STATUS);
            pstmt.setInt(1,alarmId);
            pstmt.executeUpdate();

            pstmt.close();
            m_con.commit();
        } finally {
            if (pstmt!= null)
                pstmt.close();
        }
    }

    /**
     * gets all the parameters of an alarm
     * @param alarmId
     * @return list of Strings
     * @throws SQLException
     */
    public static List<String> getAlarmParameters(int alarmId) throws SQLException, ConnectionPoolException{

        // Takes its own pooled connection with auto-commit on, so it does not touch the
        // scheduler's connection. It returns the values ordered by PWEP_ORDER, or an empty list
        // when the event has none.
        PreparedStatement pstmt=null;
        ConnectionManager cm = null;

        Connection con = null;

        try{

        	 cm = ConnectionManager.getInstance();
             con = cm.getConnection("pw");
             con.setAutoCommit(true);

            List<String> params = new ArrayList<String>();

            pstmt = con.prepareStatement(GET_ALARM_PARAMS);
            pstmt.setInt(1,alarmId);
            ResultSet rset = pstmt.executeQuery();
            while(rset.next()){
                params.add(rset.getString(1));
            }

            pstmt.close();
            
            // On success and on SQLException alike, the connection goes back to the pool and the
            // manager is released.
            cm.freeConnection("pw",con);
            cm.release();

            return params;
        }
        catch (SQLException sqle){
            if (pstmt!= null)
                pstmt.close();
            if(con!=null && cm!=null){
            	cm.freeConnection("pw",con);
            	cm.release();
            }
            throw sqle;
        }
    }


    /**
     * Returns the first column of the event row, or null when no row matches the id.
     */
    public static String getAlarmProductCode(int alarmId)throws SQLException, ConnectionPoolException
    {
      PreparedStatement pstmt=null;
      ConnectionManager cm = null;
      Connection con = null;
      String productCode = null;

      try{

        cm = ConnectionManager.getInstance();
        con = cm.getConnection("pw");
        con.setAutoCommit(true);

        pstmt = con.prepareStatement(GET_ALARM_PRODUCT);
        pstmt.setInt(1,alarmId);
        ResultSet rset = pstmt.executeQuery();
        if(rset.next())
           productCode = rset.getString(1);

        pstmt.close();

        cm.freeConnection("pw",con);
        cm.release();

        return productCode;
    }
    catch (SQLException sqle){
        if (pstmt!= null)
            pstmt.close();
        // The connection is returned and the manager released before the SQL error is rethrown.
        cm.freeConnection("pw",con);
        cm.release();
        throw sqle;
    }

 }

    /**
     * Same pattern as getAlarmProductCode, reading the target product column instead; returns null
     * when no row matches.
     */
    public static String getAlarmTargetFpProductCode(int alarmId)throws SQLException, ConnectionPoolException
    {
      PreparedStatement pstmt=null;
      ConnectionManager cm = null;
      Connection con = null;
      String targetFpProductCode = null;

      try{

        cm = ConnectionManager.getInstance();
        con = cm.getConnection("pw");
        con.setAutoCommit(true);

   	
         pstmt = con.prepareStatement(GET_ALARM_TARGET_FP_PRODUCT);
         pstmt.setInt(1,alarmId);
         ResultSet rset = pstmt.executeQuery();
         if(rset.next())
        	 targetFpProductCode = rset.getString(1);

         pstmt.close();

         cm.freeConnection("pw",con);
         cm.release();

         return targetFpProductCode;
     }
     catch (SQLException sqle){
         if (pstmt!= null)
             pstmt.close();
         // The connection is returned and the manager released before the SQL error is rethrown.
         cm.freeConnection("pw",con);
         cm.release();
         throw sqle;
     }

  }


    /**
     * stops the scheduler.
     * pauses all tasks in MTSManager - does not remove them.
     */
    public void stopScheduler(){
        // Does nothing unless the scheduler is running. Tasks are paused and kept in the map, so a
        // later startScheduler finds the same ids in initAlarms and resumes them instead of
        // building new ones.
        if (m_isSchedulerSet){
            m_am.pauseAll();
			try {
				// Errors from these calls are logged and do not stop the shutdown.
				StsPull.fninshCorrelation();
				StsPull.fninshGeneral();
			} catch (Exception e) {
				m_logger.log(Level.SEVERE, "-1", null, null, e);
			}		
            // Clearing the flag also makes a concurrent initAlarms stop between rowsets.
            m_isSchedulerSet = false;
            
            if(m_con!=null){
            	m_cm.freeConnection("pw",m_con);
            	m_con = null;
            }

            // After the scheduler's own connection is returned, the manager is force-released for
            // "pw".
            m_cm.forceRelease("pw",false);
        }
    }

    /**
     * Null until startScheduler has run once.
     */
    public MTSManager getMTS(){
    	return m_am;
    }

    /**
     * Returns null for an unknown id. Otherwise the task's next schedule time is taken as
     * milliseconds since the epoch.
     */
    public Timestamp getAlarmNextScheduledRun(int alarmId){

    	SchedulerTask task = m_tasksList.get(new Integer(alarmId));

    	if(task==null) return null;

    	Timestamp nextRun =new Timestamp(task.nextScheduleTime());

    	return nextRun;
    }
    
    /**
     * Gets the max threads per FP in the registry.
     * @return - the number of max threads or the default number.
     */
    public static int getMaxThreads() {

		// Reads the "max-threads" text under the registry path and parses it. Only a
		// PssInternalException falls back to 80, which is logged at FINE.
		try {
			Element root = QuickRegistry.getTree(MAX_THREADS_URL);
			String maxThreads = root.getChildText("max-threads");
			return Integer.parseInt(maxThreads);
		} catch (PssInternalException re) {
			m_logger.log(Level.FINE, "2000020", null, null, re);

		}
		return 80;
	}
    
    
    /**
     * Returns the live map itself, so changes made by a caller change what refresh and
     * removeAlarmFromList see.
     */
    public HashMap<Integer,SchedulerTask> getTaskList(){
    	return m_tasksList;
    }
    
    /**
     * On startup, reset status of all jobs which are still running
     * @param con connection to use, or null to take one from the pool
     */
    public static void resetJobStatus(Connection con){
        // Uses the caller's connection when one is given and leaves it open; otherwise it takes
        // one from the pool and returns it in the finally block.
        Statement stmt=null;
        ConnectionManager cm = null;
		Connection conn=con;
        try{
        	
        	if(con==null){
	            cm = ConnectionManager.getInstance();
	            conn = cm.getConnection("pw");
				} 


            stmt =conn.createStatement();
            
            // Job groups linked to a scheduled event and still marked "ST" are set to "OK", so
            // runAlarmNow will no longer refuse them.
            stmt.executeUpdate(" UPDATE PW_PWJG_JOB_GROUP SET PWJG_STATUS='OK' WHERE PWJG_ID IN " +
            		"(SELECT PWSE_JOB_ID FROM PS_PWSE_SCHEDULED_EVENTS,PW_PWJG_JOB_GROUP JG  WHERE PWSE_JOB_ID=JG.PWJG_ID AND JG.PWJG_STATUS = 'ST')");
            
            // History rows with status 0 for jobs linked to scheduled events are set to status 2.
            stmt.executeUpdate(" UPDATE PW_PWJH_JOB_HISTORY SET PWJH_STATUS=2 WHERE PWJH_STATUS = 0 AND PWJH_PWJG_ID IN " +
            		"(SELECT PWSE_JOB_ID FROM PS_PWSE_SCHEDULED_EVENTS,PW_PWJH_JOB_HISTORY JH  WHERE PWSE_JOB_ID=JH.PWJH_PWJG_ID AND JH.PWJH_STATUS = 0)");
            
            stmt.close();
            
        }
        catch (Exception e)
        {
        	// Failures are only logged as warnings; the caller is not told that the reset failed.
        	m_logger.log(Level.WARNING, "2000008", null, null, e);
        }
        finally {
            try{if (stmt !=null) stmt.close();} catch(SQLException sqle){}
            if (cm!=null)
				cm.freeConnection("pw",conn);
        }

    }
    
}
