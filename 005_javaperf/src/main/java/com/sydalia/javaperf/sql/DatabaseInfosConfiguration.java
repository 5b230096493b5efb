/*
 * Mirrors two database-info settings, the refresh interval and whether to send context to the
 * database, from the JVM configuration read from collector.xml for this server. Class
 * initialization builds that configuration, then the single instance, whose constructor subscribes
 * to its change events and copies the values at once and again on each event. Callers read them
 * through static getters.
 */
package com.sydalia.javaperf.sql;

import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.lib.config.PersistentObjectListenable;
import com.sydalia.javaperf.lib.config.PersistentObjectListener;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;

/**
 * Configfuration for collecting database info relevant to a given server.
 *  
 */
public class DatabaseInfosConfiguration
{
	private static final long serialVersionUID = 1L;
	private static DatabaseInfosConfiguration instance;
	private static boolean sendContextToDatabase = true;
	
	private static int dbRefreshInterval = 3600;
	/**
	 * Must stay above jvmConfig, which uses it; static initializers run in textual order.
	 */
	private static String serverId = getServerId();
	private static JVMConfiguration jvmConfig = ConfigPlugIn.getInstance()
			.createJVMConfiguration(new File(ConfigManager.getConfigDirectoryName(), "collector.xml"),
                    serverId);	

	/**
	 * Must follow jvmConfig, which the constructor subscribes to and reads.
	 */
	static
	{
		instance = new DatabaseInfosConfiguration();
	}

	private DatabaseInfosConfiguration()
	{
		((PersistentObjectListenable) jvmConfig).addConfigurationListener(new PersistentObjectListener()
		{
			public void onConfigEvent()
			{
				DatabaseInfosConfiguration.configurationChanged();
			}
		});
		configurationChanged();
	}

	
	protected static void configurationChanged()
	{
		DatabaseInfosConfiguration.dbRefreshInterval = jvmConfig.getDbRefreshInterval();
		DatabaseInfosConfiguration.sendContextToDatabase = jvmConfig.getSendContextToDatabase();
	}
	
	
	public static DatabaseInfosConfiguration getInstance()
	{
		return instance;
	}

	private static String getServerId()
	{
		return ConfigManager.getFullyQualifiedServerId();
	}
	
	public static int getDbRefreshInterval()
	{
		return dbRefreshInterval;
	}

	public static boolean getSendContextToDatabase()
	{
		return sendContextToDatabase;
	}	
	
}
