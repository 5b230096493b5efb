package com.sydalia.javaperf.lib.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for all Hello events.
 * Hello events are used when a connection is established and
 * carry property values and listener information back and forth.
 */
public class HelloEvent extends Event {
    private static final long serialVersionUID = 1L;

    // message header keys
    public static final String H_PARAMS = "Params";

    public HelloEvent() {
        // The map is created here, so the getters never see a missing map.
        setObject(H_PARAMS, new HashMap());
    }

    public Iterator getParameterKeys() {
        return ((Map)getObject(H_PARAMS)).keySet().iterator();
    }

    public String getParameter(String key) {
        // A missing key returns null. A value that is not a String throws ClassCastException.
        return (String)((Map)getObject(H_PARAMS)).get(key);
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void setParameter(String key, String value) {
        ((Map)getObject(H_PARAMS)).put(key, value);
    }
}
