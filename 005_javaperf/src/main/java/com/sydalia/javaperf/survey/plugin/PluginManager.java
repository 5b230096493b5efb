/*
 * Boots the survey subsystem and routes admin commands to a background plugin thread. Construction
 * first loads the global configuration, then creates a ConfigImpl, loads and starts the plugin
 * class that the config names, and finally initialises StatusManager with a server id. The plugin
 * and config live in static fields, so every instance and static getter share them. executeCommand
 * only hands the command to the thread and returns; the work runs asynchronously.
 */
package com.sydalia.javaperf.survey.plugin;

import com.sydalia.javaperf.survey.interfaces.AdminInterface;
import com.sydalia.javaperf.survey.interfaces.ConfigInterface;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

public class PluginManager implements AdminInterface 
{

    public static Trace trace = Trace.getInstance(PluginManager.class);
    public static PluginThread plugin;
    public static ConfigInterface configManager;
    private static PluginManager thePluginManager = null;

    /**
     * The order matters: initPlugin reads the static configManager that initConfig sets, and the
     * server id and serial number are read only after ConfigManager.initializeConfiguration.
     */
    public PluginManager() throws Exception 
	{
		ConfigManager.initializeConfiguration();
		initConfig();
		initPlugin();
		String serverId = ConfigManager.getConfigDirectoryName();
		String serialNumber = ConfigManager.getSerialNumber();
  
		// The status id gets the serial number appended unless the serial number is empty or "0".
		// For example, directory "srv" with serial "7" gives "srv_7", and serial "0" gives just
		// "srv". SurveyPlugin.init applies the same rule.
		if (!serialNumber.equalsIgnoreCase("") && !serialNumber.equals("0")) {
	 	   StatusManager.init(serverId+ "_"+ serialNumber);
		}else{
	   	 StatusManager.init(serverId);
		}
    }

    /**
     * Creates the singleton on first forced call. If construction throws, the trace is printed and
     * null is returned, and a later forced call tries again.
     */
    public static PluginManager getPluginManager(boolean forceInstantiate) 
	{
		try 
		{
	    	if (thePluginManager == null && forceInstantiate)
				thePluginManager = new PluginManager();
		} 
	
		catch (Exception ex) 
		{
	    	ex.printStackTrace();
		}
		return thePluginManager;
    }

    private void initConfig() throws Exception 
	{
		configManager = new ConfigImpl();
    }

	/**
	 * Each failure is logged and rethrown, so a plugin that cannot be loaded makes the constructor
	 * fail.
	 */
	private static void initPlugin() throws Exception 
	{
	  String pluginClassName = "undefined";
	  try 
	  {
	       pluginClassName = configManager.getPluginName();
	       // An empty class name means no plugin thread at all, so executeCommand then has no
	       // target.
	       if(pluginClassName.equalsIgnoreCase("")) 
	       {
	            plugin = null;
	            return;
	       }
	
	       Class classPlugin = Class.forName(pluginClassName);
	       trace.log(TraceLevel.VERBOSE, (new StringBuffer()).append("Loading survey plugin ").append(pluginClassName).toString());
	       // The loaded class must extend PluginThread. init runs before start so the thread sees
	       // its configured state.
	       plugin = (PluginThread)classPlugin.newInstance();
	       plugin.init();
	       plugin.start();
	  } 
	  catch(ClassNotFoundException cnfex) 
	  {
	       trace.log(TraceLevel.ERROR, (new StringBuffer()).append("ClassNotFoundException , plugin class '").append(pluginClassName).append("' was not found , plugin could not be instantiated").toString());
	       cnfex.printStackTrace();
	       throw cnfex;
	  } 
	  catch(IllegalAccessException iaex) 
	  {
	       trace.log(TraceLevel.ERROR, (new StringBuffer()).append("IllegalAccessException , plugin '").append(pluginClassName).append("' could not be instantiated").toString());
	       iaex.printStackTrace();
	       throw iaex;
	  } 
	  catch(InstantiationException iex) 
	  {
	       trace.log(TraceLevel.ERROR, (new StringBuffer()).append("InstantiationException , plugin '").append(pluginClassName).append("' could not be instantiated").toString());
	       iex.printStackTrace();
	       throw iex;
	  }
	}

   
    public static PluginThread getPlugin() 
	{
		return plugin;
    }
 
    public static ConfigInterface getConfigManager() 
	{
	  return configManager;
    }

    /**
     * Only queues the command on the plugin thread; status results appear later through
     * StatusManager.
     */
    public void executeCommand(int command, String args[]) 
	{
		plugin.executeCommand(command, args);
    }


    public static void main(String args[]) 
	{

    }

}
