/*
 * Registers the single data-queue request name against RequestAddToDataQueue. The class is found
 * once through the component type of an empty array and kept in a static field shared by all
 * instances.
 */
package com.sydalia.infra.sts;

import com.sydalia.infra.sts.requests.RequestAddToDataQueue;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerStsSimpleInternal extends Handler {

    public static final String SERVICE_ID = "in-nrt-simple-internal";

    // Cached request class, resolved lazily on first use.
    private static Class addToDataQueueTypeCache;

    public HandlerStsSimpleInternal() throws PssInternalException {
    	
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.requests.Handler#fillRequestsTable()
     */
    protected void fillRequestsTable() throws PssInternalException {
        // The local copy is what gets registered, while the static field only spares the array
        // lookup on later calls.
        Class addToDataQueueType = addToDataQueueTypeCache;
        if (addToDataQueueType == null) {
            addToDataQueueType = new RequestAddToDataQueue[]{}.getClass().getComponentType();
            addToDataQueueTypeCache = addToDataQueueType;
        }
        // Without this entry the handler would register no request names at all.
        addRequestType("data-queue", addToDataQueueType);

    }

}
