/*
 * Runs the periodic clock synchronization of all servers, gated by
 * MainThread.handleMainScheduledTask. It reads the loop count, delay, pool size and bound settings
 * from the registry, and builds one ServerTimeDetails for each server the CommonTime controller
 * check allows. It polls all of them through a thread pool for the configured number of rounds. It
 * then waits until the clock is clear of a bound boundary, has each server store and push its best
 * offset, and logs the combined result.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

import java.util.HashSet;

public class ServersSynchronizerTask implements Runnable
{
	private HashSet<ServerTimeDetails> m_servers = new HashSet<ServerTimeDetails>();
	// properties
	private int m_loopsAmount;
	private int m_loopsDelay;
	private int m_poolSize;
	private long m_bounds;
	private long m_boundsSpace;

	public void run()
	{
		try
		{
			if (!MainThread.handleMainScheduledTask())
			{
				return;
			}
			runInMain();
		}
		catch (Exception error)
		{
			CommonTimeLogger.logWarning(1001001, error.getMessage(), error, null);
		}
	}

	public void runInMain() throws PssInternalException
	{
		init();
		getServers();
		for (int time = 0; time < m_loopsAmount; time++)
		{
			sendRequestsToServers();
			EnhancedTime.sleep(m_loopsDelay);
		}
		updateResults();
	}

	private void init() throws PssInternalException
	{
		String path = "/registry/products/infrastructure/clock/settings/";
		m_loopsAmount = QuickRegistry.getValueInt(path + "loops-amount");
		m_loopsDelay = QuickRegistry.getValueInt(path + "delay-between-loops");
		m_poolSize = QuickRegistry.getValueInt(path + "pool-size");
		m_bounds = QuickRegistry.getValueLong(path + "bounds-for-update");
		m_boundsSpace = QuickRegistry.getValueLong(path + "bounds-space");
	}

	private void getServers() throws PssInternalException
	{
		DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		
		for (DbServer dbServer : DbServers.loadAll(true, false))
		{
			if (isServerOk(dbServer.getId()))
			{
				m_servers.add(new ServerTimeDetails(dbServer,mainServer));
			}
		}
	}
	
	/**
	 * Also used by ServerTZSync, so both tasks skip the same servers.
	 */
	public static boolean isServerOk(int serverId) throws PssInternalException
	{
		TaskParameters taskParameters = new TaskParameters();
		taskParameters.addServer(serverId);
		return Controller.getInstance().canRun(
			"CommonTime", taskParameters);
	}

	private void updateResults() throws PssInternalException
	{
		waitUntilBoundsSpace();
		
		String allMessage = "";
		for (ServerTimeDetails server : m_servers)
		{
			// Servers that never succeeded add an empty fragment, so the summary lists only
			// measured offsets.
			allMessage += server.updateResults();
		}
		CommonTimeLogger.getLoggerDiff().log(Level.CONFIG,
			"1001003",allMessage,new Object[] {allMessage});
	}

	private void waitUntilBoundsSpace() throws PssInternalException
	{
		while (true)
		{
			long now = I3Time.getTime();
			// Proceeds only when now is at least m_boundsSpace past the last multiple of m_bounds
			// and at least that far before the next one. For example, with bounds 60000 and space
			// 5000: at 123,002,000 it sleeps 3000. At 123,058,000 the next bound is 2000 away, so
			// it sleeps 7000 and lands 5000 past that bound. m_bounds must be non-zero for the
			// division.
			long lastBound = (now / m_bounds) * m_bounds;
			long nextBound = lastBound + m_bounds;
			long space = now - lastBound;
			if (space < m_boundsSpace)
			{
				long sleepTime = m_boundsSpace - space;
				EnhancedTime.sleep(sleepTime);
				continue;
			}
			space = nextBound - now;
			if (space >= m_boundsSpace)
			{
				return;
			}
			long sleepTime = m_boundsSpace + space;
			EnhancedTime.sleep(sleepTime);
		}
	}

	private void sendRequestsToServers() throws PssInternalException
	{
		// A fresh pool is built each round, with one task per server and a size taken from the
		// pool-size setting.
		RunnableListRunAndCheck pool = new RunnableListRunAndCheck(m_poolSize);
		for (ServerTimeDetails server : m_servers)
		{
			ServerSynchronizerTask task = new ServerSynchronizerTask(server);
			pool.addItem(task);
		}
		pool.run(true,true);
	}
}
