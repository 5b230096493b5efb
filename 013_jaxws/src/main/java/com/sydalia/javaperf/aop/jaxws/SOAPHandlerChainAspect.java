package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.log.util.IdentityWeakHashMap;

/**
 * PreInvoke/postinvoke instrument on the Binding's and Binding Provider's. NOTE:
 * we will only perform instrumention on SOAP bindings.
 */

public class SOAPHandlerChainAspect extends HandlerChainAspect {
	private static final Object INJECTED_HANDLER = new Object();
	/**
	 * Kept apart from the HTTP aspect's map, so the same chain can receive both a SOAP and an HTTP
	 * handler.
	 */
	private static final IdentityWeakHashMap handledChains = new IdentityWeakHashMap();

	protected Object getHandler() {
		return jhc.getSOAPHandler();
	}

	protected boolean appliesToBinding(Object binding) {
		// Only SOAP bindings get the SOAP handler; there is no package exclusion as in the HTTP
		// aspect.
		return jhc.isSOAPBinding(binding);
	}

	protected boolean addedToChain(Object handlerChain) {
		return handledChains.containsKey(handlerChain);
	}

	protected void markAdded(Object handlerChain) {
		handledChains.put(handlerChain, INJECTED_HANDLER);
	}

}
