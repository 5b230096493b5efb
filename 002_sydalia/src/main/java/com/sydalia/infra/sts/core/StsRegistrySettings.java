/*
 * Combines the per-server and general STS registry settings into one lookup. A server value
 * overrides the general value, and the mandatory flag applies only to the general lookup. Setters
 * write to the level that currently holds a server value, and otherwise to the general one.
 * refresh clears this singleton and both underlying ones, so the next getInstance rebuilds from
 * fresh instances.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.util.exception.PssInternalException;

public class StsRegistrySettings
{
    public static final String SETTING_SLICE_SIZE = "time-slice-size";
    public static final String SETTING_PULL_MAX_BYTE_PER_INTERVAL = "pull-max-bytes-per-interval";
    public static final String SETTING_QUEUE_MAX_SIZE = "queue-max-size";
    public static final String SETTING_MAX_DELAY = "max-delay";

    private static volatile StsRegistrySettings m_instance;

    public static synchronized StsRegistrySettings getInstance()
        throws PssInternalException
    {
        if (m_instance == null)
        {
            m_instance = new StsRegistrySettings();
        }
        
        return m_instance;
    }
    
    public static void refresh()
    {
        StsRegistrySettingsGeneral.refresh();
        StsRegistrySettingsServer.refresh();
        // The underlying singletons are cleared first, so a combined instance built afterwards
        // picks up new ones instead of the old cached ones.
        m_instance = null;
    }

    private StsRegistrySettingsGeneral m_general;
    private StsRegistrySettingsServer m_server;
    
    private StsRegistrySettings()
        throws PssInternalException
    {
        m_general = StsRegistrySettingsGeneral.getInstance();
        m_server = StsRegistrySettingsServer.getInstance();
    }

    public boolean isZipCommunication()
        throws PssInternalException
    {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
        // false.
        return getSettingBoolean ("compress-communication");
    }

    public long getTimesliceSize()
        throws PssInternalException
    {
        return getSettingLong (SETTING_SLICE_SIZE);
    }
    
    public String getSetting (String settingName)
        throws PssInternalException
    {
        return getSetting (settingName, true);
    }
    
    /**
     * Example: if the server level has "max-delay" set to "5" and the general level has "10", this
     * returns "5". Without the server value it returns "10".
     */
    public String getSetting (String settingName, boolean mandatory)
        throws PssInternalException
    {
        String value = m_server.getSetting (settingName, false);
        if (value != null)
        {
            return value;
        }
        
        return m_general.getSetting (settingName, mandatory);
    }
    
    public boolean getSettingBoolean (String settingName)
        throws PssInternalException
    {
        return Boolean.valueOf (getSetting (settingName));
    }
    
    public long getSettingLong (String settingName)
        throws PssInternalException
    {
        String value = getSetting (settingName);
        // A value that is not a decimal long makes parseLong throw NumberFormatException.
        return Long.parseLong (value);
    }
    
    public int getSettingInt (String settingName)
        throws PssInternalException
    {
        return Integer.parseInt (getSetting (settingName));
    }
    
    public void saveSettingsToRegistry()
        throws PssInternalException
    {
        m_general.saveSettingsToRegistry();
        m_server.saveSettingsToRegistry();
    }
    
    public void setSetting (String settingName, boolean value)
        throws PssInternalException
    {
        setSetting (settingName, Boolean.toString (value));
    }
    
    public void setSetting (String settingName, int value)
        throws PssInternalException
    {
        setSetting (settingName, Integer.toString (value));
    }
    
    public void setSetting (String settingName, String value)
        throws PssInternalException
    {
        // If the setting has currently a server value - change it
        String currentServerValue = m_server.getSetting (settingName, false);
        // A setting that has no value at either level is written to the general level.
        if (currentServerValue == null)
        {
            // If it has a general value, change the general one
            m_general.setSetting (settingName, value);
        }
        else
        {
            // If it has a server value, change the server one
            m_server.setSetting (settingName, value);
        }
    }
    
    public String toString()
    {
        String result = 
            "general:\n" + m_general + 
            "\nserver:\n" + m_server;
        return result;
    }
}
