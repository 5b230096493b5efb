/*
 * Registers the request names this streaming handler accepts, pairing each name with the request
 * class that serves it in the table kept by ProgressHandler. isStreamingMode reports true
 * unconditionally. fillRequestsTable derives each of its six request classes once into static
 * fields shared by all instances, then registers every name on each call. Each handler instance
 * therefore ends up with the same six name-to-class entries.
 */
package com.sydalia.infra.sitemap;

import com.sydalia.infra.sitemap.requests.environments.RequestGetOriginalApplications;
import com.sydalia.infra.sitemap.requests.startpoint.RequestApplications;
import com.sydalia.infra.sitemap.requests.startpoint.RequestApplicationsFilterColumn;
import com.sydalia.infra.sitemap.requests.startpoint.RequestApplicationsSiteMap;
import com.sydalia.infra.sitemap.requests.startpoint.RequestInstances;
import com.sydalia.infra.sitemap.requests.startpoint.RequestInstancesFilterColumn;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerSiteMapStreaming extends ProgressHandler
{
    public static final String SERVICE_ID = "in-start-point";

    // Cached request classes, resolved lazily
    private static Class requestGetOriginalApplicationsClass = null;
    private static Class requestApplicationsClass = null;
    private static Class requestApplicationsFilterColumnClass = null;
    private static Class requestInstancesFilterColumnClass = null;
    private static Class requestInstancesClass = null;
    private static Class requestApplicationsSiteMapClass = null;

  	
    //========================================================================
    //
    //  Constructor
    //
    //========================================================================
    public HandlerSiteMapStreaming()
    throws PssInternalException
    {
        super();
    }

    //========================================================================
    //
    //  This method returns true if this request is streaming
    //
    //========================================================================
    public boolean isStreamingMode()
    {
        // No condition is checked, so every instance of this handler reports streaming mode.
        return true;
    }

    //========================================================================
    //
    //  This method fills the requests table, mapping each request name
    //  to its Request Class
    //
    //========================================================================
    protected void fillRequestsTable()
    throws PssInternalException
    {
    	// new X[0].getClass().getComponentType() yields the same Class object as X.class, so the
    	// cached value is identical whichever call first sets it; the null check only avoids
    	// deriving it again.
    	if (requestInstancesClass == null)
    		requestInstancesClass = new RequestInstances[0].getClass().getComponentType();
    	// addRequestType runs outside the null check, so the entry is added on every call even
    	// when the static field was already set by an earlier instance.
    	addRequestType("get-instances", requestInstancesClass);
		
    	if (requestInstancesFilterColumnClass == null)
    		requestInstancesFilterColumnClass = new RequestInstancesFilterColumn[0].getClass().getComponentType();
    	addRequestType("get-instances-filter-list", requestInstancesFilterColumnClass);
		
    	if (requestApplicationsClass == null)
    		requestApplicationsClass = new RequestApplications[0].getClass().getComponentType();
    	// Names that mention environments map to classes named for applications, so search by the
    	// request string rather than the class name when tracing a request.
    	addRequestType("get-environments", requestApplicationsClass);

		if (requestApplicationsSiteMapClass == null)
			requestApplicationsSiteMapClass = new RequestApplicationsSiteMap[0].getClass().getComponentType();
    	addRequestType("get-env-site-map", requestApplicationsSiteMapClass);

    	if (requestApplicationsFilterColumnClass == null)
    		requestApplicationsFilterColumnClass = new RequestApplicationsFilterColumn[0].getClass().getComponentType();
    	addRequestType("get-environments-filter-list", requestApplicationsFilterColumnClass);

    	if (requestGetOriginalApplicationsClass == null)
    		requestGetOriginalApplicationsClass = new RequestGetOriginalApplications[0].getClass().getComponentType();
    	// This is the only class registered here that comes from the environments package rather
    	// than startpoint.
    	addRequestType("get-admin-environments", requestGetOriginalApplicationsClass);

    }
}
