/*
 * Registers the main listener's immediate-answer requests under the service id
 * "in-main-simple-handler-with-user". These cover attach data and resource updates, proxy row
 * sets, main selection, server port updates, dispatcher queueing, relays to main, connection
 * checks, the application list and inventory requests. fillRequestsTable binds each request name
 * to a request class with the inherited addRequestType. Each class is cached in its own static
 * field, checked for null and set only once, so all instances share it. Each name is registered
 * exactly once within this handler, but "detach" is also registered by MainHandlerProgress with a
 * different class.
 */
package com.sydalia.infra.main;

import com.sydalia.infra.inventory.requests.InventoryRequest;
import com.sydalia.infra.main.requests.RequestCheckConnectionToMain;
import com.sydalia.infra.main.requests.RequestGetApplications;
import com.sydalia.infra.main.requests.RequestIsMainThread;
import com.sydalia.infra.main.requests.RequestProxiesAnyResourceView;
import com.sydalia.infra.main.requests.RequestProxiesRowSet;
import com.sydalia.infra.main.requests.RequestSetMain;
import com.sydalia.infra.main.requests.RequestUpdateResource;
import com.sydalia.infra.main.requests.RequestUpdateServerPort;
import com.sydalia.infra.main.requests.attach.RequestAttachGetProxyData;
import com.sydalia.infra.main.requests.attach.RequestAttachGetProxyUpdatesResources;
import com.sydalia.infra.main.requests.attach.RequestAttachUpdateSdkResources;
import com.sydalia.infra.main.requests.attach.RequestInternalDetach;
import com.sydalia.infra.main.requests.attach.RequestRelayToMainUpdate;
import com.sydalia.infra.main.requests.dispatch.RequestDispatcherQueueRequest;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * contain only simple request, that get answer immediately.
 */
public class MainHandlerSimple extends Handler {

    /**
     * The default service ID for this handler.
     */
    public static final String SERVICE_ID = "in-main-simple-handler-with-user";

    /**
     * Create an object of the handler.
     */
    public MainHandlerSimple() throws PssInternalException {
    }

    // classes that represent the requests that are handled here.
    private static Class requestSetMainClass;
    /**
     * One static field per registered request type; all are shared by every instance, and each is
     * set on the first fillRequestsTable call and reused after that.
     */
    private static Class requestInternalDetachClass;
    private static Class requestUpdateResourceClass;
    private static Class requestGetApplicationsClass;
    private static Class requestProxiesRowSetClass;
    private static Class requestDispatcherQueueRequestClass;
    private static Class requestCheckConnectionToMainClass;
    private static Class requestAttachGetProxyUpdatesResourcesClass;
    private static Class requestProxiesAnyResourceViewClass;
    private static Class requestRelayToMainUpdateClass;
    private static Class inventoryRequestClass;
    private static Class requestIsMainThreadClass;
    private static Class requestAttachUpdateSdkResourcesClass;
    private static Class requestUpdateServerPortClass;
    private static Class requestAttachGetProxyDataClass;

    /**
     * Put the request-to-functions table.
     */
    @Override
    protected void fillRequestsTable() throws PssInternalException {
        // Each block follows the same two steps: set the cached class if it is still null, then
        // register it under its request name.
        if (requestAttachGetProxyDataClass == null) {
            requestAttachGetProxyDataClass = RequestAttachGetProxyData.class;
        }
        addRequestType("attach-get-proxy-data",
                requestAttachGetProxyDataClass);

        if (requestSetMainClass == null) {
            requestSetMainClass = RequestSetMain.class;
        }
        addRequestType("set-main", requestSetMainClass);

        if (requestProxiesRowSetClass == null) {
            requestProxiesRowSetClass = RequestProxiesRowSet.class;
        }
        addRequestType("get-proxies-rowset",
                requestProxiesRowSetClass);

        if (requestInternalDetachClass == null) {
            requestInternalDetachClass = RequestInternalDetach.class;
        }
        // Here "detach" maps to RequestInternalDetach, while the progress handler maps the same
        // name to RequestDetach; a request reaches one or the other depending on the service id it
        // is addressed to.
        addRequestType("detach",
                requestInternalDetachClass);

        if (requestIsMainThreadClass == null) {
            requestIsMainThreadClass = RequestIsMainThread.class;
        }
        addRequestType("is-main-thread",
                requestIsMainThreadClass);

        if (inventoryRequestClass == null) {
            inventoryRequestClass = InventoryRequest.class;
        }
        // This is the only registered class taken from the inventory package rather than the main
        // requests packages; its request name carries the "in-" prefix that the service ids here
        // also use.
        addRequestType("in-inventory-request", inventoryRequestClass);

        if (requestUpdateServerPortClass == null) {
            requestUpdateServerPortClass = RequestUpdateServerPort.class;
        }
        addRequestType("update-server-port",
                requestUpdateServerPortClass);

        if (requestUpdateResourceClass == null) {
            requestUpdateResourceClass = RequestUpdateResource.class;
        }
        // The request name says "ui-resource" but the class is RequestUpdateResource, so callers
        // must send "update-ui-resource" to reach it.
        addRequestType("update-ui-resource",
                requestUpdateResourceClass);

        if (requestAttachGetProxyUpdatesResourcesClass == null) {
            requestAttachGetProxyUpdatesResourcesClass = RequestAttachGetProxyUpdatesResources.class;
        }
        addRequestType("attach-get-proxy-updates-resources",
                requestAttachGetProxyUpdatesResourcesClass);

        if (requestAttachUpdateSdkResourcesClass == null) {
            requestAttachUpdateSdkResourcesClass = RequestAttachUpdateSdkResources.class;
        }
        // The name "attach-updates-proxy-sdk-resources" differs in wording from the class
        // RequestAttachUpdateSdkResources; requests are matched by the name string only.
        addRequestType("attach-updates-proxy-sdk-resources",
                requestAttachUpdateSdkResourcesClass);

        if (requestDispatcherQueueRequestClass == null) {
            requestDispatcherQueueRequestClass = RequestDispatcherQueueRequest.class;
        }
        // The dispatcher's queued requests are registered here, in the immediate-answer handler,
        // under "request-dispatcher-queued".
        addRequestType("request-dispatcher-queued",
                requestDispatcherQueueRequestClass);

        if (requestRelayToMainUpdateClass == null) {
            requestRelayToMainUpdateClass = RequestRelayToMainUpdate.class;
        }
        addRequestType("request-relay-to-main-update",
                requestRelayToMainUpdateClass);

        if (requestProxiesAnyResourceViewClass == null) {
            requestProxiesAnyResourceViewClass = RequestProxiesAnyResourceView.class;
        }
        // This name differs from "get-proxies-rowset" only by its suffix, and the two go to
        // separate classes, so callers must use the exact string.
        addRequestType("get-proxies-rowset-any-resource",
                requestProxiesAnyResourceViewClass);

        if (requestCheckConnectionToMainClass == null) {
            requestCheckConnectionToMainClass = RequestCheckConnectionToMain.class;
        }
        addRequestType("check-connection-to-main",
                requestCheckConnectionToMainClass);

        if (requestGetApplicationsClass == null) {
            requestGetApplicationsClass = RequestGetApplications.class;
        }
        // This is the last registration; the method returns without further work, so a new request
        // type must be added here to be recognised by this handler.
        addRequestType("get-applications-list",
                requestGetApplicationsClass);

    }

}
