package com.sydalia.javaperf.j2c.plugin.status;

import org.jdom.Element;

/**
 * An instance of this class will manage the status for a remote process.
 * This class is extended for JR (JavaRemoting) and DR (DotnetRemoting).
 */
abstract public class AbstractRemoteInstanceStatusManager extends ApplicationStatusManager {

    /**
     * @see ApplicationStatusManager#ApplicationStatusManager()
     */
    protected AbstractRemoteInstanceStatusManager() {
        // The base constructor already calls both setters, so after construction they have run
        // twice; each only assigns a constant, so the repeat has no effect.
        super();
        setProductCode();
        setApplicationType();
    }

    /**
     * Builds a Jdom element that contains the status and the given instance ID for a given jvm.
     */
    public Element buildStatusMsg(String jvmId, String instanceId, String hostName, String status) {
        // The hostName argument is not written to the element; only jvmId, instanceID and status
        // become attributes.
        Element statusElement = new Element("status");
        statusElement.setAttribute("jvmId", jvmId);
        statusElement.setAttribute("instanceID", instanceId);
        statusElement.setAttribute("status", status);
        return statusElement;
    }
}
