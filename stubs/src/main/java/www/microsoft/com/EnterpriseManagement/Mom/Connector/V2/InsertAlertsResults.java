/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.io.Serializable;

/** The answer to an insertion: the alerts that were refused, none when all went in. */
public class InsertAlertsResults implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Empty here, never null; an Axis generated bean gives null when unset.
     */
    private AlertInsertFailure[] failedAlerts = new AlertInsertFailure[0];

    public AlertInsertFailure[] getFailedAlerts() {
        return failedAlerts;
    }

    public void setFailedAlerts(AlertInsertFailure[] failedAlerts) {
        this.failedAlerts = failedAlerts == null ? new AlertInsertFailure[0] : failedAlerts;
    }
}
