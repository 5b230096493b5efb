/*
 * Read-write settings for one monitored JVM, as paired getters and setters covering host, vendor,
 * collection intervals, SQL limits, stack depth, direct connect, exception and invocation-tree
 * filtering, SLA, database options and the nested learn-mode settings. Setters take plain values,
 * and write is the only declared operation that can fail.
 */
package com.sydalia.javaperf.lib.config;

public interface JVMConfiguration
{
	String getHostName();
	void setHostname(String hostname);

	String getVendor();
	void setVendor(String name);

	int getMemCollInterval();
	void setMemCollInterval(int interval);

	int getAggInterval();
	void setAggInterval(int interval);

	int getTopNSql();
	void setTopNSql(int max);

	/**
	 * This is the one threshold typed as long; the other numeric limits here are int.
	 */
	long getMinSQLThreshold();
	void setMinSQLThreshold(long max);

	boolean getDataCollEnabled();
	void setDataCollEnabled(boolean enabled);

	int getMaxStackDepth();
	void setMaxStackDepth(int max);

	boolean getIXPDirectConnectEnabled();
	void setIXPDirectConnectEnabled(boolean enabled);

	int getIXPDirectConnectPort();
	void setIXPDirectConnectPort(int port);

	String getExceptionFilterByName();
	void setExceptionFilterByName(String nameFilter);

	boolean isFilteringEnabled();
	void setFilteringEnabled(boolean enabled);

	int getFilteringMaxInvocationTrees();
	void setFilteringMaxInvocationTrees(int max);

	int getFilteringPercent();
	void setFilteringPercent(int percent);

	int getFilteringThreshold();
	void setFilteringThreshold(int thershold);

	boolean getUseStartupClass();
	void setUseStartupClass(boolean enabled);

	String getSlaSettings();
	void setSlaSettings(String settings);

	boolean getWriteActiveTransactions();
	void setWriteActiveTransactions(boolean enabled);

	boolean getSendContextToDatabase();
	void setSendContextToDatabase(boolean enabled);

	int getDbRefreshInterval();
	void setDbRefreshInterval(int interval);
	
	/**
	 * The learn-mode settings are a separate object; LearnModeConfiguration implements clone, so a
	 * caller can edit a copy and pass it back through the setter below.
	 */
	LearnModeConfiguration getLearnModeConfiguration();
	void setLearnModeconfiguration(LearnModeConfiguration learnModeConfig);

	/**
	 * Declares a checked Exception, so every caller must handle a failed write.
	 */
	void write() throws Exception;
}
