/*
 * Stand-in for the WebSphere configuration service helper (no registry serves it). Only the members
 * the program calls.
 */
package com.ibm.websphere.management.configservice;

import javax.management.ObjectName;

public class ConfigServiceHelper {

    static final String TYPE = "_Websphere_Config_Data_Type";
    static final String NAME = "_Websphere_Config_Data_Display_Name";

    /**
     * A pattern (or name) of configuration objects of a type, and of a display name when that is not
     * null.
     */
    public static ObjectName createObjectName(Object configDataId, String type, String name) throws Exception {
        StringBuffer sb = new StringBuffer("Websphere:").append(TYPE).append('=').append(type);
        if (name != null) {
            sb.append(',').append(NAME).append('=').append(name);
        }
        return new ObjectName(sb.toString());
    }
}
