/*
 * Updates the criticality and free text columns of a batch of instances in one request. The
 * instances element is mandatory. Permission is verified on it, and each listed id is checked with
 * EntityInstance.verifyInstanceExists. One shared parameter holding the joined instance values
 * then feeds an update query for each column.
 */
package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request to set one or more free texts for an instance, by using one request for all.
 */
public class RequestSetInstanceFreeText implements InterfaceRequestXml 
{

	/** Name of the request type. */
	public static final String REQUEST_TYPE = "set-instance-free-text";

	/** The instances container element name. */
	private static final String INSTANCES = "instances";
	
	/** {@inheritDoc} */
	public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable 
	{
		Element instances = XmlUtility.getChildMandatory(xmlRequest, INSTANCES);
		// Permission is checked before the existence checks and before any update.
		FreeTextColumns.verifyPermission(xmlRequest, ResourceTypeInstance.getInstance(), instances);
				
		// Every id is checked before the first update runs, so an id that fails the check stops
		// the request with nothing updated.
		for (int id : FreeTextColumns.getIds(instances)) 
		{
			EntityInstance.verifyInstanceExists(id, true, false);
		}
		
        Parameters queryParameters = new Parameters();
        // The same Parameters object carries the joined instance list to all five updates.
        queryParameters.setParameter(INSTANCES, FreeTextColumns.getConcatenatedValues(instances));
	    // The CODE column holds criticality, so it maps to UpdateInstanceCriticality rather than a
	    // free text query.
	    FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
				"CODE", "UpdateInstanceCriticality");
	    FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
	    		"INSTANCE_FREE_TEXT1", "UpdateInstanceFreeText1");
	    FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
	    		"INSTANCE_FREE_TEXT2", "UpdateInstanceFreeText2");
	    FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
	    		"INSTANCE_FREE_TEXT3", "UpdateInstanceFreeText3");
	    FreeTextColumns.setFreeText(xmlRequest, xmlResponse, queryParameters,
	    		"INSTANCE_FREE_TEXT4", "UpdateInstanceFreeText4");
	}
	
	/** @return Null. */
	public InputStream getReturnedStream() throws Throwable
	{
		// Returns null because results are written into xmlResponse.
		return null;
	}
}
