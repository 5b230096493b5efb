/*
 * Runs one request element: it copies the id and type attributes into a response element, resolves
 * the type to a request class through the Handler, instantiates it and lets it do its work in XML
 * or streaming mode. A failure caught in handleRequest becomes an error element inside the
 * response rather than an exception to the caller. In streaming mode the opening and closing
 * response tags, and any error, are also written to the handler's output around the request's own
 * output.
 */
package com.sydalia.shared.util.requests;

import com.sydalia.infra.performance.Timer;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.util.Hashtable;

import org.jdom.Element;

public class Request {
    public static final String REQUEST = "request";
    public static final String RESPONSE = "response";
    private Element m_inXml;
    private InputStream m_inStream;
    private Handler m_handler;
    private InputStream m_resultInputStream;

    public Request(Element inXml, 
                   Handler handler,
                   InputStream in) {
        m_handler = handler;
        m_inXml = inXml;
        m_inStream = in;
    }

    public Element invoke() {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        Element response = new Element(RESPONSE);

        // The id and type are echoed into both the returned element and the streamed tag
        // attributes, so each response can be matched to its request.
        String id = m_inXml.getAttributeValue("id");
        if (id != null) {
            attributes.put("id", id);
            response.setAttribute("id", id);
        }

        String type = m_inXml.getAttributeValue("type");
        if (type != null) {
            attributes.put("type", type);
            response.setAttribute("type", type);
        }

        // The opening tag is printed before handling and the closing tag after it, so anything the
        // request class or the error path streams lands inside the response element; both calls do
        // nothing outside streaming mode.
        m_handler.printElement(RESPONSE, true, attributes);
        
        handleRequest(id, type, response);

        m_handler.printElement(RESPONSE, false, null);

        return response;
    }

    private void handleRequest(String id, String type, Element response) {
        try {
            // A missing type is thrown inside the try so it is reported like any other failure, as
            // an error element in the response.
            if (type == null) {
                throw new InfraException(null, "type attribute must be set in request");
            }
            // Session handling runs before the request class is looked up, so a request naming a
            // session that does not exist yet gets it created before its work begins.
            handleSession();
            doWork(id, type, response);
        } catch(Exception e) {
            Exception reportedException = handleExceptionErrorCode(e);
            Element error = ExceptionHandler.logAndReturnXmlError(reportedException, RequestsLogger.getLogger());
            response.addContent(error);
            if (m_handler.isStreamingMode()) {
                try {
                    // A failure while streaming the error is ignored; the error element is still
                    // added to the returned response.
                    new XmlPrinter(error).print(m_handler.getStreamingOutput());
                } catch (Exception io) {
                }
            }
        }
    }

    private void handleSession() throws PssInternalException {
        GuiApi.handleSession(m_inXml);
    }

    private boolean needToChangeErrorCode(Exception e) {
        if (!(e instanceof PssInternalException)) {
            return true;
        }
        PssInternalException pssException = (PssInternalException)e;
        // Error number -1 is treated like an exception with no assigned code.
        if (pssException.getErrorNumber() == -1) {
            return true;
        }
        return false;
    }

    private Exception handleExceptionErrorCode(Exception e) {
        if (!needToChangeErrorCode(e)) {
            return e;
        }

        // Uncoded errors are wrapped under code 23000 with the original message in the internal
        // parameter; for example a NullPointerException with no message yields internal="(null)".
        InfraException requestsException = new InfraException(e, "error in request");
        requestsException.setErrorNumber(23000);
        String error = e.getMessage();
        if (error == null) {
            error = "(null)";
        }
        requestsException.setParameter("internal", error);
        return requestsException;
    }

    private void doWork(String id, 
                        String type, 
                        Element response) 
        throws PssInternalException {
        Class<? extends InterfaceRequestBinaryStream> neededClass = 
            m_handler.getClassNameForType(type);
        Object neededInstance;
        try {
            // The request class needs an accessible no-argument constructor; any failure here,
            // errors included, becomes an InfraException naming the class.
            neededInstance = neededClass.newInstance();
        } catch(Throwable e) {
            throw new InfraException(e, "unable to create instance of (" + neededClass.getName() + ")");
        }

        // Request classes implementing RequestExtendedDataInterface receive the handler, type and
        // id before they run.
        if (neededInstance instanceof RequestExtendedDataInterface) {
            RequestExtendedDataInterface rh = (RequestExtendedDataInterface)neededInstance;
            RequestExtendedData extended = new RequestExtendedData(m_handler, type, id);
            rh.setExtendedData(extended);
        }

        // The timer is named by the class's simple name; its time is logged only when the work
        // returns normally, since an exception skips logTime.
        Timer timer = new Timer(neededClass.getSimpleName());

        if (m_handler.isStreamingMode()) {
            handleStreamingRequest(neededInstance, neededClass);
        } else {
            handleXmlRequest(neededInstance, neededClass, response);
        }

        timer.logTime();
    }

    private void handleStreamingRequest(Object neededInstance,
                                        Class<? extends InterfaceRequestBinaryStream> neededClass) 
        throws PssInternalException {
        InterfaceRequestStreaming requestInstance;
        try {
            // A class served by a streaming handler must implement InterfaceRequestStreaming; a
            // failed cast is reported as an InfraException naming the class.
            requestInstance = (InterfaceRequestStreaming)neededInstance;
        } catch(Throwable e) {
            throw new InfraException(e, "error in casting for class (" + neededClass.getName() + ")");
        }
        try {
            requestInstance.writeStreamingResult(m_inXml, m_handler.getStreamingOutput());
            m_resultInputStream = requestInstance.getReturnedStream();
        } catch(Throwable e) {
            throw new InfraException(e, "exception in class (" + neededClass.getName() + ") error (" + e.getMessage() + ")"); 
        }
    }

    private void handleXmlRequest(Object neededInstance,
                                  Class<? extends InterfaceRequestBinaryStream> neededClass,
                                  Element response) 
        throws PssInternalException {
        InterfaceRequestXml requestInstance;
        try {
            requestInstance = (InterfaceRequestXml)neededInstance;
        } catch(Throwable e) {
            throw new InfraException(e, "error in casting for class (" + neededClass.getName() + ")");
        }
        try {
            // Classes that also implement InterfaceRequestXmlAndStream get the request's input
            // stream as well; plain XML classes get only the element.
            if (requestInstance instanceof InterfaceRequestXmlAndStream) {
                InterfaceRequestXmlAndStream requestInstanceAndStream = (InterfaceRequestXmlAndStream)requestInstance;
                requestInstanceAndStream.doWork(m_inXml, m_inStream, response);
            } else {
                requestInstance.doWork(m_inXml, response);
            }
            m_resultInputStream = requestInstance.getReturnedStream();
        } catch(Throwable e) {
            throw new InfraException(e, "exception in class (" + neededClass.getName() + ") error (" + e.getMessage() + ")"); 
        }
    }

    /**
     * Null unless a request class ran and returned a stream.
     */
    public InputStream getReturnedStream() {
        return m_resultInputStream;
    }
}
