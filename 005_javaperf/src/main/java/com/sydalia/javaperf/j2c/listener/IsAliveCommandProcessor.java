package com.sydalia.javaperf.j2c.listener;

import com.sydalia.shared.util.communication.ServerClassDataInterface;

import org.jdom.Document;

/**
 * This class handles requests for determining whether the collector is alive.
 *
 */
public class IsAliveCommandProcessor implements NotifierCommandProcessor {
    
    public static final String MSG_IS_ALIVE = "is-alive";
    
    /* (non-Javadoc)
     * @see com.sydalia.javaperf.j2c.listener.NotifierCommandProcessor#process(java.lang.String, com.sydalia.shared.util.communication.ServerClassDataInterface, org.jdom.Document)
     */
    public void process(final String requestId, final ServerClassDataInterface data, final Document input) throws Exception {
        // Replies success without reading the input, so any reply shows the collector is receiving
        // and dispatching requests.
        data.putXml(CollectorNotifier.getSuccessResponse());
    }
}
