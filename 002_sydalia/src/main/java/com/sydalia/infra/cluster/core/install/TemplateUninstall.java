package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * this class uninstalls the template instance of a cluster,
 * the work is done in a separate thread
 */
public class TemplateUninstall implements Runnable
{
	private DbCluster m_cluster;
	
	public TemplateUninstall(DbCluster dbCluster)
	{
		m_cluster = dbCluster;
	}

	public void uninstall() throws PssInternalException
	{
		if (!isTemplateInstalled())
		{
			// no template, nothing to do
			return;
		}
		
		// run it in a thread so main thread can continue and work on it
		new Thread(this).start();
	}
	
	@Override
	public void run()
	{
		try
		{
			doWork();
		}
		catch (Exception e)
		{
			SetupLogger.getLogger().log(Level.WARNING, "1002208", "template uninstall failed", null, e);
		}
	}

	private void doWork() throws PssInternalException
	{
		// Marks this new thread as a main thread before the setup process runs in it.
		MainThread.setMainThread(true);
		Object lockerCluster = ClusterInstance.getLockerCluster(m_cluster);
		// Cluster lock is taken before server lock; keeping this order avoids deadlock with other
		// holders of both.
		synchronized (lockerCluster)
		{
			doWorkLockedCluster();
		}
	}
	
	private void doWorkLockedCluster() throws PssInternalException
	{
		DbInstance instance = getTemplateInstance();
		if (instance == null)
		{
			return;
		}
		
		Object lockerServer = ClusterInstance.getLockerServer(instance.getServer());
		synchronized (lockerServer)
		{
			doWorkLockedServer(instance);
		}
	}

	private void doWorkLockedServer(DbInstance instance) throws PssInternalException
	{
		// Runs as the user named "admin"; loading fails if that user does not exist.
		int adminUserId = Users.loadUserByName("admin", true).getKey();

		SetupProcess process = SetupProcessTier.produce(instance, adminUserId, FactorySetupMode.UNINSTALL);
		Parameters parameters = process.getParameters();
		
		parameters.setParameter("show-historical-data", false);
		
		// mark the installation as a cluster auto uninstall
		parameters.setParameter("cluster-auto-uninstall", true);
		
		parameters.setParameter("queue-parallel-installations", true);
		
		setAutomaticClientMachine(parameters);
		
		SetupProcess.produceAndRun(parameters, null, adminUserId, false);
	}

	private boolean isTemplateInstalled() throws PssInternalException
	{
		if (getTemplateInstance() == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * searches the cluster instances for the template by its name
	 * @return the template instance or null if not found
	 * @throws PssInternalException
	 */
	private DbInstance getTemplateInstance() throws PssInternalException
	{
		// The template is found by name only, "<cluster>_TEMPLATE", with exact case.
		String templateName = new StringBuffer().append(m_cluster.getName()).append("_TEMPLATE").toString();
		
		for (DbInstance dbInstance : m_cluster.getInstances(false))
		{
			if (dbInstance.getName().equals(templateName))
			{
				return dbInstance;
			}
		}
		return null;
	}

	public static void setAutomaticClientMachine(Parameters parameters) throws PssInternalException
	{
		String client = new UiMessage(17576, "automatic cluster installer").getTextSafe();
		parameters.setParameter("setup-client-machine", client);
	}
}
