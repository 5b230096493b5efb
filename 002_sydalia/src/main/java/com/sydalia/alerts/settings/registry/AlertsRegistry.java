package com.sydalia.alerts.settings.registry;

import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;

/**
 * Static facade over QuickRegistry that holds one settings object per alert provider, loaded when
 * the class is first used.
 */
public class AlertsRegistry {
	/**
	 * All get/set paths resolve under this root; the alerts focal point's names (written beside them,
	 * and read by the proxy reads) under the separate root below.
	 */
	private static final String ALERTS_MI3_REGISTRY = "registry/products/infrastructure/alerts/";
	private static final String ALERTS_PROXY_FOCAL_REGISTRY = "registry/products/alerts/";
	private static Logger logger = Utils.getLogger();

	QuickRegistry registry;
	
	static AlertsGeneralSettingsRegistry generalSettings = null;
	static AlertsMailSettingsRegistry mailSettings = null;
	static AlertsSNMPSettingsRegistry snmpSettings = null;
	static AlertsMOMSettingsRegistry momSettings = null;
	static AlertsSCOMSettingsRegistry scomSettings = null;
	
	static
	{
	    // The static initializer runs each settings constructor, which itself calls getValue here,
	    // so the logger field above must be initialized before this block.
	    init();
	}
	
	/**
	 * initialize the Alerts settings objects.
	 */
	private static void init()
	{
		// The constructor loads the data
		generalSettings = new AlertsGeneralSettingsRegistry();
		mailSettings = new AlertsMailSettingsRegistry();
		snmpSettings = new AlertsSNMPSettingsRegistry();
		momSettings = new AlertsMOMSettingsRegistry();
		scomSettings = new AlertsSCOMSettingsRegistry();
	}
	
	/**
	 * reload the Alerts settings objects.
	 */
	public static void reload()
	{
		// The constructor loads the data
		init();
	}
	
	/**
	 * Get general settings from Registry.
	 *  
	 * @return an AlertsGeneralSettingsRegistry object
	 */
	public static AlertsGeneralSettingsRegistry getGeneralSettings()
    {
        return generalSettings;
    }
	
	/**
	 * Get email settings from Registry.
	 *  
	 * @return an AlertsMailSettingsRegistry object
	 */
	public static AlertsMailSettingsRegistry getMailSettings()
    {
        return mailSettings;
    }
	
	/**
	 * Get SNMP settings from Registry.
	 *  
	 * @return an AlertsSNMPSettingsRegistry object
	 */
	public static AlertsSNMPSettingsRegistry getSNMPSettings()
    {
        return snmpSettings;
    }
	
	/**
	 * Get MOM settings from Registry.
	 *  
	 * @return an AlertsMOMSettingsRegistry object
	 */
	public static AlertsMOMSettingsRegistry getMOMSettings()
    {
        return momSettings;
    }
	
	/**
	 * Get SCOM settings from Registry.
	 *  
	 * @return an AlertsSCOMSettingsRegistry object
	 */
	public static AlertsSCOMSettingsRegistry getSCOMSettings()
	{
	    return scomSettings;
	}
	
	public static void setValue(String fullPath, String value)
	{
		try
		{
		    QuickRegistry.setValue(ALERTS_MI3_REGISTRY + fullPath, value);
		    // The alerts focal point, which gets the settings that the main forwards, reads them under its own names
		    setFocalValue(fullPath.substring(fullPath.indexOf('/') + 1), value);
		}
		catch (PssInternalException re)
		{
			// Write failures are only logged, never rethrown, so callers cannot tell a failed save
			// from a successful one.
			logger.severe("1002952", "Failed to get/set registry value for %s. The registry path is %s", new Object[]{value, fullPath});
		}
	}
	
	/**
	 * The alerts focal point keeps its run flags (YES or NO), mail sender and GUI settings in its
	 * pulsefocal folder, the mail server, SNMP and MOM settings in their own folders.
	 */
	private static void setFocalValue(String path, String value) throws PssInternalException
	{
		boolean runFlag = path.matches("[a-z]+/run-[a-z]+");
		boolean focalOwn = runFlag || path.equals("mail/from") || path.startsWith("gui-settings/");
		QuickRegistry.setValue(ALERTS_PROXY_FOCAL_REGISTRY + (focalOwn ? "pulsefocal/" : "") + path, runFlag ? ("Y".equals(value) ? "YES" : "NO") : value);
	}

	public static String getValue(String fullPath)
	{
		try
		{
		    return QuickRegistry.getValue(ALERTS_MI3_REGISTRY + fullPath);
		}
		catch (PssInternalException re)
		{
		    // If the folder for run SCOM is missing then we'll use the default of N for the value.
		    if (fullPath.equals(AlertsSCOMSettingsRegistry.SCOM_SETTINGS + AlertsSCOMSettingsRegistry.RUN_SCOM))
		    {
		        try
		        {
		            QuickRegistry.setValue(ALERTS_MI3_REGISTRY + fullPath, "N");
		            // Read the key once more directly; if this second read still
		            // fails, the catch below returns null.
		            return QuickRegistry.getValue(ALERTS_MI3_REGISTRY + fullPath);
		        }
		        catch (PssInternalException e)
		        {
		            logger.info("1002958", "Failed to set registry value for path %s", new Object[]{ALERTS_MI3_REGISTRY + fullPath});
		            return null;
		        }
		    }
		    
		    logger.info("1002958", "Failed to get registry value for path %s", new Object[]{fullPath});
		    // Every other missing key yields null, which the settings classes store without
		    // checking.
		    return null;
		}
	}
	
	public static String getProxyValue(String fullPath)
	{
	    return getProxyValue(fullPath, true);
	}
	
	/**
	 * On a failed read, ignoreMissing chooses between "" (the one-argument default) and null.
	 */
	public static String getProxyValue(String fullPath, boolean ignoreMissing)
	{
		try
		{
		    return QuickRegistry.getValue(ALERTS_PROXY_FOCAL_REGISTRY + fullPath);
		}
		catch (PssInternalException re)
		{
		    logger.info("1002958", "Failed to get registry value for path %s", new Object[]{fullPath});
		    if (ignoreMissing)
		    {
		    	return "";
		    }
		    else
		    {
		    	return null;
		    }
		}
	}

}
