/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The connector operations: register a forwardee, choose its alert kinds, insert alerts. */
public interface ConnectorServiceV2Soap extends Remote {

    String setup(ForwardeeInfo forwardeeInfo) throws RemoteException;

    void initialize(String guid, String[] alertTypes) throws RemoteException;

    void uninitialize(String guid, String[] alertTypes) throws RemoteException;

    void cleanup(String guid) throws RemoteException;

    InsertAlertsResults insertAlerts(String guid, AlertInsert[] alerts) throws RemoteException;
}
