/*
 * Startup configuration fixed to APL mode, passed to the superclass constructor.
 */
package com.sydalia.javaperf.util;

import java.util.HashMap;
import java.util.Map;

public final class APLStartUpConfiguration extends StartUpConfiguration{

    private static final long serialVersionUID = 1L;

    public APLStartUpConfiguration(){
        super(StartUpMode.APL);
    }

    public Map getProperties() {
        // Each call builds a new, empty raw map.
        Map properties = new HashMap();
        return properties;
    }

}
