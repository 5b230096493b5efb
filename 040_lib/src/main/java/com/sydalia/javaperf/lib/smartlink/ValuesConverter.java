/*
 * Maps invocation type names to short smartlink type codes through one shared instance. Looking up
 * an unknown type gives null, and mappings can be added or replaced at runtime.
 */
package com.sydalia.javaperf.lib.smartlink;

import java.util.HashMap;
import java.util.Map;

public class ValuesConverter {

    /**
     * This must stay declared before instance: static fields initialize in order, so otherwise the
     * constructor filling this map would find it null.
     */
    private static Map typeMap = new HashMap();
    private static final ValuesConverter instance = new ValuesConverter();
    
    private ValuesConverter() {
        typeMap.put("RMI", "RM");
        typeMap.put("Web Service", "WE");
        typeMap.put("SAP RFC", "SP");
        typeMap.put("Tuxedo", "TU");
    }

    public static ValuesConverter getInstance() {
        return instance;
    }

    public String getSmartlinkType(String j2eeType) {
        return (String)typeMap.get(j2eeType);
    }

    public void addSmartlinkType(String j2eeType, String smartlinkType) {
        typeMap.put(j2eeType, smartlinkType);
    }
}
