/*
 * Runs a data-loading loop as a service task. init reads the cycle and maintenance periods, builds
 * the instance configuration, topic manager, transaction manager and input manager from Conf, and
 * subscribes the input manager to the topic manager. run sends reload and maintenance topics,
 * repeats runCycle until shutdown clears running, then sends two-phase-commit and maintenance
 * topics. Each cycle fires the instance-conf topic when the configuration has changed, runs the
 * input manager while the Controller allows the rule set held in the static ThreadContext, and
 * then sends debug, timestamp and maintenance topics before sleeping. init must be called before
 * run or runOnce.
 */
package com.sydalia.api.dataloader;

import com.sydalia.api.dataloader.infra.transaction.TransactionManager;
import com.sydalia.api.dataloader.inputmanagement.InputManager;
import com.sydalia.api.dataloader.steps.StepManager;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.service.ServiceTask;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.ThreadContext;
import com.sydalia.shared.util.controller.Controller;

public class DataLoader implements ServiceTask {
    
    protected static final String KEY_TOPIC_MANAGER="topic-manager";
    protected static final String KEY_STEP_MANAGER="main-step-manager";
    protected static final String KEY_INPUT_MANAGER="input-manager";
    protected static final String KEY_TRANS_MANAGER="transaction-manager";
    protected static final String KEY_CYCLE_PERIOD="main-cycle-period";
    protected static final String KEY_MAINTENANCE_PERIOD="maintenance-cycle-period";
    protected static final String KEY_MAINTENANCE_RECORD_PERIOD="maintenance-record-period";
    /**
     * 5 * 60 * 60 * 1000 = 18,000,000 ms; the product fits in an int before it is widened to long.
     */
    protected static final long MAINTENANCE_RECORD_DEFAULT_PERIOD = 5 * 60 * 60 * 1000; //5 hours
    protected static final String CONTROLLER_RULE_SET_NAME="controller-rule-set-name";
    protected static final String KEY_ENABLE_LOOP_DEBUG_AT_CYCLE_END="enable-loop-debug-on-cycle-end";
    
    /**
     * volatile so that a shutdown call on another thread is seen by the loop in run and by
     * runInputManager.
     */
    protected volatile boolean  running = true;
    protected long cyclePeriod;
    protected long maintenancePeriod;
    /**
     * Starting at 0 means the first sendMaintenance call fires, because 0 + period is below the
     * current epoch time for any realistic period.
     */
    protected long lastMaintenance = 0;
    protected long maintenanceRecordPeriod;
    protected long lastMaintenanceRecordTs = 0;
    protected InputManager inputMgr = null;
    protected TopicMgr topicMgr = null;
    protected InstanceConf instanceConf;
    
    /**
     * Static, so it is shared by every DataLoader in this class; innerInit creates it only once.
     */
    protected static ThreadContext threadContext = null;
    
    private boolean enableDebugTopicOnCycleEnd;
    
    public DataLoader()
    {
        
    }
    
    /**
     * Loads the named file as XML configuration and runs the full init on it.
     */
    public DataLoader(String confFileName) throws Exception
    {
        Conf conf = getConfiguration(confFileName);
        init(conf);
    }
    
    /**
     * The order matters: topicMgr must exist before setInputManager subscribes to it, and
     * innerInit must run before threadContext.setContext or the first init would fail with a null
     * context.
     */
    public void init(Conf conf) throws Exception
    {
        // Defaults when keys are absent: 60,000 ms cycle, 86,400,000 ms (24 hours) maintenance,
        // loop debug enabled, and 5 hours for maintenance records.
        cyclePeriod = conf.getLong(KEY_CYCLE_PERIOD, 60 * 1000);
        maintenancePeriod = conf.getLong(KEY_MAINTENANCE_PERIOD, 24 * 60 * 60 * 1000);
        enableDebugTopicOnCycleEnd = conf.getBoolean(KEY_ENABLE_LOOP_DEBUG_AT_CYCLE_END, true);
        maintenanceRecordPeriod = conf.getLong(KEY_MAINTENANCE_RECORD_PERIOD, MAINTENANCE_RECORD_DEFAULT_PERIOD);
        instanceConf = (InstanceConf)InstanceFactory.newInstance(conf.getConf("instance-conf"));
        topicMgr = getTopicMgr(conf);
        TransactionManager.init(conf.getConf(KEY_TRANS_MANAGER));
        setInputManager(conf);
        innerInit();
        // Null when the key is missing; runInputManager later passes this value to
        // Controller.canRun.
        String controllerRuleSetName = conf.getString(CONTROLLER_RULE_SET_NAME,null);
        threadContext.setContext(controllerRuleSetName);
    }
    
    /**
     * static synchronized so that concurrent init calls create only one ThreadContext.
     */
    protected static synchronized void innerInit() 
    {
        if (threadContext == null)
        {
            threadContext = new ThreadContext();
        }
    }
    
    protected void setInputManager(Conf conf)
    {
        inputMgr = createInputManager(conf);
        // Relies on topicMgr being set already, which init ensures.
        inputMgr.subscribe(topicMgr);
    }

    protected Conf  getConfiguration(String a_fileName)
    {
        return ConfFactory.createXMLConf(a_fileName);
    }
    
    protected TopicMgr getTopicMgr(Conf conf)
    {
        return (TopicMgr)InstanceFactory.newInstance(conf.getConf(KEY_TOPIC_MANAGER));
    }
    
    protected InputManager createInputManager(Conf conf)
    {
        return (InputManager)InstanceFactory.newInstance(conf.getConf(KEY_INPUT_MANAGER));
    }
    
    protected StepManager getStepMgr(Conf conf)
    {
        return (StepManager)InstanceFactory.newInstance(conf.getConf(KEY_STEP_MANAGER));
    }
    
    /**
     * A failed reload is logged and not rethrown, so callers in the loop keep going.
     */
    public void sendReload()
    {
        try
        {
            topicMgr.activate("ReloadTopicInterface",null);
        }
        catch (TopicException tex)
        {
            Logger.severe("9010030", null, new Object[] {tex});
        }
    }
    
    public void sendTimestamp() throws TopicException
    {
        topicMgr.activateTimestampTopic();
    }
    
    /**
     * Any TopicException is dropped silently, so a failed timestamp never stops a cycle.
     */
    protected void sendTimestampWithNoException()
    {
        try
        {
            topicMgr.activateTimestampTopic();
        }
        catch (TopicException tex)
        { }
    }
    
    protected void sendMaintenance()
    {
        long curTime = System.currentTimeMillis();
        
        // Fires only when more than maintenancePeriod has passed since the last successful send.
        // lastMaintenance is updated only on success, so a failure is retried on the next call.
        // Example: period 86,400,000, last 1,000 ms: fires once now exceeds 86,401,000.
        if (lastMaintenance + maintenancePeriod < curTime)
        {
            try
            {
                topicMgr.activate("MaintenanceTopicInterface",null);
                lastMaintenance = curTime;
            }
            catch (TopicException tex)
            { }
        }
    }
    
    protected void sendMaintenanceRecord()
    {
        long curTime = System.currentTimeMillis();
    
        // Same rule as sendMaintenance, using maintenanceRecordPeriod and lastMaintenanceRecordTs.
        if (lastMaintenanceRecordTs + maintenanceRecordPeriod < curTime)
        {
            try
            {
                topicMgr.activate("MaintenanceRecordTopicInterface",null);
                lastMaintenanceRecordTs = curTime;
            }
            catch (TopicException tex)
            { }
        }
    }

    public void sendLoopDebug() throws TopicException
    {
        topicMgr.activate("LoopDebugTopicInterface", null);
    }
    
    public void sendTwoPhaseCommit() throws TopicException
    {
        topicMgr.activate("TwoPhaseCommitTopicInterface", null);
    }

    public void sendInstanceConfTopic() throws TopicException
    {
        topicMgr.activate("InstanceConfTopicInterface", null);
    }

    public void run() 
    {
        // Measured in whole seconds, so the logged total time is truncated.
        long startTime = System.currentTimeMillis() / 1000;
        
        prepareRunning();
        
        while (running)
        {
            runCycle();
        }
        
        finalizeRunning();
        Logger.trace(Logger.FINE, "DataLoader::run total time: " + 
                     (System.currentTimeMillis() / 1000 - startTime));
        Logger.trace(Logger.FINER, "DataLoader::run - end");
    }
    
    protected void prepareRunning()
    {
        Logger.trace(Logger.FINER, "DataLoader::run - begin ");
        sendReload();
        sendMaintenance();
    }
    
    protected void runCycle()
    {
        runCycle(true);
    }
    
    /**
     * One synchronous pass: multiRun true keeps running the input manager while it has more input.
     * An exception is logged and triggers a reload, but the two-phase-commit topic is still sent
     * afterwards, and its TopicException propagates to the caller.
     */
    public void runOnce() throws Exception
    {
        try
        {
            if (instanceConf.isChangedConf())
            {
                sendInstanceConfTopic();
            }
            runInputManager(true);
        } 
        catch (Exception ex)
        {
            Logger.severe("9010031", null, new Object[] {ex});
            sendReload();
        }
            
        sendTwoPhaseCommit();    
    }
        
    /**
     * With multiRun false the input manager runs at most once, which lets MultiDataLoader
     * interleave several loaders.
     */
    protected void runCycle(boolean multiRun)
    {
        try
        {
            if (instanceConf.isChangedConf())
            {
                sendInstanceConfTopic();
            }
            runInputManager(multiRun);
        } 
        catch (Exception ex)
        {
            Logger.severe("9010031", ex);
            sendReload();
        }
        
        try
        {
            // A loop-debug failure is only logged as a warning and does not stop the cycle.
            if (enableDebugTopicOnCycleEnd)
            {
                sendLoopDebug();
            }
        } catch (TopicException tex)
        {
            Logger.trace(Logger.WARNING, tex);
        }

        try
        {
            // The sleep is skipped when shutdown has already cleared running or when shouldSleep
            // says there is more work. The timestamp, maintenance and maintenance-record topics
            // are sent only on cycles that sleep.
            if (running && shouldSleep()) {
                sendTimestampWithNoException();
                sendMaintenance();
                sendMaintenanceRecord();
                Thread.sleep(cyclePeriod);
            }
            
            // Sent after the sleep, or right away when the sleep is skipped. An
            // InterruptedException from the sleep skips this line.
            sendTimestampWithNoException();            
        }
        catch (InterruptedException ex)
        {
            
        }
            
    }
    
    /**
     * sendMaintenance here still follows its period, so it may not fire at the end of a run. A
     * failed two-phase commit is logged, and maintenance is then skipped.
     */
    protected void finalizeRunning()
    {
        try
        {
            sendTwoPhaseCommit();
            sendMaintenance();
        }
        catch (TopicException tex)
        {
            Logger.severe("9010032", null, new Object[] {tex});
        }
        
        Logger.trace(Logger.FINER, "DataLoader::run - end");
    }
    
    /**
     * The Controller is checked before the first run, so a rule set that may not run does no work
     * at all. The loop then repeats only while multiRun is set, input remains, the loader is
     * running and the Controller still allows the rule set.
     */
    protected void runInputManager(boolean multiRun) throws Exception
    {
        // Runs the input manager only while the controller allows this rule set to run
        Controller controller = Controller.getInstance();
        String controllerRuleSetName = (String)threadContext.getContext();
        if (!controller.canRun(controllerRuleSetName)) {
            return;
        }
        do
        {
            inputMgr.run();
        }
        while (multiRun && inputMgr.hasMore() && running && controller.canRun(controllerRuleSetName));
    }
    
    /**
     * Throws ApiRTException if no init has created the shared context yet.
     */
    public static synchronized String getControllerRuleSetName() {
        if (threadContext == null) {
            throw new ApiRTException("Data Loader was not initialized, use the init(Conf) mehtods to initialize Data Loader");
        }
        return (String)threadContext.getContext();
    }
    
    /**
     * Clears running first so the loop and runInputManager stop. It then sends loop debug,
     * ignoring any Throwable, and finally shuts down the input manager, whose exceptions
     * propagate.
     */
    public void shutdown() throws Exception
    {
        running = false;
        
        try
        {
            sendLoopDebug();
        } catch (Throwable tex)
        { }
        
        shutdownInputManager();   
    }
    
    protected void shutdownInputManager() throws Exception
    {
        inputMgr.doShutdown();
    }
    
    /**
     * Hook used by runCycle; this class always sleeps, and subclasses may override it.
     */
    protected boolean shouldSleep() {
        return true;
    }
}
