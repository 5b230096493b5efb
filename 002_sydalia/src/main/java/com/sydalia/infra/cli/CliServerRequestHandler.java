/*
 * Registers three request names, get-crypt-keys, check-cli and get-ui-resources, against their
 * request classes in the inherited Handler table when fillRequestsTable runs. Each class is looked
 * up once and kept in a static field that all instances share.
 */
package com.sydalia.infra.cli;

import com.sydalia.infra.cli.requests.RequestCheckCli;
import com.sydalia.infra.cli.requests.RequestGetSecurityKeys;
import com.sydalia.infra.cli.requests.RequestUiResources;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class CliServerRequestHandler extends Handler {
	public static final String SERVICE_ID = "in-server-security-handler";
	
	public CliServerRequestHandler() throws PssInternalException {
	}
	
	/**
	 * Shared by all instances; each starts null and is set the first time fillRequestsTable needs
	 * it.
	 */
	private static Class requestUiResourcesClass = null;
	private static Class requestCheckCliClass = null;
	private static Class requestGetSecurityKeysClass = null;

    protected void fillRequestsTable() throws PssInternalException {
    	Class requestGetSecurityKeysClassDisposable = requestGetSecurityKeysClass;
    	if (requestGetSecurityKeysClassDisposable == null) {
    		// The component type of a zero-length RequestGetSecurityKeys array is the
    		// RequestGetSecurityKeys class itself.
    		requestGetSecurityKeysClassDisposable = new RequestGetSecurityKeys[0].getClass().getComponentType();
    		requestGetSecurityKeysClass = requestGetSecurityKeysClassDisposable;
    	}
        // The local copy is registered; after the branch above, it and the field hold the same
        // class.
        addRequestType("get-crypt-keys", requestGetSecurityKeysClassDisposable);
        
    	// The two blocks below repeat the same lookup for check-cli and get-ui-resources.
    	Class requestCheckCliClassDisposable = requestCheckCliClass;
    	if (requestCheckCliClassDisposable == null) {
    		requestCheckCliClassDisposable = new RequestCheckCli[0].getClass().getComponentType();
    		requestCheckCliClass = requestCheckCliClassDisposable;
    	}

    	addRequestType("check-cli", requestCheckCliClassDisposable);
    	
    	Class requestUiResourcesClassDisposable = requestUiResourcesClass;
    	if (requestUiResourcesClassDisposable == null) {
    		requestUiResourcesClassDisposable = new RequestUiResources[0].getClass().getComponentType();
    		requestUiResourcesClass = requestUiResourcesClassDisposable;
    	}
        addRequestType("get-ui-resources", requestUiResourcesClassDisposable);
    }
}
