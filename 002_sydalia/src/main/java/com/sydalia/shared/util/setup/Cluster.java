/*
 * Installs one server instance of a technology into a named cluster and returns the numeric
 * instance id the cluster service assigns. It first waits for a pending dormant installation,
 * signalled by indicator files, or gives up when waiting is not allowed. It then takes an instance
 * name from a caller-supplied unique id or from a local pool and sends an install request holding
 * the cluster settings and override parameters. If the service cannot be reached, the pool's
 * cached id for that name is used. Override parameters and the waiting flag must be set before
 * installInstance, since each request reads them.
 */
package com.sydalia.shared.util.setup;

import com.sydalia.infra.cluster.ClusterLogger;
import com.sydalia.infra.cluster.core.install.ClusterServerInstancesPool;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

import org.jdom.Element;

public class Cluster
{
	/**
	 * When false, install returns null instead of blocking on dormant completion, and the install
	 * request gets a 30-second timeout.
	 */
	private boolean m_waitingAllowed = true; 

	private String m_technologyCode;
	private String m_clusterName;
	private Parameters m_parameters = new Parameters();
	
	public Cluster(String technologyCode,String clusterName) throws PssInternalException
	{
		m_clusterName = clusterName;
		m_technologyCode = technologyCode;
	}
	
	public void setWaitingAllowed(boolean allowed) throws PssInternalException
	{
		m_waitingAllowed = allowed;
	}
	
	public void setOverrideInstallParameter(String name,String value) throws PssInternalException
	{
		// 'web-ports' is stored as a complex parameter; every other name as a plain string value.
		if (name.equals("web-ports") == true)
		{
			m_parameters.setParameter(new ComplexParameter(name,value));
		}
		else
		{
			m_parameters.setParameter(name,value);
		}
	}
	
	public Integer installInstance(String uniqueIdWithinCluster) throws PssInternalException
	{
		return installInstance(uniqueIdWithinCluster,null);
	}
	
	public Integer installInstance(long pid) throws PssInternalException
	{
		// The pid is passed on so the pool can use it when allocating an instance name.
		return installInstance(null,net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(pid));
	}
	
	public Integer installInstance() throws PssInternalException
	{
		return installInstance(null,null);
	}
	
	private Integer installInstance(String uniqueIdWithinCluster,Long pid) throws PssInternalException
	{
		ClusterLogger.getSharedLogger().config("1002209","starting",new Object[] {m_technologyCode,m_clusterName});
		Integer result;
		try
		{
			result = installInstanceWorker(uniqueIdWithinCluster,pid);
			ClusterLogger.getSharedLogger().config("1002210","complete",new Object[] {m_technologyCode,m_clusterName});
		}
		catch (Throwable e)
		{
			// Every failure, errors included, is logged and rethrown wrapped in InfraException.
			ClusterLogger.getSharedLogger().config("1002211","failed",new Object[] {m_technologyCode,m_clusterName},e);
			throw new InfraException(e,"install failed");
		}
		return result;
	}
	
	private Integer installInstanceWorker(String uniqueIdWithinCluster,Long pid) throws PssInternalException
	{
		// check if dormant is not running
		{
			if (waitForDormant() == false)
			{
				// Returns null without an exception when dormant is still running and waiting is
				// not allowed.
				return null;
			}
		}
		
		boolean gotInstanceNameFromPool = false;
		Integer instanceId = null;
		ClusterServerInstancesPool pool = new ClusterServerInstancesPool(m_technologyCode,m_clusterName);
		String instanceName;
		{
			// add unique instance name
			if (uniqueIdWithinCluster!=null)
			{
				// A caller-supplied id becomes '<cluster>_<id>', e.g. cluster 'web' and id '3'
				// give 'web_3', and is added to the pool instead of being allocated.
				instanceName = m_clusterName+"_"+uniqueIdWithinCluster;
				pool.addUniqueInstanceName(instanceName);	
			}
			else
			{
				instanceName = pool.allocateInstanceName(pid);
				gotInstanceNameFromPool = true;
			}
		}
		
		try
		{
			instanceId = getInstanceId(pool,instanceName);
		}
		catch (Throwable e)
		{
			InfraException infraException = new InfraException(e,"install instance "+instanceName+" for cluster "+m_clusterName+" failed");
			throw infraException;
		}
		finally
		{
			if (gotInstanceNameFromPool)
			{
				// Only a name the pool allocated here is released when no id was obtained; a
				// caller-supplied unique name stays in the pool.
				if (instanceId == null)
				{
					// there was a problem, need to release the allocated name
					pool.releaseInstance(instanceName);
				}
			}
		}
		return instanceId;
	}
	
	private Integer getInstanceId(ClusterServerInstancesPool pool,String instanceName) throws PssInternalException
	{
		Integer instanceId = null;
		// try to get instance id by communicating with focal point
		try
		{
			instanceId = sendInstallInstance(instanceName);
		}
		catch (Exception e)
		{
			// Only connection failures fall back to the cache; any other error is wrapped and
			// rethrown.
			if (CommunicationConnectException.isConnectError(e))
			{
				// cannot connect to focalpoint:
				// try to get unique instance id from cache (works only if already allocated before)
				instanceId = pool.getInstanceIdCached(instanceName);
				if (instanceId == null)
				{
					// cannot get unique instance id from cache
					InfraException infraException = new InfraException(e,"error getting instance id from focalpoint or cache");
					// let error bubble
					throw infraException;
				}					
			}
			else
			{
				InfraException infraException = new InfraException(e,"error getting instance id from focalpoint");
				// let error bubble
				throw infraException;
			}
		}
		
		// Any id obtained, from the service or the cache, is stored in the pool so a later install
		// can use it when the service is unreachable.
		if (instanceId != null)
		{
			pool.updateInstanceId(instanceName,instanceId);
		}
		
		return instanceId;
	}
	
	private Element getRequest(String instanceName) throws PssInternalException
	{
		Element root = new Element("root");
		// create request for cluster service
		root.addContent(new Element("cluster-name").setText(m_clusterName));
		root.addContent(new Element("instance-name").setText(instanceName));
		root.addContent(new Element("server-name").setText(new SiteConfigParms().getLocalName()));
		root.addContent(new Element("technology").setText(m_technologyCode));
		root.addContent(new Element("wait-allowed").setText(Boolean.toString(m_waitingAllowed)));
		root.addContent(ParametersXml.toXml(m_parameters));
		return root;
	}
	
	private Integer sendInstallInstance(String instanceName) throws PssInternalException
	{
		// create request for cluster service
		Element root = getRequest(instanceName);

		// send request
		Requestor requestor = new Requestor("in-cluster-simple");
		requestor.addRequest("cluster-instance-install",root);
		if (m_waitingAllowed==false)
		{
			// set time out if waiting is not allowed
			requestor.setTimeout(30000);
		}
		// The main-thread flag is cleared for the send and restored in finally, even if sending
		// throws.
		boolean isMain = MainThread.isMainThread();
		MainThread.setMainThread(false);
		try
		{
			requestor.sendRequests();
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}
		
		Element response = requestor.getFirstResponse();
		String instanceId = response.getChildText("instance-id");
		// A response without an instance-id element yields null, which makes the caller release a
		// pool-allocated name; non-numeric text makes parseInt throw.
		if (instanceId == null)
		{
			return null;
		}
		return net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(Integer.parseInt(instanceId));
	}
	
	private boolean waitForDormant() throws PssInternalException
	{
		if (isDormantComplete() == true)
		{
			return true;
		}
		if (m_waitingAllowed==false)
		{
			// do not wait and return fail
			return false;
		}
		boolean logged = false;
		while (true)
		{
			// Polls every 5 seconds with no upper bound and logs only the first unsuccessful
			// check.
			EnhancedTime.sleep(5000);
			if (isDormantComplete() == true)
			{
				return true;
			}
			else
			{
				if (logged == false)
				{
					// log only first time
					logged = true;
					ClusterLogger.getSharedLogger().config("1002212","waiting for dormant",null);
				}
			}
		}
	}

	private boolean isDormantComplete() throws PssInternalException
	{
		// Without the 'exist' indicator there is no dormant install to wait for; with it, the
		// 'complete' indicator means done and the 'fail' indicator raises error 17566.
		String exists = CommunicationRootFolder.getFullPath("./infra/dormant/exist.ind");
		if ((new File(exists)).exists() == false)
		{
			return true;
		}
		String complete = CommunicationRootFolder.getFullPath("./infra/dormant/complete.ind");
		if ((new File(complete)).exists() == true)
		{
			return true;
		}
		String failed = CommunicationRootFolder.getFullPath("./infra/dormant/fail.ind");
		if ((new File(failed)).exists() == true)
		{
			InfraException e = new InfraException(null,"dormant installation failed, instance cannot be installed");
			e.setErrorNumber(17566);
			throw e;
		}
		return false;
	}
	
	public void releaseInstance(int instanceId) throws PssInternalException
	{
		ClusterServerInstancesPool pool = new ClusterServerInstancesPool(m_technologyCode,m_clusterName);
		pool.releaseInstance(instanceId);
	}
}
