package com.sydalia.javaperf.j2c.plugin.status;

/**
 * An instance of this class will manage the status for the active/inactive CLR collector.
 */
public class ClrStatusManager extends ApplicationStatusManager {

    protected void setProductCode() {
        // DN marks the CLR collector mode, chosen by the dotNetCollectorMode property.
        productCode = "DN";
    }

    protected void setApplicationType() {
        applicationType = "CLR";
    }
}
