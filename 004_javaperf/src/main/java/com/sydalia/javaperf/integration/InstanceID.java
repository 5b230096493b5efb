package com.sydalia.javaperf.integration;

/**
 * Holds one installed instance's numeric id, host and JVM id, plus optional app tier and
 * environment ids, exposed through getters only.
 */
public class InstanceID {

    /**
     * These defaults remain only with the no-argument constructor; every other constructor
     * delegates to the five-argument one, which overwrites them even with null.
     */
    private String _hostname = "devhost.example";
    private String _jvmid = "estore";
    private long instanceID;
    private String apptierId;
    private String envId;

    public InstanceID() {
        
    }

    public InstanceID(long instanceID, String host, String jvmid) {
        this(instanceID, host, jvmid, null, null);
    }

    public InstanceID(long instanceID, String host, String jvmid, String apptierId) {
        this(instanceID, host, jvmid, apptierId, null);
    }

    public InstanceID(long instanceID, String host, String jvmid, String apptierId, String envId) {
        _hostname = host;
        _jvmid = jvmid;
        this.instanceID = instanceID;
        this.apptierId = apptierId;
        this.envId = envId;
    }

    public long getInstanceID() {
        return instanceID;
    }

    public String getApptierId() {
        return apptierId;
    }

    public String getEnvId() {
        return envId;
    }

    public String getHost() {
        return _hostname;
    }

    public String getJvmId() {
        return _jvmid;
    }    

    /**
     * Shows host and JVM id only, so records differing just in id or environment print alike.
     */
    public String toString() {
        return "InstanceID[" + _hostname + "/" + _jvmid + "]";
    }
    
}
