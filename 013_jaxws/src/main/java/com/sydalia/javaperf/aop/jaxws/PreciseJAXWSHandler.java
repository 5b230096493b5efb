/*
 * Shared message logic for the HTTP and SOAP handlers. When coloring is enabled, outbound messages
 * sent inside an exit point get the color injected, and inbound messages outside one have it
 * extracted. All three callbacks return true, so message processing continues.
 */
package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;

import javax.xml.ws.handler.MessageContext;

public abstract class PreciseJAXWSHandler {

	public boolean handleMessage0(MessageContext lmc) {
		if (!SmartlinkManager.isColoringEnabled())
			return true;

		boolean outbound = (Boolean) lmc.get("javax.xml.ws.handler.message.outbound");
		if (outbound && Logger.isInsideExitPoint()) {
			injectColor(lmc);
		} else if (!outbound && !Logger.isInsideExitPoint()) {
			extractColor(lmc);
		}
		return true;
	}

	public boolean handleFault0(MessageContext context) {
		return true;
	}

	public void close0(MessageContext messagecontext) {
	}
	
        public abstract void injectColor (MessageContext mc);
        
        public abstract void extractColor (MessageContext mc);

}
