/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

public class ConnectorServiceV2Locator extends Service implements ConnectorServiceV2 {

    private static final long serialVersionUID = 1L;

    private final String address;

    public ConnectorServiceV2Locator(String address) {
        this.address = address;
    }

    public ConnectorServiceV2Soap getConnectorServiceV2Soap(URL endpoint) throws ServiceException {
        return new ConnectorServiceV2SoapStub(endpoint, this);
    }

    public String getAddress() {
        return address;
    }
}
