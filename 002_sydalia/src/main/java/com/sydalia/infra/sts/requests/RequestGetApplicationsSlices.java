/*
 * Reports each environment's slice size, using refreshed data from the shared slice-size manager.
 * Every map entry becomes one "environment" element under a single environments-slices element.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;
import java.util.Map;

import org.jdom.Element;

public class RequestGetApplicationsSlices implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE  	= "get-environments-slices";

    public static final String ENVIRONMENTS_SLICES = "environments-slices";
    public static final String ENVIRONMENT_ID  = "environment-id";
    public static final String ENVIRONMENT_SLICE_SIZE = "slice-size";

    @Override
    public void doWork(Element xmlIn, Element xmlOut) throws Throwable
    {
        Element environments = new Element(ENVIRONMENTS_SLICES);
        // The refreshing call reloads the map on each request rather than relying on a previously
        // loaded copy.
        Map<Integer, Integer> environmentsSlices = SliceSizeDataManager.getInstance().getSliceSizeListWithRefresh();

        // The entry 3 → 10, for example, becomes <environment environment-id="3"
        // slice-size="10"/>. Iteration order follows the map's key order.
        for (Integer environmentId : environmentsSlices.keySet())
        {
            Element enviromnment= new Element("environment");
            enviromnment.setAttribute(ENVIRONMENT_ID, environmentId.toString());
            enviromnment.setAttribute(ENVIRONMENT_SLICE_SIZE, environmentsSlices.get(environmentId).toString());
            environments.addContent(enviromnment);
        }
        
        xmlOut.addContent(environments);
    }

    @Override
	public InputStream getReturnedStream() throws Throwable { return null; }


}
