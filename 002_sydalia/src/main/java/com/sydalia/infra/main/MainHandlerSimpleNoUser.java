package com.sydalia.infra.main;

import com.sydalia.infra.main.requests.installer.RequestVerifyMainReady;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * the main listener handler listener in case no user exists in config.xml
 * if user exists, use the main's regular prime handler
 */
public class MainHandlerSimpleNoUser extends Handler {

    /**
     * The default service ID for this handler.
     */
    public static final String SERVICE_ID = "in-main-simple-handler";
    /**
     * This is the only request this handler accepts; any other request name has no entry in its
     * table.
     */
    private static Class requestVerifyMainReadyClass;

    /**
     * Create an object of the handler.
     */
    public MainHandlerSimpleNoUser() throws PssInternalException {
    }


    /**
     * Put the request-to-functions table.
     */
    @Override
    protected void fillRequestsTable() throws PssInternalException {
        // The field is static, so the class reference is set once and shared by all instances.
        if (requestVerifyMainReadyClass == null) {
            requestVerifyMainReadyClass = RequestVerifyMainReady.class;
        }
        addRequestType("verify-main-ready",
                requestVerifyMainReadyClass);

    }

}
