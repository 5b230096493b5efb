/*
 * Builds a predefined-request XML that names a query file, query name and section under a
 * connection pool, sends it to the "pw-data-retrieve" service and hands the response document to
 * the subclass's processResults. invokeQuery is the entry point: it turns any communication
 * failure into an InfrastructureQueryException, while JDOMException from processResults reaches
 * the caller unchanged. The host name and port fields are filled only by findFocalPoint and take
 * no part in the query path itself.
 */
package com.sydalia.javaperf.integration.query;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Runs a predefined query of the i3 FocalPoint data retrieve service and hands the returned rowsets
 * to the subclass.
 */
public abstract class InfrastructureQuery {

    /**
     * Service name given to every ClientRequestor this class makes.
     */
    private static final String INDB = "pw-data-retrieve";

    private static final Trace trace = Trace.getInstance(InfrastructureQuery.class);

    private String connectionPool;
    private String predefinedQueryFileName;
    private String queryName;
    private String querySection;

    /**
     * Stay null and -1 until findFocalPoint reads the site configuration, and keep those values if
     * that read fails.
     */
    private String focalPointHostName = null;
    private int focalPointPort = -1;

    protected InfrastructureQuery(String predefinedQueryFileName, String queryName) {
        // The short form uses "hsql" as both the connection pool and the query section.
        this("hsql", predefinedQueryFileName, queryName, "hsql");
    }

    protected InfrastructureQuery(String connectionPool, String predefinedQueryFileName, String queryName, String querySection) {
        this.connectionPool = connectionPool;
        this.predefinedQueryFileName = predefinedQueryFileName;
        this.queryName = queryName;
        this.querySection = querySection;
    }

    public void invokeQuery() throws JDOMException, InfrastructureQueryException {
        // A null parameter array adds no parameters element to the request.
        invokeQuery(null);
    }

    /**
     * Queries i3 FocalPoint, then processes the results.
     */
    public void invokeQuery(QueryParameter[] params) throws JDOMException, InfrastructureQueryException {
        Document responseDoc;
        try {
            responseDoc = queryI3FocalPoint(params);
        } catch (CommunicationException e) {
            throw new InfrastructureQueryException("Unable to communicate with i3 FocalPoint", e);
        }
        processResults(responseDoc);
    }

    /**
     * Sends the predefined request with its parameters and returns the response document, whose root
     * holds the rowset elements.
     */
    protected Document queryI3FocalPoint(QueryParameter[] params) throws CommunicationException {
        Element request = new Element("predefined-request");
        request.setAttribute("file-name", predefinedQueryFileName);
        request.setAttribute("id", "1");
        request.setAttribute("name", queryName);
        request.setAttribute("section", querySection);
        // A null or empty array adds no parameters element.
        if (params != null && params.length > 0) {
            Element parameters = new Element("parameters");
            for (int i = 0; i < params.length; i++) {
                parameters.addContent(new Element("parameter").setAttribute("name", params[i].getName())
                        .setAttribute("value", params[i].getValue()));
            }
            request.addContent(parameters);
        }
        Element queries = new Element("queries");
        queries.setAttribute("connection-pool", connectionPool);
        queries.addContent(request);

        try {
            ClientData response = new ClientRequestor(INDB).sendAndReceive(new ClientData(new Document(queries)));
            Document result = null;
            // When the response carries no parsed XML, the failure is only logged at debug level
            // and the raw stream is parsed below instead.
            try {
                result = response.getReturnedXml();
            } catch (CommunicationException e) {
                trace.log(TraceLevel.DEBUG, "No xml returned for query " + queryName, e);
            }
            if (result == null) {
                SAXBuilder builder = new SAXBuilder();
                // the response is received remotely; do not resolve external entities
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                result = builder.build(response.getReturnedInputStream());
            }
            return result;
        } catch (CommunicationException e) {
            throw e;
        } catch (PssInternalException e) {
            throw new CommunicationException("Query " + queryName + " failed", e);
        } catch (Exception e) {
            throw new CommunicationException("Unable to read the results of query " + queryName, e);
        }
    }

    protected abstract void processResults(Document doc) throws JDOMException, InfrastructureQueryException;

    /**
     * Parses a time stamp of the results, such as "2020-01-31 13:05:00".
     */
    protected Date parseDate(String date) throws ParseException {
        // A new formatter on each call means no formatter is shared between threads; the text is
        // read in the JVM's default time zone, and text that does not parse throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
    }

    /**
     * Reads the address and port of i3 FocalPoint from the site configuration of this machine.
     */
    protected void findFocalPoint() {
        try {
            SiteConfigParms siteConfig = new SiteConfigParms();
            focalPointHostName = siteConfig.getI3FPServerAddress();
            focalPointPort = siteConfig.getI3FPServerPort();
        } catch (CommunicationException e) {
            trace.log(TraceLevel.ERROR, "Unable to find i3 FocalPoint", e);
        }
    }

    protected String getFocalPointHostName() {
        return focalPointHostName;
    }

    protected int getFocalPointPort() {
        return focalPointPort;
    }
}
