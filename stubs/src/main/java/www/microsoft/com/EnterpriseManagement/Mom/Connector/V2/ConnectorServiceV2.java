/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public interface ConnectorServiceV2 extends javax.xml.rpc.Service {

    ConnectorServiceV2Soap getConnectorServiceV2Soap(URL endpoint) throws ServiceException;
}
