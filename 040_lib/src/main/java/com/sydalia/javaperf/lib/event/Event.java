package com.sydalia.javaperf.lib.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the events sent between a JVM and the collector: the time the event was made and
 * its values keyed by header name.
 */
public class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set when the event is constructed, not when it is sent or received, and serialized with it.
     */
    private final long timestamp = System.currentTimeMillis();
    /**
     * A missing key and a key mapped to null both read back as null.
     */
    private final Map headers = new HashMap();

    /**
     * The time the event was made, in milliseconds since 1970 GMT.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public Object getObject(String key) {
        return headers.get(key);
    }

    public void setObject(String key, Object value) {
        headers.put(key, value);
    }
}
