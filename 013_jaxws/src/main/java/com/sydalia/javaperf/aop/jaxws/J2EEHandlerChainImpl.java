/*
 * Works on javax.xml.ws types for the aspects. It inserts a handler into a handler list or into a
 * Binding's chain, creates the HTTP and SOAP handlers, and tells binding kinds apart with
 * instanceof.
 */
package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.aop.J2EEHandlerChain;
import com.sydalia.javaperf.trace.Trace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.ws.Binding;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class J2EEHandlerChainImpl implements J2EEHandlerChain {

	private static final Trace trace = Trace.getInstance(J2EEHandlerChainImpl.class);

	// At most one handler of a given class is added, matched by class name. The result is true
	// when the handler was already present or was added. It is false for a null list or on an
	// exception, such as UnsupportedOperationException from an unmodifiable list.
	public boolean handlerChainInsert(Object obj, Object instHandler) {
		List<Handler> lst = (List<Handler>) obj;
		boolean i3found = false;
		try {

			if (lst == null)
				return false;
			String handlerClass = instHandler.getClass().getName();
			Iterator itr = lst.iterator();
			while (itr.hasNext()) {
				Handler handler = (Handler) itr.next();
				if (handler.getClass().getName().equals(handlerClass))
					i3found = true;
			}
			if (!i3found)
				lst.add((Handler) instHandler);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean addHandlerToBinding(Object obj, Object instHandler) {
		try {
			if (obj == null)
				return false;

			Binding binding = (Binding) obj;
			// The chain is written back with setHandlerChain, so the binding takes the change
			// whether it returned its own list or a copy. A null chain is replaced by a new list.
			List<Handler> chain = binding.getHandlerChain();

			if (chain == null)
				chain = new ArrayList<Handler>();
			handlerChainInsert(chain, instHandler);
			binding.setHandlerChain(chain);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Object getHTTPHandler() {
		return new HTTPJAXWSHandler();
	}

	public Object getSOAPHandler() {
		return new SOAPJAXWSHandler();
	}

	public boolean isSOAPBinding(Object binding) {
		return binding instanceof SOAPBinding;
	}

	public boolean isBinding(Object binding) {
		return binding instanceof Binding;
	}
}
