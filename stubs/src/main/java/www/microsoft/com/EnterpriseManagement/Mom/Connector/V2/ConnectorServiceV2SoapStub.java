/*
 * Stand-in for the generated web-service client of the Microsoft Operations Manager connector
 * service, V2 (no registry serves it, and the server can't be had here). Only the members the
 * program calls; the calls go to the given endpoint through Axis, as SOAP document/literal.
 */
package www.microsoft.com.EnterpriseManagement.Mom.Connector.V2;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.EnumDeserializerFactory;
import org.apache.axis.encoding.ser.EnumSerializerFactory;

/**
 * Calls the connector service at the endpoint. User name, password and timeout set here go with
 * every call; a transport or HTTP failure comes back as the AxisFault that Axis raises for it.
 */
public class ConnectorServiceV2SoapStub extends org.apache.axis.client.Stub implements ConnectorServiceV2Soap {

    static final String NS = "http://www.microsoft.com/EnterpriseManagement/Mom/Connector/V2";

    private static final QName ARRAY_OF_STRING = new QName(NS, "ArrayOfString");
    private static final QName ARRAY_OF_ALERT_INSERT = new QName(NS, "ArrayOfAlertInsert");
    private static final QName ARRAY_OF_FAILURE = new QName(NS, "ArrayOfAlertInsertFailure");

    public ConnectorServiceV2SoapStub(URL endpoint, javax.xml.rpc.Service service) {
        this.cachedEndpoint = endpoint;
        this.service = service;
    }

    public String setup(ForwardeeInfo forwardeeInfo) throws RemoteException {
        return (String) invoke("Setup", new String[] { "forwardeeInfo" }, new QName[] { type("ForwardeeInfo") },
                new Object[] { forwardeeInfo }, XMLType.XSD_STRING, String.class);
    }

    public void initialize(String guid, String[] alertTypes) throws RemoteException {
        invoke("Initialize", new String[] { "connectorId", "alertTypes" }, new QName[] { XMLType.XSD_STRING, ARRAY_OF_STRING },
                new Object[] { guid, alertTypes }, null, null);
    }

    public void uninitialize(String guid, String[] alertTypes) throws RemoteException {
        invoke("Uninitialize", new String[] { "connectorId", "alertTypes" }, new QName[] { XMLType.XSD_STRING, ARRAY_OF_STRING },
                new Object[] { guid, alertTypes }, null, null);
    }

    public void cleanup(String guid) throws RemoteException {
        invoke("Cleanup", new String[] { "connectorId" }, new QName[] { XMLType.XSD_STRING }, new Object[] { guid }, null, null);
    }

    public InsertAlertsResults insertAlerts(String guid, AlertInsert[] alerts) throws RemoteException {
        return (InsertAlertsResults) invoke("InsertAlerts", new String[] { "connectorId", "alerts" },
                new QName[] { XMLType.XSD_STRING, ARRAY_OF_ALERT_INSERT }, new Object[] { guid, alerts },
                type("InsertAlertsResults"), InsertAlertsResults.class);
    }

    private static QName type(String name) {
        return new QName(NS, name);
    }

    private Object invoke(String operation, String[] names, QName[] types, Object[] args, QName returnType, Class<?> returnClass)
            throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw new AxisFault("unable to create the call", e);
        }
        // This stub does not check for a missing endpoint before the call is built. Stubs that
        // Axis's WSDL2Java generates begin each operation by throwing NoEndPointException when no
        // endpoint is set.
        call.setTargetEndpointAddress(cachedEndpoint);
        if (cachedUsername != null)
            call.setUsername(cachedUsername);
        if (cachedPassword != null)
            call.setPassword(cachedPassword);
        if (cachedTimeout != null)
            call.setTimeout(cachedTimeout);
        call.setUseSOAPAction(true);
        call.setSOAPActionURI(NS + "/" + operation);
        call.setOperationStyle(Style.WRAPPED);
        call.setOperationUse(Use.LITERAL);
        call.setOperationName(new QName(NS, operation));
        registerTypes(call);
        for (int i = 0; i < names.length; i++)
            call.addParameter(new QName(NS, names[i]), types[i], ParameterMode.IN);
        if (returnType == null)
            call.setReturnType(XMLType.AXIS_VOID);
        else
            call.setReturnType(returnType, returnClass);
        return call.invoke(args);
    }

    private static void registerTypes(Call call) {
        bean(call, ForwardeeInfo.class, "ForwardeeInfo");
        bean(call, AlertInsert.class, "AlertInsert");
        bean(call, AlertInsertFailure.class, "AlertInsertFailure");
        bean(call, InsertAlertsResults.class, "InsertAlertsResults");
        QName severity = type("Severity");
        call.registerTypeMapping(Severity.class, severity, new EnumSerializerFactory(Severity.class, severity),
                new EnumDeserializerFactory(Severity.class, severity));
        QName error = type("AlertInsertError");
        call.registerTypeMapping(AlertInsertError.class, error, new EnumSerializerFactory(AlertInsertError.class, error),
                new EnumDeserializerFactory(AlertInsertError.class, error));
        array(call, String[].class, ARRAY_OF_STRING, XMLType.XSD_STRING, "string");
        array(call, AlertInsert[].class, ARRAY_OF_ALERT_INSERT, type("AlertInsert"), "AlertInsert");
        array(call, AlertInsertFailure[].class, ARRAY_OF_FAILURE, type("AlertInsertFailure"), "AlertInsertFailure");
    }

    private static void bean(Call call, Class<?> cls, String name) {
        QName qname = type(name);
        call.registerTypeMapping(cls, qname, new BeanSerializerFactory(cls, qname), new BeanDeserializerFactory(cls, qname));
    }

    private static void array(Call call, Class<?> cls, QName qname, QName itemType, String itemName) {
        call.registerTypeMapping(cls, qname, new ArraySerializerFactory(itemType, new QName(NS, itemName)),
                new ArrayDeserializerFactory());
    }
}
