/*
 * Runs one pull round across a set of servers for one queue type. The constructor loads servers
 * and their instance ids from a database query into m_servers and takes two shared task pools, one
 * for server tasks and one for units. Each round sorts the chosen servers by current delay, stamps
 * them with one time slice and queues them. It then waits for both pools to finish and frees the
 * queue's connections. A running flag rejects overlapping rounds, and a shutdown flag with a
 * monitor lets finishWork stop new rounds and wait for the current one.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.StsUnitsConnections;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.taskpools.PoolsSingleton;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/*
 * registers for every server a ServerPullTask
 */
public class ServersPullTask implements Runnable
{
    public static final String SHUTDOWN_WAIT_TIMEOUT_PARAMETER = "shutdown-wait-timeout";
    
    /**
     * Used only by getInstanceGeneral and clearCacheGeneral; CorrelationServersPullTask keeps its
     * own singleton.
     */
    private static volatile ServersPullTask m_instance = null;
    
    private TaskPoolInterface m_poolServers;
	private TaskPoolInterface m_poolUnits;
	/**
	 * Built once in the constructor and keyed by server name; servers added to the database later
	 * are not seen until clearCacheGeneral leads to a new instance.
	 */
	private HashMap<String, ServerPullTask> m_servers;
    
	/**
	 * True for the length of doWork; finishWork uses it to decide whether to wait.
	 */
	private boolean m_isRunning = false;
	private Object m_monitor = new Object();
	/**
	 * Set by finishWork and cleared by restartPull; it is checked only at the start of a round, so
	 * a round already running goes on.
	 */
	private Boolean m_shutdown = false;

    /**
     * Wall-clock milliseconds; it starts at pool setup, so the first dump waits a full interval.
     */
    private long m_lastDump; // last time serviers delay dumped
    
    public static synchronized ServersPullTask getInstanceGeneral() throws PssInternalException
    {
        if (m_instance == null)
            m_instance = new ServersPullTask();
        return m_instance;
    }
    
    public static void clearCacheGeneral()
    {
        m_instance = null;
    }

    protected ServersPullTask() throws PssInternalException
    {
		// getServers and getNewServer may be overridden, so subclass versions run here before the
		// subclass constructor body.
		m_servers = getServers();
		initPoolServers();
		initUnitPool();
	}
	
    protected String getQueryName()
    {
        return "GetServersAndInstances";
    }
    
    public StsQueueType getQueueType()
    {
        return StsQueueType.GENERAL;
    }
    
    protected ServerPullTask getNewServer(String serverName) throws PssInternalException
    {
        return new ServerPullTask(serverName, "IN_SERVERS", this);
    }

    // loads all servers
    public void run()
    {
        try
        {
            doWork(null);
        }
        catch (Throwable e)
        {
            // Throwable is logged and swallowed so the scheduling pool that runs this task
            // receives no error.
            StsLogger.getLoader().log(Level.WARNING, "1001312", e); // do not return error to POOL
        }
    }
    
	private void doWork(LinkedList<String> serverNames) throws PssInternalException 
	{
		StsLogger.getLoader().fine(new StringBuffer().append("pull starting on ").append(getQueueType()).toString());
		if (m_shutdown) 
		{
		    StsLogger.getLoader().fine(new StringBuffer().append(getQueueType()).append(" in shutdown").toString());
		    return;
		}
		
		// A second call while a round is running fails instead of queueing the same servers twice.
		if (m_isRunning)
			throw new InfraException(null, "servers pull cannot be start twice in parallel");
		
		m_isRunning = true;

		
		try
		{
            startThreads(serverNames);
            // Waits for the server tasks first, then for any work left in the unit pool; only when
            // both are idle are the queue's connections freed.
            m_poolServers.waitUntilAllComplete(false);
            m_poolUnits.waitUntilAllComplete(false);    
            
            StsUnitsConnections.getInstance(getQueueType()).freeAllConnections();
		}
		finally
		{
			// Reset in finally so a failed round does not block later ones; notifyAll wakes a
			// finishWork that is waiting on the monitor.
			m_isRunning = false;
			synchronized (m_monitor)
			{
				m_monitor.notifyAll();
			}
		}
	}

    /**
     * With null this pulls every known server; with a list it pulls only those names and fails on
     * any unknown name.
     */
    public void pullFromServers(LinkedList<String> serverNames) throws PssInternalException
    {
        doWork(serverNames);
    }
	
	private synchronized void initUnitPool() throws PssInternalException 
	{
		m_poolUnits = PoolsSingleton.getInstance().getPool(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), "sts-general-unit-pull");
	}

	private synchronized void initPoolServers() throws PssInternalException 
	{
		m_poolServers = PoolsSingleton.getInstance().getPool(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), "sts-servers-pull");
		m_lastDump = System.currentTimeMillis();
	}	
	
	private void startThreads(LinkedList<String> serversNames) throws PssInternalException
    {
	    ArrayList<ServerPullTask> sortedServers = getSortedServers(serversNames);
	    dumpServersDelay(sortedServers);
	    
	    // All servers in the round share one time slice, so each task's sleepBeforeStart measures
	    // elapsed time from the same start.
	    long startedTime = StsUnit.getCurrentTimeSlice(); // the pull started
	    
	    for (ServerPullTask server : sortedServers)
	    {
	    	server.setStartedTime(startedTime);
	    	m_poolServers.addTask(server);
	    }
    }

    private ArrayList<ServerPullTask> getSortedServers(LinkedList<String> serversNames) throws PssInternalException
    {
        ArrayList<ServerPullTask> sortedServers;
	    if (serversNames == null)
	    {
	        sortedServers = new ArrayList<ServerPullTask>(m_servers.values());
	    }
	    else
	    {
	        sortedServers = new ArrayList<ServerPullTask>();
	        for (String name : serversNames)
	        {
	            ServerPullTask server = m_servers.get(name);
	            if (server == null)
	                throw new InfraException(null, new StringBuffer().append("server ").append(name).append(" not found").toString());
	            sortedServers.add(server);
	        }
	    }
	    
	    // Uses ServerPullTask.compareTo; delays 300, 0 and 1200 give the order 0, 300, 1200.
	    Collections.sort(sortedServers);
	    
	    if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE))
	        StsLogger.getLoader().fine(new StringBuffer().append("loading from servers ").append((new EnhancedList(sortedServers)).toNiceString()).toString());

        return sortedServers;
    }

    private void dumpServersDelay(List<ServerPullTask> sortedServers) throws PssInternalException
    {
        // Throttled: with a setting of 60000 and a last dump 30000 ms ago, it returns without
        // logging.
        if (System.currentTimeMillis() - m_lastDump < StsRegistrySettings.getInstance().getSettingInt("wait-between-dump-servers-delays")) // wait between dumps
            return;
        m_lastDump = System.currentTimeMillis();
        
        StringBuffer msg = new StringBuffer();
        for (ServerPullTask server : sortedServers)
        {
            msg.append(new StringBuffer().append("\n").append(server.getDescription()).toString());
        }
        
        StsLogger.getDelay().config("1000037", "servers delay", new Object[]{getQueueType(), msg.toString()});
    }

    protected HashMap<String, ServerPullTask> getServers() throws PssInternalException
	{
		HashMap<String, ServerPullTask> servers = new HashMap<>();
		
		StsLogger.getLoader().finest(new StringBuffer().append("running get servers query ").append(getQueryName()).toString());
		
		I3DbResultSetQuery query = new I3DbResultSetQuery(getQueryName(), "in_sts.xml");
		try
		{
			HashMap<String, String> row;
		    // One row per server and instance pair; rows for the same server are merged into one
		    // task.
		    while ((row = query.getNext()) != null)
		    {
			    String serverName = row.get("SERVER_NAME");
			    String instanceId = row.get("INSTANCE_ID");
			    
			    ServerPullTask server = servers.get(serverName);
			    if (server == null)
		        {
		            server = getNewServer(serverName);
		            servers.put(serverName, server);
		        }
			    
			    // A non-numeric INSTANCE_ID throws NumberFormatException and aborts the whole
			    // load; free still runs.
			    server.addInstance(Integer.parseInt(instanceId));
		    }
	    }
	    finally
	    {
	    	query.free();
	    }
		
		return servers;
	}	
    
    public void finishWork()
    {
    	StsLogger.getLoader().fine(new StringBuffer().append("shutdown on ").append(getQueueType()).toString());
    	// Set first, so a round that starts after this call returns at once.
    	m_shutdown = true;
    	// Nothing to wait for when no round is active.
    	if (!m_isRunning)
    	    return;
    	synchronized (m_monitor)
    	{
    		try
    		{
    			// Waits at most the shutdown-wait-timeout setting and wakes early when doWork's
    			// finally notifies.
    			m_monitor.wait(StsRegistrySettings.getInstance().getSettingLong(SHUTDOWN_WAIT_TIMEOUT_PARAMETER));
    		}
    		catch (InterruptedException e)
    		{
    			// do nothing
    		}
    		catch (Exception e)
    		{
    			// Failures such as reading the timeout setting are logged, not thrown, so the
    			// caller's shutdown goes on.
    			StsLogger.getLoader().log(Level.WARNING, "1001316", "failed waiting for threads", null, e);
    			// intentional - dont want to throw exception to caller 
    		}
    	}
    }

    public void restartPull()
    {
    	m_shutdown = false;
    }

	/**
	 * Pool for unit-level tasks of this queue type; doWork also waits for it to drain.
	 */
	public TaskPoolInterface getPoolUnits() { return m_poolUnits; }

    public int getMaxQueueSize() throws PssInternalException
    {
	    return StsRegistrySettings.getInstance().getSettingInt("max-general-units-queue-size");
    }

    public long getMaxDelay() throws PssInternalException
    {
        // Upper bound that ServerPullTask.sleepBeforeStart applies to each server's wait before a
        // pull.
        return StsRegistrySettings.getInstance().getSettingLong("max-delay");
    }
    
    public void printServersAndInstances(PrintStream out)
    {
        out.println(new StringBuffer().append(getClass().getSimpleName()).append(" servers:").toString());
        for (ServerPullTask server : m_servers.values())
        {
            server.print(out);
        }
        
    }
}
