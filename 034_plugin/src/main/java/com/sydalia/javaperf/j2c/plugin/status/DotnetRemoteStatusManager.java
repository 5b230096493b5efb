package com.sydalia.javaperf.j2c.plugin.status;

/**
 * An instance of this class will manage the status for .Net remote process.
 */
public class DotnetRemoteStatusManager extends AbstractRemoteInstanceStatusManager {

    protected void setProductCode() {
        // DR matches the jvmMode property value that selects this manager.
        productCode = "DR";
    }

    protected void setApplicationType() {
        applicationType = "CLR";
    }
}
