/*
 * Answers the get-summary-level request for either an environment or an apptier. The id element
 * found in the request picks the predefined query, the id is bound as an integer, and the query
 * runs through InfraQueriesBuilder. The returned root is checked for errors and then moved into
 * the response.
 */
package com.sydalia.infra.sitemap.requests;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.InputStream;
import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A request to get the summary level of an environment or an apptier.
 */
public class RequestGetSummaryLevel implements InterfaceRequestXml 
{
	/** Name of the request type. */
	public static final String REQUEST_TYPE = "get-summary-level";
	
	/** Name of file with queries. */	
	public static final String QUERY_FILE = "ps_pw_predefined_queries.xml";

	public void doWork(Element request, Element response) throws Throwable
	{
		// environment-id wins: when both ids are present, apptier-id is never read.
		Element environmentID = request.getChild("environment-id");
		LinkedList<BindVariable> bindList = new LinkedList<BindVariable>();
		String queryName;
		if (environmentID == null)
		{
			environmentID = request.getChild("apptier-id");
			if (environmentID == null)
			{
				// Neither id present, so the request fails before any query is built and the
				// response stays empty.
				throw new InfraException (null, "Invalid request,environment-id or apptier-id are expected");
			}
			queryName = "ApptierSummaryLevelQuery";	
		} else {
			queryName = "EnvironmentSummaryLevelQuery";
		}
		// The same id text fills both bind positions, so apptier-id 7 binds 7 at position 1 and 7
		// at position 2.
		bindList.add(new BindVariable(1, environmentID.getText(),"integer"));
		bindList.add(new BindVariable(2, environmentID.getText(),"integer"));
		InfraQueriesBuilder queriesBuilder = new InfraQueriesBuilder("pw", true);
        queriesBuilder.addPredefinedInfra(queryName, queryName, QUERY_FILE, null, null, bindList);
        Document document = queriesBuilder.runRequestInFocal();
        Element root = document.getRootElement();
        // The returned root is checked for errors before it is attached to the response.
        XmlAnswer.checkNoErrorAllLevels(root);
		// A JDOM element that still has a parent cannot be added elsewhere, so the root must be
		// detached before addContent.
		root.detach();
		response.addContent(root);
	}
	
	/**
	 * Returns null because the whole result travels in the response element.
	 */
	public InputStream getReturnedStream() throws Throwable
	{		
		return null;
	}
}
