/*
 * Signals a JVM connecting, identified by its JVM id and an optional process id.
 */
package com.sydalia.javaperf.lib.event;

public class JVMConnectEvent extends JVMEvent {
    private static final long serialVersionUID = 1L;
    
    /**
     * Stays "N/A" when the one-argument constructor is used.
     */
    protected String processId = "N/A";
    
    public JVMConnectEvent(String jvmid) {
        super(jvmid);
    }
    public JVMConnectEvent(String jvmid, String processId) {
        super(jvmid);
        this.processId = processId;
    }
    
    public String getProcessId() {
    	return this.processId;
    }
}
