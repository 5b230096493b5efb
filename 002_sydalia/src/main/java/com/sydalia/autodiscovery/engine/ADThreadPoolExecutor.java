package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.engine.tasks.ADJavaDetectorTask;
import com.sydalia.autodiscovery.engine.tasks.ADTask;
import com.sydalia.autodiscovery.engine.tasks.LegacyDetectorTask;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.Collection;
import java.util.Properties;

/**
 * Wraps one shared TaskPool; every invoke method waits on the whole pool, not just the tasks it
 * added, for at most its timeout.
 */
public class ADThreadPoolExecutor
{
	/**
	 * Guarded only by the synchronized getInstance; shutdownAD clears it without that lock.
	 */
	private static ADThreadPoolExecutor m_adThreadPoolExecutor;

    private TaskPool m_threadPoolExecutor;
    
    public static final String SERVER_ID_PROPERTY = "server-id";
    public static final String SERVER_NAME_PROPERTY = "server-name";
    
    /**
     * Private ctor in order to avoid ctor instantiation.  This is private in order to use a singleton pattern.
     */
    private ADThreadPoolExecutor() throws ADException
    {
        //The second parameter is a coreThreadCnt can be initialized to 0s (even if a lot of msg codes are requested)
    	TaskPoolSettings taskPoolSettings = new TaskPoolSettings("Auto Discovery", 0, ADConfig.getADConfig().getNumberOfThreads(), 0);
        try
        {
        	// Instantiate the thread pool executor
            m_threadPoolExecutor = new TaskPool(taskPoolSettings);
            // start the executor
            m_threadPoolExecutor.start();
        }
        catch (PssInternalException e)
        {
            throw new ADException("Unable to initialize Auto-Discovery thread pool executor", 1, e);
        }
    }
    
    /**
     * Returns the singleton instance, creating it on first use.
     */
    public synchronized static ADThreadPoolExecutor getInstance() throws ADException
    {
    	// The first caller builds and starts the pool; if the constructor throws, the field stays
    	// null and the next call tries again.
    	if(m_adThreadPoolExecutor == null)
    	{
    		m_adThreadPoolExecutor = new ADThreadPoolExecutor();
    	}
    	
    	return m_adThreadPoolExecutor;
    }
    
    /**
     * Stops the thread pool and drops the singleton instance.
     */
    public void shutdownAD()
    {
    	// Waits up to 1000 ms for the pool to stop; the next getInstance then builds a new pool.
    	m_threadPoolExecutor.stop(1000L);
    	m_adThreadPoolExecutor = null;
    }
    
    /**
     * Adds a task to the pool and returns immediately.
     */
    public void invokeNoWait(ADTask task) throws ADException
    {
        try
        {
            m_threadPoolExecutor.addTask(task);
        }
        catch (PssInternalException e)
        {
            throw new ADException("Unable to execute task", 1, e);
        }
    }

    /**
     * Invokes a legacy detector task with a timeout, returns a new 'legacy' ADExecotorResult.
     * */
    public ADExecutorResult getLegacyDetectorResult(LegacyDetectorParams legacyParams, long requestTimeout) throws PssInternalException
    {
    	ADTask detectorTask = null;

    	// The task type depends on the message code and on the OS type that Topology gives for the
    	// target server.
    	detectorTask = createDetectorTask(legacyParams, requestTimeout);
        // This call waits until every task in the shared pool has finished, including unrelated
        // ones, or until the request timeout has passed.
        ADExecutorResult result = invoke(detectorTask, requestTimeout);
     	ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Result of LegacyDetectorTask: for message code "+legacyParams.getMsgCode() +
     			" on host:"+legacyParams.getHostName()+" :"+result, null);
    	return result;
    }
    
    /** Creates a Java detector task if one exists for the message code and the target OS type,
     * otherwise a legacy detector task. */
    public static ADTask createDetectorTask(LegacyDetectorParams legacyParams, long requestTimeout) throws PssInternalException
    {
    	ADTask detectorTask = null;
    	
    	// Build the commandMsg based on command msg code
    	I3DetectorCommand i3DetectorCommand = new I3DetectorCommand(legacyParams);
    	
        // Look for the server name in properties
        Properties detectorProperties = StringUtils.getProperties(legacyParams.getMessageInput());
    	// Determine server OSType so we know what Detector to invoke
        String detectorTargetHostName = detectorProperties.getProperty(SERVER_NAME_PROPERTY);
    	// The host id always comes from the parameters, while the name comes from the
    	// "server-name" property and may be null.
    	Integer detectorTargetHostId = legacyParams.getHostId();
    	String targetHostName = legacyParams.getHostName();

    	// Get the detector actual OS type, for the detector for this specific message code 
    	Topology topology = Topology.getInstance();
    	String detectorTargetOSType = topology.getServerOSType(detectorTargetHostId, detectorTargetHostName);

    	DetectorsFactory factory = DetectorsFactory.getDetectorsFactory();
    	String msgCode = i3DetectorCommand.getMsgCode();
    	// if Java detector
    	if(factory.hasJavaDetector(msgCode, detectorTargetOSType))
    	{
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Creating ADJavaDetectorTask for running command:" +
    			msgCode+" on host:"+targetHostName+" type:"+detectorTargetOSType, null);
    		
    		detectorTask = new ADJavaDetectorTask(detectorTargetHostId, detectorTargetHostName, i3DetectorCommand);
    	}
    	else
    	{
        	ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Creating LegacyDetectorTask for running command:" +
        			msgCode+" on host:"+detectorTargetHostName, null);

    		// Use the longer of the configured task timeout and the request timeout
    		long taskTimeout = Math.max(ADConfig.getADConfig().getThreadPoolExecuterTaskTimeout(), requestTimeout);
    		
    		// If the server name is defined in command properties, this should be used for detector request
    		String hostName = (detectorTargetHostName != null ? detectorTargetHostName : targetHostName);

    		// Create and return legacy detector task	
    		detectorTask = new LegacyDetectorTask(detectorTargetHostId, hostName, i3DetectorCommand, 
				taskTimeout, MainThread.isMainThread());
    	}

    	return detectorTask;
    }

    /**
     * Adds a task to the pool, waits until the pool completes and returns the task result; a pool
     * still busy after timeOut milliseconds ends the wait with an ADException.
     */
    public ADExecutorResult  invoke(ADTask task, long timeOut) throws ADException
    {
        ADExecutorResult result = null;
        try
        {
            m_threadPoolExecutor.addTask(task);

        	// Blocks until all queued tasks finish or timeOut passes (0 waits without limit).
        	m_threadPoolExecutor.waitUntilAllComplete(false, (int) timeOut);

            result = task.getResult();
            
        }
        catch (Throwable e)
        {
            ADLogger.focalLogger.log(Level.SEVERE, "1005138", new Object[]{task}, e);
            // Every failure, including runtime errors, comes out as an ADException and is logged
            // at SEVERE first.
            throw new ADException("Error occurred while executing task " + task, 1, e);
        }
        
        return result;
    }
    
    
    /**
      * Adds all the tasks to the pool and waits until they complete or the timeout passes.
    **/
    public void invokeAll(Collection<ADTask> tasks, long timeout) throws ADException
    {
    	try
    	{
            for (ADTask task : tasks) 
            {
                m_threadPoolExecutor.addTask(task);
            }
            
    		// Waits for the whole pool until the timeout passes (0 waits without limit).
    		m_threadPoolExecutor.waitUntilAllComplete(false, (int) timeout);

    	}
    	catch(PssInternalException e )
		{
    		ADLogger.focalLogger.log(Level.SEVERE, "1005102", new Object[]{}, e);
            // Reuses the initialization message even though this is a task-submission failure or
            // a timeout.
            throw new ADException("Unable to initialize Auto-Discovery thread pool executor", 1, e);
		}    		
    } 
}
