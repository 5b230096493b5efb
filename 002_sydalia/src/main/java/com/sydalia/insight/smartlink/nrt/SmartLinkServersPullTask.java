/*
 * Process-wide SmartLink servers pull task that creates one SmartLinkServerPullTask per server
 * name, each holding a back reference to this object. Callers set the start slice and slice amount
 * here, and every server task reads them when it builds its request, so the setters must run first
 * to take effect. clearCacheSmartlink drops the singleton, so the next getInstanceSmartlink call
 * builds a new one with both values unset.
 */
package com.sydalia.insight.smartlink.nrt;

import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.infra.sts.core.i3fp.ServerPullTask;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

public class SmartLinkServersPullTask extends ServersPullTask
{
	private static volatile SmartLinkServersPullTask m_instance = null;
	
	private Long m_pullStartSlice;
	private Integer m_pullSlicesAmount;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; the field is volatile
	 * so that a clear made on another thread is seen.
	 */
	public static synchronized SmartLinkServersPullTask getInstanceSmartlink () throws PssInternalException
	{
		if (m_instance == null)
		{
			StsLogger.getLoader().fine("new smartlink pull instance created");
			m_instance = new SmartLinkServersPullTask();
		}
		return m_instance;
	}
	
	public static void clearCacheSmartlink ()
	{
		StsLogger.getLoader().fine("smartlink pull instance cleared");
		m_instance = null;
	}
	
	protected SmartLinkServersPullTask() throws PssInternalException 
    {
	    super();
    }
	
	protected String getQueryName()
	{
		return "GetSmartLinkServersAndInstances";
	}

	@Override
    public StsQueueType getQueueType()
    {
	    return StsQueueType.SMARTLINK;
    }

	@Override
	protected ServerPullTask getNewServer(String p_name) throws PssInternalException
	{
		ServerPullTask server = new SmartLinkServerPullTask(p_name, this);
		
		return server;
	}

	public void setPullStartSlice(Long pullStartSlice)
    {
		m_pullStartSlice = pullStartSlice;
    }


	public void setPullSlicesAmount(Integer pullSlicesAmount)
    {
		m_pullSlicesAmount = pullSlicesAmount;
    }

	public Long getPullStartSlice()
	{
		return m_pullStartSlice;
	}

	public Integer getPullSlicesAmount()
	{
		return m_pullSlicesAmount;
	}

	@Override
	public long getMaxDelay() throws PssInternalException
	{
		return 0;
	}
}
