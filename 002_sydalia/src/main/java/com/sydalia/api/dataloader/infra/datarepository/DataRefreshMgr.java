package com.sydalia.api.dataloader.infra.datarepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Reloads the registered repositories periodically (every ten minutes, the default refresh
 * period of a RefreshableConf), from one daemon timer started by the first registration.
 */
class DataRefreshMgr
{
	/**
	 * 10 * 60 * 1000 = 600,000 ms. The first reload also waits one full period after the first
	 * registration.
	 */
	private static final long REFRESH_PERIOD = 10 * 60 * 1000L;

	private static final List<DataRepository> m_repositories = new ArrayList<DataRepository>();

	private static Timer m_timer = null;

	static synchronized void register(DataRepository repository)
	{
		m_repositories.add(repository);
		if (m_timer == null)
		{
			// The timer is a daemon, so it never keeps the JVM running on its own.
			m_timer = new Timer(true);
			m_timer.schedule(new RefreshTimerTask(), REFRESH_PERIOD, REFRESH_PERIOD);
		}
	}

	/**
	 * Reloads each registered repository, stopping at the first that fails.
	 */
	static void reload() throws DataRepositoryException
	{
		List<DataRepository> repositories;
		synchronized (DataRefreshMgr.class)
		{
			// The list is copied under the lock, so registering during a reload is safe and the
			// reloads run without holding it.
			repositories = new ArrayList<DataRepository>(m_repositories);
		}
		for (DataRepository repository : repositories)
		{
			repository.reload();
		}
	}
}
