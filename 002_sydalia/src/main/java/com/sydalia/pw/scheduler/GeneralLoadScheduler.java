/*
 * Runs one scheduled alarm as a batch of per-instance load requests. runTask takes a "pw"
 * connection and calls instanceRequestor, which reads the alarm's four parameters and runs the
 * named predefined query. For each returned row whose instance interval divides the coming run
 * count, it queues a GeneralLoadReq in a fresh task group. getTasksJobHistories then waits for
 * those tasks and folds their job-history ids into jhId, which decides whether the run's own
 * "MANAGER"/"LOAD" job history is finished or marked failed. The agent check reads
 * m_targetFpProductCode, which only preProcessRun sets.
 */
package com.sydalia.pw.scheduler;

import com.sydalia.pw.loader.RowSetsHandler;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.agents.AgentKeyCreator;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.db.Installation;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeneralLoadScheduler extends ReusableTask{

    /**
     * Column names read as child elements of each row returned by the installations query.
     */
    private static final String INSTALL_ID = "INSTALLATION_ID";
    private static final String INSTANCE_ID = "INSTANCE_ID";
    private static final String COLLECTOR_INSTALLATION_ID = "COLLECTOR_INSTALLATION_ID";
    private static final String SERVER_NAME = "SERVER_NAME";
    
    /**
     * Holds the GeneralLoadReq tasks of the current run; a new group replaces it at the start of
     * each instanceRequestor call.
     */
    private SchedulerTaskGroup m_tasksGroup = null;    
    /**
     * Pooled connection taken in runTask, handed to every queued request and given back to the
     * pool at the end of runTask.
     */
    private Connection m_conn = null;    
    private JobHistory m_defaultJh = null;
    /**
     * Summary of the child job ids: 0 while none is known, a child's id once one is kept, -1 when
     * a failed child gave no positive id; -1 makes runTask mark the run failed.
     */
    private long jhId = 0;
    /**
     * Product code read in preProcessRun; it decides whether a row gets the agent-up check.
     */
    private String m_targetFpProductCode = null;

    public GeneralLoadScheduler(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits, int alarmId
    		, String threadGroup, int timeout) {
       super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);      
    }

    /**
     * The run's job history is created before the parameter check, so a short parameter list still
     * leaves a job history that runTask marks failed.
     */
    public void instanceRequestor() throws Exception {
        m_tasksGroup = new SchedulerTaskGroup();
        jhId = 0;
        m_defaultJh = m_jobGroup.getNewJobHistory(-1, "MANAGER", "LOAD");

        //Step 1: load all installations, that match the needed parameters
        QueriesBuilder qb = new QueriesBuilder("pw", true);

        // Parameters are positional: message code, predefined query name, parameter class name and
        // a true/false loader flag; entries past the fourth are ignored.
        List<String> params = Scheduler.getAlarmParameters(m_alarmId);
        if (params.size() < 4){
            throw new InfraException(null, "Not enough parameters sent to general loader the parameters should be: 1. The communication " +
                		"message code 2. The query name in in_pw_predefined_queries that will return the installations id's 3. Class name " +
                		"that implements GeneralLoadParams that builds an JDOM with the load parameters 4. If the class should invoke the" +
                		" loader (true) or not (false)");
        }
        
        String loaderMessageCode = params.get(0);
        String queryToRun = params.get(1);
        String className = params.get(2);
        String invokeLoader = params.get(3);
        
        // Runs the query named by the second parameter from ps_pw_predefined_queries.xml; the
        // answer is wrapped for rowset and row access.
        qb.addPreDefinedRequest(queryToRun,queryToRun,"ps_pw_predefined_queries.xml", null, null,null);
        Document doc = qb.runRequestInFocal();
        RowSetsHandler answer = new RowSetsHandler(doc);

        List<Element> rowSets = answer.getRowSets();
        // Per-instance schedule for this alarm, consulted once per row for its interval.
        Document instancesDoc = SchedulerInstancesManager.getInstances("PW", "PW", m_alarmId);

        for (int i=0; i < rowSets.size(); i++) {
            List<Element> rows = answer.getRows(i);
            // A rowset without rows gives null here and is skipped.
            if (rows!=null) {
                for (int j=0; j < rows.size(); j++) {
                    Element rowElement = rows.get(j);
                    String installationId = rowElement.getChildText(INSTALL_ID);
                    String instanceId = rowElement.getChildText(INSTANCE_ID);
                    String collectorInstallationId = rowElement.getChildText(COLLECTOR_INSTALLATION_ID);
                    String serverName = rowElement.getChildText(SERVER_NAME);
                    // A missing or non-numeric INSTANCE_ID makes Integer.valueOf throw, which ends
                    // the loop and sends control to runTask's catch with the tasks queued so far.
                    int instanceInterval = SchedulerInstancesManager.getInstanceInterval(instancesDoc, Integer.valueOf(instanceId));
                    
                    // An interval of -1 means the instance is not scheduled. Otherwise it runs
                    // when the interval divides the coming run count: with m_runsTime 5 and
                    // interval 3, (5+1)%3 is 0, so it runs; with interval 4 it is skipped.
                    if ((instanceInterval != -1) && ((m_runsTime+1) % instanceInterval == 0)) {
         
                        //if the installation is monitered by an agent we need to check if the agent is up before starting the load
                        if ((   m_targetFpProductCode.equalsIgnoreCase("OR") ||
                                m_targetFpProductCode.equalsIgnoreCase("SQ") ||
                                m_targetFpProductCode.equalsIgnoreCase("SY") ||
                                m_targetFpProductCode.equalsIgnoreCase("UD") ) && collectorInstallationId != null) {                        
                            Installation installation = new Installation(Integer.parseInt(collectorInstallationId));
                            String agentKey; 
                                    
                            // Per-instance installations key the agent by collector and instance,
                            // the others by collector alone.
                            if (installation.isPerInstance()) {
                                agentKey = AgentKeyCreator.getKeyCreator(collectorInstallationId, instanceId).getAgentKey();
                            } else {
                                agentKey = AgentKeyCreator.getKeyCreator(collectorInstallationId, null).getAgentKey(); 
                            }
                            if (installation.isAgent()) {
                                TaskParameters taskParameters = new TaskParameters();
                                taskParameters.addServer(serverName);                                                                   
                                taskParameters.addAgentId(agentKey);                    
                                // If the controller refuses the load for this server and agent,
                                // the row is dropped with no task and no log entry.
                                if (!Controller.getInstance().canRun("LoadSpecificInstanceData", taskParameters)) {
                                    continue;
                                }
                            } 
                        }                    
                    
                        // Each request gets the shared connection, the row itself, the parameter
                        // class name and the parsed loader flag.
                        GeneralLoadReq glr = new GeneralLoadReq(m_conn, loaderMessageCode, installationId
                        		, instanceId, className, BooleanUtil.convertBooleanStringToBoolean(invokeLoader)
                        		, rowElement, m_jobGroup, m_alarmId, m_threadGroup, m_timeout);
                        
                        // The key joins alarm, installation, instance and row position, e.g. alarm
                        // 12, installation 3, instance 7, first row gives "12-3-7-0".
                        m_tasksGroup.addTask(m_alarmId + "-" +  installationId + "-" + instanceId + "-"+ j, glr);
                        
                    } else {
                        m_logger.log(Level.FINE, null, "Not sending " + loaderMessageCode + " request to: " +
                                instanceId+"-"+installationId+" because the instance is not scheduled to run.\n"+
                                "Instance interval: "+instanceInterval+" Process execution times: "+m_runsTime, null, null, null,
                                null, null, Integer.parseInt(instanceId), null, false);
                    }
                }
            }
        }
    }
    
    /**
     * Blocks until every queued task ends, then reduces their ids into jhId. While tasks succeed,
     * the first positive id is kept. A failed task overwrites jhId with its own id, or with -1
     * when it has none. For tasks (ok,5), (failed,0), (ok,8), jhId goes 5, -1, -1.
     */
    private void getTasksJobHistories() {
        GeneralLoadReq glr;
        long generalJhId;

        int jobsNum=0; 
        m_tasksGroup.waitForTasks();
        
        Iterator<SchedulerTask> tasks = m_tasksGroup.getTaskIterator();
        while (tasks.hasNext()) {
            glr = (GeneralLoadReq)tasks.next();
            
            generalJhId = glr.getJhId();
            
            if (glr.getAllEndedOk()) {
                if ((generalJhId > 0) && (jhId == 0)) {
                    jhId = generalJhId;
                }
            } else {
                if (generalJhId > 0) {
                    jhId = generalJhId;
                } else {
                    jhId = -1;
                }
            }
            
            jobsNum++;
        }
        m_logger.finer("results of general load scheduler are: number of loads="+jobsNum+" job history= "+jhId);
    }
    
    /**
     * A failure to read the product code is only logged, so the previous value stays in place. The
     * run is refused with InfraException unless the controller allows the load for that product,
     * and only then does ReusableTask's own pre-processing run.
     */
    protected void preProcessRun() throws SchedulerException, PssInternalException {
    	try {
    		m_targetFpProductCode = Scheduler.getAlarmTargetFpProductCode(m_alarmId);
    	} catch (Throwable th) {
    		m_logger.log(Level.SEVERE, "2000017", null, null, th);
    	}
        TaskParameters taskParameters = new TaskParameters();
        // The controller product key is the code plus "/FP", e.g. "OR/FP".
        taskParameters.addProduct(m_targetFpProductCode + "/FP");
        if (!Controller.getInstance().canRun("LoadProcessIntegrity", taskParameters)) {
            m_logger.info("2000089", "Focal Point (procudt code: " + m_targetFpProductCode +
                ") is down, the PMDB scheduler skips this task alarm id (" + m_alarmId + ")"
                        , new Object[] {m_targetFpProductCode, Integer.valueOf(m_alarmId)});
            throw new InfraException(null, m_targetFpProductCode + " Focal Point is down or PMDB is down");
        }
        super.preProcessRun();
    }
    
    /**
     * An exception in the request phase still waits for the tasks already queued, and the default
     * job history is then marked failed with the exception's message.
     */
    public void runTask() {
        ConnectionManager cm = null;
        String errorMessage = null;
        try {
            cm = ConnectionManager.getInstance();
            m_conn = cm.getConnection("pw");
            instanceRequestor();
            getTasksJobHistories();
        }catch (Exception e) {
           getTasksJobHistories();
           errorMessage = e.getMessage();
           m_logger.log(Level.SEVERE, "2000033", null, new Object[] {new Integer(m_alarmId)}, e);
        }
        try {
            // An exception message decides first; otherwise a jhId of -1 marks failure, and any
            // other value finishes the job.
            if (m_defaultJh != null) {               
                if (errorMessage != null) {
                    m_defaultJh.updateJobFailed(errorMessage);
                }
                else{
                    if(jhId == -1){
                        m_defaultJh.updateJobFailed("Loader for exec didn't return a valid job id");
                    }
                    else{
                        m_defaultJh.finishJob();
                    }
                }
            }
        } catch (Exception e) {
            m_logger.log(Level.SEVERE, "2000034", null, new Object[] {new Integer(m_alarmId)}, e);
        }
        // cm stays null only when looking up the pool itself failed, and then there is nothing to
        // give back.
        if (cm != null) {
            cm.freeConnection(m_conn);
            cm.release();
        }
    }
    
	public static void main(String[] args) {
	}

}
