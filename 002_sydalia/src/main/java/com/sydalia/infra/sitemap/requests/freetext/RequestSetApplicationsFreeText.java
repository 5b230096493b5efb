/*
 * Updates environment free text columns for a batch of environments in one request. It reads the
 * mandatory environments element and verifies permission on those environments. It then joins
 * their values into one shared parameter and runs one update query for each of the five free text
 * columns.
 */
package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request to set one or more free texts for an environment, by using one request for all.
 */
public class RequestSetApplicationsFreeText implements InterfaceRequestXml 
{
	/** Name of the request type. */
	public static final String REQUEST_TYPE = "set-environment-free-text";
	
	/** The environments container element name. */
	public static final String ENVIRONMENTS = "environments";

	/** {@inheritDoc} */
	public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable 
	{
		// A request without an environments element fails here, before any permission check or
		// update.
		Element environments = XmlUtility.getChildMandatory(xmlRequest, ENVIRONMENTS);
		// Permission is verified before any query parameter is built, so no update runs ahead of
		// the check.
		FreeTextColumns.verifyPermission(xmlRequest, ResourceTypeEnvironment.getInstance(), environments);
				
        Parameters queryParameters = new Parameters();
        // One Parameters object is shared by all five setFreeText calls, so every column update
        // targets the same joined environment list.
        queryParameters.setParameter(ENVIRONMENTS, FreeTextColumns.getConcatenatedValues(environments));
        // Each call pairs a request column name with the update query for that column, from
        // FREE_TEXT1 to FREE_TEXT5.
        FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
				"ENVIRONMENT_FREE_TEXT1", "UpdateEnvironmentFreeText1");
        FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
				"ENVIRONMENT_FREE_TEXT2", "UpdateEnvironmentFreeText2");
        FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
				"ENVIRONMENT_FREE_TEXT3", "UpdateEnvironmentFreeText3");
        FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
				"ENVIRONMENT_FREE_TEXT4", "UpdateEnvironmentFreeText4");
        FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
				"ENVIRONMENT_FREE_TEXT5", "UpdateEnvironmentFreeText5");
	}
	
	/** @return Null. */
	public InputStream getReturnedStream() throws Throwable
	{		
		// Returns null because results are written into xmlResponse.
		return null;
	}
}
