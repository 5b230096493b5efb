/*
 * Starts the consumer side of this process. If the local server is a consumer, it creates a task
 * pool sized by the consumer-threads setting, then one daemon thread per SSL target server. Each
 * thread loops forever: it fetches a package from its server and hands it to the pool as a
 * ThinConsumerWorker, pausing while the pool has too many unfinished tasks. The consumer flag and
 * target server ids are saved in ListenerCache, so startup can proceed from the cache when the
 * local server can't be read.
 */
package com.sydalia.infra.thin.core.server.consumer;

import com.sydalia.infra.ba.ListenerCache;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.InterfaceThinServerData;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.LinkedList;

public class ThinConsumerThread implements Runnable
{
	/**
	 * Shared by all consumer threads and assigned in startIfRequired before any of them starts.
	 */
	private static TaskPool m_workers;
	private DbServer m_server;

	public ThinConsumerThread(DbServer server)
	{
		m_server = server;
	}

	public static void startIfRequired() throws PssInternalException
	{
		DbServer localServer = null;
		boolean isConsumer;
		
		final String cacheName = "is-consumer";

		// On any failure the flag comes from the cache. localServer stays null only if
		// getLocalDbServer itself failed, and that null later selects the cached server list.
		try
		{
			localServer = new SiteConfigParms().getLocalDbServer();
			isConsumer = localServer.getConsumer();
			ListenerCache.getInstance().setParameter(cacheName, isConsumer);
		}
		catch(Exception e)
		{
			isConsumer = ListenerCache.getInstance().getParameterAsBoolean(cacheName, e);
		}

		if (!isConsumer)
		{
			return;
		}
		
		ThinServerLogger.getLogger().info("1000036", "workers starting", null, (Throwable) null);

		int threads = ThinRegistrySettings.getInstance().getSettingInt(
				"consumer-threads");

		// Minimum and maximum thread counts are both set to the consumer-threads value.
		m_workers = new TaskPool(new TaskPoolSettings("consume", threads, threads, 0));
		m_workers.start();

		startConsumersThreads(localServer);
	}

	private static void startConsumersThreads(DbServer localServer) throws PssInternalException
	{
		if (localServer == null)
		{
			startConsumenrThreadsFromCache();
			return;
		}

		startConsumerThreadsFromDb(localServer);
	}

	private static void startConsumenrThreadsFromCache() throws PssInternalException
	{
		for (String sslServerId : ListenerCache.getInstance().getSslServers())
		{
			DbServer server = new DbServer(Integer.parseInt(sslServerId), false);
			startConsumerThread(server);
		}
	}

	/**
	 * With no consume target, every SSL server of the local proxy is used; otherwise only the
	 * named one. The chosen ids are cached for a start that cannot reach the database.
	 */
	private static void startConsumerThreadsFromDb(DbServer localServer) throws PssInternalException
	{
		LinkedList<Integer> sslTargetServers = new LinkedList<Integer>();
		if (localServer.getConsumeTarget() == null)
		{
			DbServers sslServers = DbServers.loadByProxy(localServer.getProxy(), true, false)
					.filterBySsl(true);
			for (DbServer server : sslServers)
			{
				sslTargetServers.add(server.getId());
				startConsumerThread(server);
			}
		} else
		{
			DbServer server = DbServer.loadByProxyAndName(localServer.getProxy(),
					localServer.getConsumeTarget(), false, true);
			sslTargetServers.add(server.getId());
			startConsumerThread(server);
		}

		ListenerCache.getInstance().setSslServers(sslTargetServers);
	}

	/**
	 * Daemon threads, so the consumers do not keep the JVM alive on their own.
	 */
	private static void startConsumerThread(DbServer server)
	{
		Thread thread = new Thread(new ThinConsumerThread(server));
		thread.setDaemon(true);
		thread.start();
	}

	public void run()
	{
		consumeLoop();
	}

	/**
	 * Throwable is caught so one failure does not end the thread. The loop pauses only where
	 * sendRequestForData sleeps or the pool is full.
	 */
	private void consumeLoop()
	{
		while (true)
		{
			try
			{
				consume();
			}
			catch (Throwable e)
			{
				ThinServerLogger.getLogger().warning(
						"1000034", "consume failed", null, e);
			}
		}
	}

	private void consume() throws PssInternalException
	{
		checkIfCanConsume();

		ThinConsumer consumer = new ThinConsumer();
		// The 10000 ms timeout is sent to the server as part of the request.
		InterfaceThinServerData data = consumer.sendRequestForData(10000, m_server);
		if (data == null)
		{
			return;
		}

		m_workers.addTask(new ThinConsumerWorker(data));
	}

	/**
	 * Example: with max 20 and 20 unfinished tasks, a warning is logged, then the count is polled
	 * every second until it drops below 20. Interrupts are ignored.
	 */
	private void checkIfCanConsume() throws PssInternalException
	{
		int maxConsumers = ThinRegistrySettings.getInstance().getSettingInt(
				"max-consume-queue-elements");
		int currentNumberOfConsumers = m_workers.getNumberunFinishedThreads();

		if (currentNumberOfConsumers < maxConsumers)
		{
			return;
		}

		ThinServerLogger.getLogger().warning(
				"1000038",
				"waiting before consuming", new Object[]
				{ currentNumberOfConsumers, maxConsumers });

		//if there are too many unfinished tasks, we will wait before consuming
		while (m_workers.getNumberunFinishedThreads() >= maxConsumers)
		{
			try
			{
				synchronized (m_workers)
				{
					m_workers.wait(1000);
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}

}
