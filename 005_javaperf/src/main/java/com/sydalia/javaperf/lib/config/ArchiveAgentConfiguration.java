/*
 * Groups the archive agent's settings into nested views, each reached through a getter on the
 * top-level interface. Most views pair getters with setters, so settings can be changed in place
 * on the object that was read. The Listener view also owns a mutable set of collectors, added by
 * host, port and retry interval and removed by host name alone.
 */
package com.sydalia.javaperf.lib.config;

import java.util.List;

/*
 * Configuration of the archive agent: its listener and collectors, data processing engine, data
 * manager, thread pool and historical data.
 */
public interface ArchiveAgentConfiguration
{
	public boolean isDebug();
	public void setDebug(boolean debug);
	public int getTimeSyncPeriod();
	public Listener getListener();
	public DataProcessingEngine getDataProcessingEngine();
	public DataManager getDataManager();
	public ThreadPool getThreadPool();
	public HistoricalData getHistoricalData();

	public interface Listener
	{
		public int getListenPort();
		public List getCollectors();
		public int getCollectorCount();
		public void clearCollectors();
		/**
		 * No encryption setting is given here; Collector only reports it through useEncryption.
		 */
		public void addCollector(String hostName, int port, int retryInterval);
		public void removeCollector(String hostName);

		public interface Collector
		{
			public String getHostName();
			public void setHostName(String hostName);
			public int getPort();
			public void setPort(int port);
			public int getRetryInterval();
			public boolean useEncryption();
		}
	}

	public interface DataProcessingEngine
	{
		public String getPoolName();
		/**
		 * Returns a Boolean object rather than a primitive, which lets an implementation return
		 * null when the setting is absent.
		 */
		public Boolean isNonCachedNormalization();
		public List getServiceRequestTypes();
		public int getServiceRequestTypeCount();
	}

	public interface DataManager
	{
		public String getPoolName();
		public void setPoolName(String poolName);
		public boolean isOverflowEnabled();
		public void setOverflowEnabled(boolean overflowEnabled);
		public int getAgingTimespan();
		public void setAgingTimespan(int agingTimespan);
		public boolean isRunOptimizerEnabled();
		public void setRunOptimizerEnabled(boolean runOptimizer);
	}

	public interface ThreadPool
	{
		public int getBufferSize();
		public void setBufferSize(int bufferSize);
		public int getCoreThreadCount();
		public void setCoreThreadCount(int coreThreadCount);
		public int getThreadQueueSize();
		public void setThreadQueueSize(int threadQueueSize);
		public int getThreadTimeout();
		public void setThreadTimeout(int threadTimeout);
		public int getMonitorInterval();
		public void setMonitorInterval(int monitorInterval);
	}

	public interface HistoricalData
	{
		/**
		 * Each value pairs a getter with a setter, as in DataManager and ThreadPool.
		 */
		public int getSampleInterval();
		public void setSampleInterval(int sampleInterval);
		public int getRetryInterval();
		public void setRetryInterval(int retryInterval);
		public int getQueueSizeLimit();
		public void setQueueSizeLimit(int queueSizeLimit);
	}
}
