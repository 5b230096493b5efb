/*
 * Answers an XML request by reading its technology child, binding that text as the tech_code
 * parameter of a named database query, and appending the query result to the response element.
 * Subclasses supply only the query name and queries file, and doWork does the rest. Output travels
 * in the response element, not in a stream.
 */
package com.sydalia.infra.sitemap.requests.sla;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public abstract class RequestGetByTechnology implements InterfaceRequestXml {
    public static final String TECHNOLOGY = "technology";

    abstract protected String getQueryName();

    abstract protected String getQueriesFile();

    public void doWork(Element request, Element response) throws PssInternalException {
        String queryName = null;
        String queryFile = null;
        Parameters queryParameters = new Parameters();
        Element technology = request.getChild(TECHNOLOGY);

        if (technology == null) {
            // With no technology element there is no code to bind, so the request fails before any
            // query runs.
            throw new InfraException(null, "missing technology element in request");
        }

        queryName = getQueryName();
        queryFile = getQueriesFile();

        //-- technology code
        queryParameters.setParameter("tech_code", technology.getText());

        // run query
        Element answer;
        try {
            answer = I3DbQuery.runAndCheck(queryName, queryFile, queryParameters);
        } catch (Exception e) {
            throw new InfraException(e, "Error executing query '" + getQueryName() + "'");
        }
        // A JDOM element can have only one parent, so the answer is detached before being added to
        // the response.
        response.addContent(answer.detach());

    }

    public InputStream getReturnedStream() {
        // This class doesn't generate output by a stream.
        return null;
    }

}
