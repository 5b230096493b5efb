/*
 * Pulls correlation units from one server, the one that hosts the installed database of the focal
 * product; its name is looked up once and then cached. It reuses the general pull round of
 * ServersPullTask. Its server map always holds exactly one entry, whose task is a
 * CorrelationServerPullTaskWorker. Its queue limit comes from the correlation setting, and its
 * maximum delay is zero.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class CorrelationServersPullTask extends ServersPullTask
{
    /**
     * Separate from the base class's private singleton field, so the general and the correlation
     * pull tasks are distinct instances.
     */
    private static volatile CorrelationServersPullTask m_instance = null;
    private String m_serverName;

    /**
     * Lazily creates the instance; the constructor looks up the server through getServers and may
     * throw, in which case nothing is stored and the next call tries again.
     */
    public static synchronized CorrelationServersPullTask getInstanceCorrelation() throws PssInternalException
    {
        if (m_instance == null)
            m_instance = new CorrelationServersPullTask();
        return m_instance;
    }

    /**
     * The next getInstanceCorrelation call builds a new instance, which resolves the server name
     * again.
     */
    public static void clearCacheCorrelation()
    {
        m_instance = null;
    }

    private CorrelationServersPullTask() throws PssInternalException
    {
    }

    @Override
    public StsQueueType getQueueType()
    {
        return StsQueueType.CORRELATION;
    }

    @Override
    protected HashMap<String, ServerPullTask> getServers() throws PssInternalException
    {
        HashMap<String, ServerPullTask> servers = new HashMap<String, ServerPullTask>();
        servers.put(getServer(), getNewServer(getServer()));
        return servers;
    }

    @Override
    protected ServerPullTask getNewServer(String serverName) throws PssInternalException 
    {
        return new CorrelationServerPullTaskWorker(serverName, this);
    }
    
    private String getServer() throws PssInternalException
    {
        if (m_serverName == null)
        {
            // Runs during the base constructor's getServers call, so the name is fixed for the
            // life of this instance.
            m_serverName = RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getName();
        }
        
        return m_serverName;
    }

    @Override
    public int getMaxQueueSize() throws PssInternalException
    {
        return StsRegistrySettings.getInstance().getSettingInt("max-correlation-units-queue-size");
    }

    @Override
    public long getMaxDelay() throws PssInternalException
    {
        // With zero here, sleepBeforeStart takes min(sleep, 0), so a correlation pull is never
        // held back by the server delay.
        return 0;
    }
}
