/*
 * reads named harvester settings from the registry under one settings path, passing a per-setting
 * xml file path to QuickRegistry alongside the key, and keeps each answer in a static table shared
 * by all instances. When the registry read fails, a warning is logged and a built-in default is
 * used, which exists only for the two named settings.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.Hashtable;

public class Config
{
    public static final String TOTAL_DAYS_OF_OLD_ZIP_FILES = "old-zip-files-ttl-days";
    public static final String COMMUNICATION_DIRECT_TO_SEVER = "communication-direct-to-server";
    private static final String SETTINGS_PATH = "/registry/products/infrastructure/harvester/settings/";
    /**
     * filled on the first lookup of each name and never cleared, so a value stays fixed for as
     * long as the class is loaded.
     */
    private static Hashtable<String, String> settings = new Hashtable<String, String>();
    private final int UNABLE_TO_READ_HARVESTER_SETTINGS = 1001350;

    public String getSetting(String name) throws PssInternalException
    {
        String setting = settings.get(name);

        if (setting != null)
        {
            return setting;
        }
        String regKey = SETTINGS_PATH + name;
        String defaultFile = "./infra/harvester/settings/" + name + ".xml";
        String result;

        try
        {
            result = QuickRegistry.getValue(regKey, defaultFile);
        }
        catch (InfraException ex)
        {
            HarvesterLogger.logWarning(UNABLE_TO_READ_HARVESTER_SETTINGS, "error getting settings (" + regKey + ") from registry", null, ex);
            // a default is cached just like a registry value, so the registry is not asked again
            // for that name.
            result = getDefaultResult(name);          
        }

        settings.put(name, result);

        return result;
    }

    /**
     * any other name throws, so for it a registry failure surfaces as an exception and nothing is
     * cached.
     */
    String getDefaultResult(String name) throws PssInternalException
    {
        String result;
        if(name.equals(TOTAL_DAYS_OF_OLD_ZIP_FILES))
        {
            result = "1";
        }
        else if(name.equals(COMMUNICATION_DIRECT_TO_SEVER))
        {
            result = "false";
        }
        else
        {
           throw new InfraException(null, "Error in setting internal default value for " + name + " setting. This setting attribute is Unknown.");
        }
        return result;
    }
}
