/*
 * Pulls units from one remote server for one queue type and keeps a shared per-server delay that
 * drives scheduling. ServersPullTask calls setStartedTime and then queues the task. run registers
 * the pair in CurrentPullingServers, quitting if a pull is already active, waits part of the
 * delay, and checks whether the Controller allows "StsPull". The "pull" request carries the queue
 * type, pending delete ids and a compression flag. The response, inflated if compressed, goes to
 * StsUnits, whose returned delay plus a setting becomes the new server delay used by compareTo.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnits;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderSmartlink;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.jdom.Element;

/*
 * pulls data from one server
 */
public class ServerPullTask implements Runnable, Comparable<ServerPullTask>
{
    protected String m_serverName;
    /**
     * Instance ids collected from the servers query; they are passed to StsUnits.load along with
     * the response.
     */
    protected HashSet<Integer> m_instances;
    protected String m_deleteManagerSubFolder;
    
    /**
     * Set by setStartedTime before each run; it stays 0 if that is never called, which makes
     * delayedSoFar the whole current time.
     */
    private long m_sliceStartTime;
    private ServersPullTask m_serversPullTask;
    
    // make sure you use the synchorinized methods in this class only!
	private volatile static Map<String, Long> m_serversDelay = Collections.synchronizedMap(new HashMap<String, Long>());

    
    public ServerPullTask(String serverName, String deleteManagerSubFolder, ServersPullTask serversPullTask) throws PssInternalException
    {
        if (serverName == null)
            throw new InfraException(null, "server must not be null");
        
        m_serverName = serverName;
        m_instances = new HashSet<Integer>();
        m_deleteManagerSubFolder = deleteManagerSubFolder;
        m_serversPullTask = serversPullTask;
        
        // Seeds a zero delay for a new key so getServerDelay and compareTo get a value for this
        // task; a delay already stored for the key is kept.
        if (getServerDelay() == null)
        	setDelayByServer(getServerKey(), 0);
    }

    public Long getServerDelay()
    {
        return getDelayByServer(getServerKey());
    }

    /**
     * Despite the parameter name, this expects a key from getServerKey; it returns null for a key
     * that has never been set.
     */
    public static Long getDelayByServer(String serverName)
    {
    	return m_serversDelay.get(serverName);
    }
    
	/**
	 * Delays live in a static map keyed by getServerKey, so a delay learned in one pull carries
	 * over to new task objects for the same server and queue.
	 */
	private static void setDelayByServer(String serverName, long delay)
    {
		StsLogger.getLoader().fine(new StringBuffer().append("updating server ").append(serverName).append(" delay to ").append(delay).toString());
		m_serversDelay.put(serverName, delay);
    }

    public String getServerKey()
    {
        return getServerKey(m_serverName, m_serversPullTask.getQueueType());
    }
    
    public static String getServerKey(String serverName, StsQueueType queueType)
    {
        // Name and queue code joined by a colon, so the same server keeps a separate delay for
        // each queue type.
        return new StringBuffer().append(serverName).append(":").append(queueType.getCode()).toString();
    }
    
    public String getDescription()
    {
        return new StringBuffer().append(m_serverName).append(" delay: ").append(getServerDelay()).toString();
    }
    
    public void addInstance(int instanceId)
    {
        m_instances.add(instanceId);
    }
    
    public String toString()
    {
        return m_serverName;
    }
    
    private boolean isServerOk() throws PssInternalException
    {
        TaskParameters taskParameters = new TaskParameters();
        taskParameters.addServer(m_serverName);
        // Returns false when the Controller does not allow "StsPull" for this server; doWorkRemote
        // then ends the pull quietly.
        return Controller.getInstance().canRun("StsPull", taskParameters);
    }
    
    public void run()
    {
        try
        {
            doWork();
        }
        catch (Throwable e)
        {
            // Throwable is caught so the pool thread never receives an error; failures are only
            // logged.
            StsLogger.getLoader().log(Level.WARNING, "1001313", "error in load for server", new Object[]{m_serverName}, e);
        }
    }
    
    private void doWork() throws PssInternalException
    {
    	if (StsLogger.getLoader().isLoggerLevelEnabled(Level.FINE))
    		StsLogger.getLoader().fine(new StringBuffer().append("Pulling data from server: ").append(m_serverName).append(" type: ").append(m_serversPullTask.getQueueType()).toString());
        
    	// Registration comes before the sleep so a second task for the same pair quits at once
    	// instead of waiting; the finally below frees the slot even when the pull fails.
    	if (!CurrentPullingServers.register(getServerNameForRegistration(), m_serversPullTask.getQueueType()))
    	{
    		StsLogger.getLoader().fine("quit - already running");
    		return;
    	}
    	sleepBeforeStart();
		try
        {
	        doWorkRemote();
        }
        finally
        {
        	CurrentPullingServers.deRegister(getServerNameForRegistration(), m_serversPullTask.getQueueType());
        }
    }

    private void sleepBeforeStart() throws PssInternalException
    {
    	long maxDelay = m_serversPullTask.getMaxDelay();
        long currentTime = I3Time.getTime();
        long delayedSoFar =  currentTime - m_sliceStartTime;

        // Example: delay 5000, slice start 1000, now 3000 gives delayedSoFar 2000 and sleep 3000;
        // with max delay 2000 the wait becomes 2000. If delayedSoFar exceeds the delay, the result
        // is negative and there is no wait.
        long sleep = getServerDelay() - delayedSoFar ;
        
        sleep = Math.min(sleep, maxDelay);
        
        if (sleep < 0) 
        	return;

        EnhancedTime.sleep(sleep);
    }

    private void loadAndSetDelay(InputStream inputStream, DeleteManager manager) throws PssInternalException
    {
        StsUnits units = new StsUnits(m_serverName, m_serversPullTask);
        
        // When load returns null, the stored delay is left unchanged.
        Long lastDelay = units.load(inputStream, manager, m_instances); // the new delay is updated here
        if (lastDelay != null)
        {
            int addToDelay = StsRegistrySettings.getInstance().getSettingInt("add-to-last-delay");
            // For example, a last delay of 4000 with add-to-last-delay 500 stores 4500 under this
            // server key.
            setDelayByServer(getServerKey(), lastDelay + addToDelay);
        }
    }

    private void reportErrorToSmartlink() throws PssInternalException
    {
        if (m_serversPullTask.getQueueType().equals(StsQueueType.SMARTLINK))
        {    
            // Only smartlink pulls report the failure to the smartlink loader; other queues just
            // rethrow.
            StsLoaderSmartlink.getLoader(null).reportPullError(m_serverName);
        }
    }
    
    public void doWorkRemote() throws PssInternalException
    {
    	if (!isServerOk())
    	{
    		StsLogger.getLoader().fine("quit - server not OK");
    		return;
    	}

    	// The request path is built from the server name, e.g. "/server_n_code/srv1/IN".
    	Requestor requestor = new Requestor("in-nrt-simple", new StringBuffer().append("/server_n_code/").append(m_serverName).append("/IN").toString());
        DeleteManager manager = DeleteManager.getServerManager(m_serverName, getSubFolderForDeleteManager());
        
        boolean useCompression = isCompressionNeeded();
        
        // create xml and add request
        Element data = getRequestData(manager, useCompression);
        requestor.addRequest("pull", data);
  
        // send requests and get result
        InputStream in = null;
        try
        {
            requestor.sendRequests(); 
            // now get the result stream 
            in = requestor.getResponseStream();
        }
        catch (PssInternalException e)
        {
            reportErrorToSmartlink();
            // Rethrown after reporting, so run logs it and doWork's finally still deregisters the
            // pair.
            throw e;
        }        
        
        // The same flag was sent as compress-data in the request, so the response is inflated only
        // when it was asked to be compressed.
        if (useCompression)
        { 
            in = new InflaterInputStream(in);
        }

        loadAndSetDelay(in , manager);
	}

    private boolean isCompressionNeeded() throws PssInternalException
    {
        // Requests to the local server are always uncompressed, whatever the zip setting says.
        if (new SiteConfigParms().getLocalName().equals(m_serverName)) // check if we are on the same server - no compression needed in this case
            return false;
        
		if (!StsRegistrySettings.getInstance().isZipCommunication())
		    return false;
		
        return true;
    }

    protected Element getRequestData(DeleteManager manager, boolean useCompression) throws PssInternalException
    {
    	Element data = new Element("dummy");
        data.addContent((new Element("queue-type")).setText(m_serversPullTask.getQueueType().getCode()));
        data.addContent(manager.getDeleteUnitsXml());
        data.addContent(new Element("compress-data").setText(Boolean.toString(useCompression)));

        return data;
    }
    
    /**
     * Overridable so subclasses can register under a different name in CurrentPullingServers.
     */
    protected String getServerNameForRegistration()
    {
        return m_serverName;
    }
    
    protected String getSubFolderForDeleteManager()
    {
        return m_deleteManagerSubFolder;
    }
    
    public int compareTo(ServerPullTask t)
    {
        // Ascending by current delay, so Collections.sort in ServersPullTask queues the servers
        // with the smallest delay first.
        return getServerDelay().compareTo(t.getServerDelay());
    }

	public void setStartedTime(long startedTime) 
	{
		m_sliceStartTime = startedTime;
		
	}

    public void print(PrintStream out)
    {
        EnhancedList<Integer> instances = new EnhancedList<Integer>();
        // Copied into an EnhancedList only to format the ids with toNiceString.
        instances.addAll(m_instances);
        out.print(new StringBuffer().append("server ").append(m_serverName).append(" instances ").append(instances.toNiceString()).append("\n").toString());
    }
}
