package com.sydalia.javaperf.j2c.listener;

import com.sydalia.api.sharedutil.utilities.XMLUtil;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class handles incoming notification requests and dispatches each one
 * to the command processor registered for its request ID.
 * 
 */
public class CollectorNotifier implements ServerClassInterface {

    private static Trace trace = Trace.getInstance(CollectorNotifier.class);

    private static final String REQUEST_ID_ATTR = "id";
    private static final String RESULT_TAG = "result";
    private static final String SUCCESS_VALUE = "success";
    private static final String RESPONSE_TAG = "response";
    
    private String requestId;
    
    /**
     * Maps each request ID to the processor that serves it. It is built once when the class loads,
     * so every request shares the same processor instances.
     */
    private static final Map commandProcessors;
    static {
        final Map tmp = new HashMap();
        tmp.put(MeasurementsCommandProcessor.MSG_MEASURMENTS_UPDATE, new MeasurementsCommandProcessor());
        tmp.put(IXPCommandProcessor.MSG_IXP_UPDATE, new IXPCommandProcessor());
        tmp.put(DynamicTypesCommandProcessor.MSG_DYNAMIC_TYPES_UPDATE, new DynamicTypesCommandProcessor());
        tmp.put(IsAliveCommandProcessor.MSG_IS_ALIVE, new IsAliveCommandProcessor());
        tmp.put(StatusCommandProcessor.MSG_GET_STATUSES, new StatusCommandProcessor());
        tmp.put("get-all-measurments", new AddMetricsCommandProcessor());
        tmp.put(RefreshJVMSettingsCommandProcessor.MSG_RESFRESH_CONFIG, new RefreshJVMSettingsCommandProcessor());
        tmp.put(J2cManagementProcessor.MSG_REQUEST_ID, new J2cManagementProcessor());
        // One adaptive processor serves three request IDs, which is why each processor receives
        // the request ID it was dispatched under.
        AdaptiveCommandProcessor tmpAdaptiveProcessor = new AdaptiveCommandProcessor();
        tmp.put("cancel-adaptive", tmpAdaptiveProcessor);
        tmp.put("set-and-run-adaptive", tmpAdaptiveProcessor);
        tmp.put("get-adaptive-status", tmpAdaptiveProcessor);
        // The map is read-only from here on, and any later put fails with
        // UnsupportedOperationException.
        commandProcessors = Collections.unmodifiableMap(tmp);
    }


    /* (non-Javadoc)
     * @see com.sydalia.shared.util.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.util.communication.ServerClassDataInterface)
     */
    public void serverClassFunction(final ServerClassDataInterface data) throws Exception {
        final Document input = data.getXml();
        final Element inputRoot = input.getRootElement();
        // The root's "id" attribute picks the processor. A missing attribute gives null, which
        // matches no entry and ends in the unrecognized-request error.
        this.requestId = inputRoot.getAttributeValue(REQUEST_ID_ATTR);
        // The outputter and the serialized message are only built when DEBUG tracing is on.
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            XMLOutputter outputter = XMLUtil.getNewXmlOutputter();
            trace.log(TraceLevel.DEBUG, "Recieve request: " + this.requestId);
            trace.log(TraceLevel.DEBUG, "Request message: " + outputter.outputString(inputRoot));
        }
        try {
            final NotifierCommandProcessor commandProcessor = (NotifierCommandProcessor) commandProcessors.get(this.requestId);
            if (commandProcessor == null) {
                throw new Exception("Unrecognized request ID.");
            }
            commandProcessor.process(this.requestId, data, input);
        } catch (Throwable t) {
            final Document response = getErrorResponse("Error processing request: " + this.requestId + "\n" + t.getClass().getName() + ": " + t.getMessage());
            trace.log(TraceLevel.ERROR, "Failed on request: " + this.requestId, t);
            data.putXml(response);
        }
    }
    
    /**
     * The function composes a success result document does it and returns it as the result.
     * @return - a success result document.
     */
    public static Document getSuccessResponse()  {
        // Produces <response><result>success</result></response>.
        Element root = new Element(RESPONSE_TAG);
        root.addContent(new Element(RESULT_TAG).setText(SUCCESS_VALUE));
        return new Document(root);
    }

    /**
     * The function composes a response document wrapping the given element and returns it.
     * @param response - the element to add to the response, may be null.
     * @return - the response document.
     */
    public static Document getResponse(Element response)  {
        // A null element yields an empty <response/> document.
        Element root = new Element(RESPONSE_TAG);
        if (response != null) {
            root.addContent(response);
        }
        return new Document(root);
    }
    
    /**
     * The function composes an error document and returns it.
     * @param msg - the error message to add to the error document.
     * @return - the error document.
     */
    public static Document getErrorResponse(String msg) {
        // Error documents use a "rowset" root holding an "error" with an empty "code", a different
        // shape from the "response" root of other replies.
        Element root = new Element("rowset");
        Element error = new Element("error");
        error.addContent(new Element("code").setText(""));
        error.addContent(new Element("description").setText(msg));
        root.addContent(error);
        return new Document(root);
    }
}
