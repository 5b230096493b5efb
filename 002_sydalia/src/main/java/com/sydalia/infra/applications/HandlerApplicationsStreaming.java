/*
 * Registers the five request types of the streaming applications service (instances, adoptable
 * instances, SLA types, SLAs by type and locations) and overrides isStreamingMode to return true.
 * fillRequestsTable uses the same read-cache, resolve-if-null, addRequestType steps as the simple
 * handler, but with its own static fields.
 */
package com.sydalia.infra.applications;

import com.sydalia.infra.applications.requests.install.RequestGetAdoptableInstances;
import com.sydalia.infra.applications.requests.install.RequestGetInstances;
import com.sydalia.infra.applications.requests.locations.RequestGetLocations;
import com.sydalia.infra.applications.requests.sla.RequestGetSlaTypes;
import com.sydalia.infra.applications.requests.sla.RequestGetSlasByType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerApplicationsStreaming extends Handler {

	/**
	 * "streaming" makes SERVICE_ID "in-applications-streaming", a compile-time constant like the
	 * simple handler's.
	 */
	private static final String suffix = "streaming";
    public static final String SERVICE_ID = "in-applications-" + suffix;
	
	// request classes, resolved lazily in fillRequestsTable
	private static Class requestGetInstancesClass;
	private static Class requestGetAdoptableInstancesClass;
	private static Class requestGetSlaTypesClass;
	private static Class requestGetSlasByTypeClass;
	private static Class requestGetLocationsClass;
	
    public HandlerApplicationsStreaming() throws PssInternalException {
    }
    
    /**
     * Returns true with no condition; apart from its names and service id, this is the only way
     * this handler differs from the simple one.
     */
    @Override
    public boolean isStreamingMode() {
        return true;
    }

	protected void fillRequestsTable() throws PssInternalException {
		// None of the names registered here, such as get-locations or get-sla-types, repeats one
		// of the thirty in the simple handler, which uses the singular get-location and get-sla.
		Class clazz = requestGetInstancesClass;
        if (clazz == null)
        {
	    	clazz = new RequestGetInstances[0].getClass().getComponentType();
	    	requestGetInstancesClass = clazz;
        }
        addRequestType("get-instances", clazz);

        clazz = requestGetAdoptableInstancesClass;
        if (clazz == null)
        {
	    	clazz = new RequestGetAdoptableInstances[0].getClass().getComponentType();
	    	requestGetAdoptableInstancesClass = clazz;
        }
        addRequestType("get-adoptable-instances", clazz);
        clazz = requestGetSlaTypesClass;
        if (clazz == null)
        {
	    	clazz = new RequestGetSlaTypes[0].getClass().getComponentType();
	    	requestGetSlaTypesClass = clazz;
        }
        addRequestType("get-sla-types", clazz);
        clazz = requestGetSlasByTypeClass;
        if (clazz == null)
        {
	    	clazz = new RequestGetSlasByType[0].getClass().getComponentType();
	    	requestGetSlasByTypeClass = clazz;
        }
        addRequestType("get-slas-by-type", clazz);
        clazz = requestGetLocationsClass;
        if (clazz == null)
        {
	    	clazz = new RequestGetLocations[0].getClass().getComponentType();
	    	requestGetLocationsClass = clazz;
        }
        addRequestType("get-locations", clazz);
	}
}
