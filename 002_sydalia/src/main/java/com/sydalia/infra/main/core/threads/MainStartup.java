package com.sydalia.infra.main.core.threads;

import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.dispatch.ProxyRequestQueueFactory;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The last step of the I3FP start: on the main's JVM it recovers the request queues to the
 * proxies that were backed up when it stopped. Until it has run, the main is not initialized, and
 * the requests and drivers that need the main wait or refuse.
 */
public class MainStartup implements Runnable
{
	private static volatile boolean m_initialized = false;

	public static boolean isMainInitialized()
	{
		return m_initialized;
	}

	public static void start()
	{
		Thread thread = new Thread(new MainStartup(), "main startup");
		// Daemon, so this thread never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	public void run()
	{
		try
		{
			if (MainThread.isMainJvm())
			{
				MainThread.setMainThread(true);
				ProxyRequestQueueFactory.recover();
			}
		}
		catch (PssInternalException e)
		{
			MainLogger.getLogger().severe("1002806", "main startup failed", null, e);
		}
		finally
		{
			// Set even when recovery fails or this is not the main's JVM, so nothing waits on it
			// forever.
			m_initialized = true;
		}
	}
}
