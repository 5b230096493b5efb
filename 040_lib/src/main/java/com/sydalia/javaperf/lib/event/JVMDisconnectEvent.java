/*
 * Signals a JVM disconnect, identified by its JVM id and optionally a process id.
 */
package com.sydalia.javaperf.lib.event;

/**
 * Event signifying JVM disconnect.
 */
public class JVMDisconnectEvent extends JVMEvent {
    private static final long serialVersionUID = 1L;
    
    /**
     * Stays null with the one-argument constructor, unlike the connect event's default.
     */
    protected String processId;
    
    public JVMDisconnectEvent(String jvmid) {
        super(jvmid);
    }
    public JVMDisconnectEvent(String jvmid, String processId) {
        super(jvmid);
        this.processId = processId;
    }    
    
    public String getProcessId() {
    	return this.processId;
    }    
}
