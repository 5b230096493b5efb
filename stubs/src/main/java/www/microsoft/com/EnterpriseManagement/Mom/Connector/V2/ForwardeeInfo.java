/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.io.Serializable;

public class ForwardeeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String forwardeeName;

    public String getForwardeeName() {
        return forwardeeName;
    }

    public void setForwardeeName(String forwardeeName) {
        this.forwardeeName = forwardeeName;
    }
}
