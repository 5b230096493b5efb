/*
 * Decides, for the HTTP variant of the handler-chain injection, which bindings get the HTTP
 * handler and which chains already have it. A binding qualifies when the chain helper reports it
 * as a Binding and no class or interface in its hierarchy has a name starting with one of the
 * ignored package prefixes. That answer is cached per class. Chains that received the handler are
 * recorded, so the base class does not insert it again.
 */
package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.log.util.IdentityWeakHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * PreInvoke/postinvoke instrument on the Binding's and Binding Provider's. NOTE:
 * we will only perform instrumention on the type of Binding that we support;
 * bindings coming from the ignored packages are left alone.
 */

@SuppressWarnings({ "unchecked", "rawtypes" })
public class HTTPHandlerChainAspect extends HandlerChainAspect {
	private static final Object INJECTED_HANDLER = new Object();
	private static final IdentityWeakHashMap handledChains = new IdentityWeakHashMap();
	private static final Map bindingClasses = Collections.synchronizedMap(new HashMap());
	private static final String[] ignoredPackages = { "org.apache.cxf",
			"org.apache.openejb.server.cxf" };

	protected Object getHandler() {
		return jhc.getHTTPHandler();
	}

	protected boolean appliesToBinding(Object binding) {
		// The answer is cached per concrete class, so the hierarchy walk below runs once for each
		// class seen.
		Boolean isSupported = (Boolean) bindingClasses.get(binding.getClass());
		if (isSupported != null)
			return isSupported.booleanValue();

		isSupported = Boolean.valueOf(jhc.isBinding(binding)
				&& !inheritsFromPackages(binding.getClass(), ignoredPackages));
		bindingClasses.put(binding.getClass(), isSupported);
		return isSupported.booleanValue();
	}

	protected boolean addedToChain(Object handlerChain) {
		return handledChains.containsKey(handlerChain);
	}

	protected void markAdded(Object handlerChain) {
		handledChains.put(handlerChain, INJECTED_HANDLER);
	}

	// Does a plain prefix test on the full class name, then recurses into the superclass and each
	// interface. The null superclass reached above Object, or above an interface, ends that branch
	// with false.
	private static boolean inheritsFromPackages(Class cls, String[] packages) {
		if (cls == null)
			return false;

		String clsName = cls.getName();
		for (int i = 0; i < packages.length; i++) {
			if (clsName.startsWith(packages[i]))
				return true;
		}
		if (inheritsFromPackages(cls.getSuperclass(), packages))
			return true;
		Class[] interfaces = cls.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if (inheritsFromPackages(interfaces[i], packages))
				return true;
		}
		return false;
	}

}
