package com.sydalia.javaperf.j2c.plugin.status;

/**
 * An instance of this class will manage the status for the active/inactive Jvms.
 */
public class JvmStatusManager extends ApplicationStatusManager {

    protected void setProductCode() {
        // Same as the base field defaults, so this is the plain JVM mode.
        productCode = "JE";
    }

    protected void setApplicationType() {
        applicationType = "JVM";
    }

}
