package com.sydalia.autodiscovery.shared.util;

import org.jdom.Element;

/**
 * Reads the settings of the configuration XML: each value is the text of a child element, and
 * the given default stands when the element or the child is missing or, for numbers and
 * booleans, when the text does not parse.
 */
public class ConfigUtils {

    /** The variable that a configured folder may hold in place of the host's name. */
    public static final String HOST_NAME_VARIABLE = "$localHostName";

    public static String getStringValue(Element element, String childName, String defaultValue) {
        String value = XMLUtils.getChildTextValue(element, childName);
        return (value == null) ? defaultValue : value;
    }

    public static int getIntValue(Element element, String childName, int defaultValue) {
        try {
            return Integer.parseInt(getStringValue(element, childName, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLongValue(Element element, String childName, long defaultValue) {
        try {
            return Long.parseLong(getStringValue(element, childName, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBooleanValue(Element element, String childName, boolean defaultValue) {
        String value = XMLUtils.getChildTextValue(element, childName);
        return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Example: ".\auto-discovery_$localHostName" for host "db1" gives ".\auto-discovery_db1".
     */
    public static String replaceHostNameVariable(String value, String hostName) {
        if (value == null || hostName == null) {
            return value;
        }
        return value.replace(HOST_NAME_VARIABLE, hostName);
    }
}
