/*
 * Registers the request types served under the service id in-thin-simple, mapping five request
 * names to their request classes through the Handler base's addRequestType. Each class comes from
 * the component type of an empty array of that class, which yields the class itself. It is cached
 * in a static field, so later calls reuse it.
 */
package com.sydalia.infra.thin;

import com.sydalia.infra.thin.requests.RequestClearQueue;
import com.sydalia.infra.thin.requests.RequestGetSslStatus;
import com.sydalia.infra.thin.requests.RequestThinDeployment;
import com.sydalia.infra.thin.requests.RequestThinGetAvailableInstances;
import com.sydalia.infra.thin.requests.RequestThinInformOnSsl;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class ThinHandlerSimple extends Handler {


	/**
	 * Identifier of this handler's service.
	 */
	public static final String SERVICE_ID = "in-thin-simple";
	
	private static Class requestThinInformOnSslClass;
	private static Class requestGetSslStatusClass;
	private static Class requestClearQueueClass;
	private static Class requestThinGetAvailableInstancesClass;
	private static Class requestThinDeploymentClass;


	/**
	 * Does nothing beyond the Handler constructor it implicitly calls.
	 */
	public ThinHandlerSimple() throws PssInternalException {

	}

	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.requests.Handler#fillRequestsTable()
	 */
	protected void fillRequestsTable() throws PssInternalException {
		// Each block checks its cache field, fills it on first use, then binds a request name to
		// the class; the names are registered exactly as written, including informer-on-ssl for
		// RequestThinInformOnSsl.
		Class clazz;

		//---- Thin deployment
		clazz = requestThinDeploymentClass;
		if (clazz == null) {
			clazz = (requestThinDeploymentClass = (new RequestThinDeployment[0]).getClass().getComponentType());
		}
		addRequestType("thin-deployment", clazz);
				
		//---- Get available instances request
		clazz = requestThinGetAvailableInstancesClass;
		if (clazz == null) {
			clazz = (requestThinGetAvailableInstancesClass = (new RequestThinGetAvailableInstances[0]).getClass().getComponentType());
		}
		addRequestType("get-available-instances", clazz);
		
		//---- Clear queue request
		clazz = requestClearQueueClass;
		if (clazz == null) {
			clazz = (requestClearQueueClass = (new RequestClearQueue[0]).getClass().getComponentType());
		}		
		addRequestType("clear-queue", clazz);	 
	
		//---- Get SSL status
		clazz = requestGetSslStatusClass;
		if (clazz == null) {
			clazz = (requestGetSslStatusClass = (new RequestGetSslStatus[0]).getClass().getComponentType());
		}		
		addRequestType("get-ssl-status", clazz);	
		
		//---- inform on SSL
		clazz = requestThinInformOnSslClass;
		if (clazz == null) {
			clazz = (requestThinInformOnSslClass = (new RequestThinInformOnSsl[0]).getClass().getComponentType());
		}		
		addRequestType("informer-on-ssl", clazz);	
	}
	
}
