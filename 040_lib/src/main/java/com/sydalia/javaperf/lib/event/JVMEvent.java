/*
 * Base event that stores a JVM id under the H_JVMID header for subclasses and readers.
 */
package com.sydalia.javaperf.lib.event;

/**
 * Event namespace identifying a VM.
 */
public class JVMEvent extends Event {
    private static final long serialVersionUID = 1L;
    
    public static final String H_JVMID = "JvmID";

    public JVMEvent(String jvmid)
    {
        setObject(H_JVMID, jvmid);
    }

    public String getJVMID() {
        return (String)getObject(H_JVMID);
    }
}
