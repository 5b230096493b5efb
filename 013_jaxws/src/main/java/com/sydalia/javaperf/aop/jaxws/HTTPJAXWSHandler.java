/*
 * Carries a color value across JAX-WS calls in an HTTP header named i3_header, acting as a logical
 * handler. The shared base decides the direction. Outbound calls made inside an exit point run
 * injectColor, which adds the header to the request-header map of the message context. Inbound
 * calls outside an exit point run extractColor, which reads the header and hands its value to
 * Logger as the incoming color. Exceptions in either direction are logged and not rethrown.
 */
package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.ws.handler.LogicalHandler;
import javax.xml.ws.handler.LogicalMessageContext;
import javax.xml.ws.handler.MessageContext;

/**
 * A Logical (HTTP) handler for JAXWS
 *
 */
public class HTTPJAXWSHandler extends PreciseJAXWSHandler implements LogicalHandler<LogicalMessageContext> {

	private static final String I3HEADER = "i3_header";
	private static final Trace trace = Trace.getInstance(HTTPJAXWSHandler.class);

	@Override
	public boolean handleFault(LogicalMessageContext lmc) {
		return super.handleFault0(lmc);
	}

	@Override
	public boolean handleMessage(LogicalMessageContext lmc) {
		return super.handleMessage0(lmc);
	}

	@Override
	public void close(MessageContext messagecontext) {
		super.close0(messagecontext);
	}

	@Override
	public void extractColor(MessageContext mc) {
		try {
			LogicalMessageContext lmc = (LogicalMessageContext) mc;
			// Header names keep whatever case the map holds, so each is lowercased before the
			// compare. The first match wins and the loop stops.
			Map<String, List<String>> headers = (Map<String, List<String>>) lmc.get(MessageContext.HTTP_REQUEST_HEADERS);
			if (headers != null) {
				Iterator<String> iter = headers.keySet().iterator();
				while (iter.hasNext()) {
					String headerName = iter.next();
					// prefix match, so longer header names carrying the color are accepted too
					if (headerName.toLowerCase().startsWith(I3HEADER)) {
						List<String> lst = headers.get(headerName);
						Logger.setIncomingColor(firstNonNull(lst));
						break;
					}
				}
			}
		} catch (Exception e) {
			trace.log(TraceLevel.WARNING, this, "Exception while extracting JaxWS color in HTTP Color injectot", e);
		}
	}

	@Override
	public void injectColor(MessageContext mc) {
		// With no color to send, no header is added and any existing map is left untouched.
		if (Logger.getOutgoingColor() == null)
			return;
		try {
			LogicalMessageContext lmc = (LogicalMessageContext) mc;
			boolean foundi3header = false;
			Map<String, List<String>> headers = (Map<String, List<String>>) lmc.get(MessageContext.HTTP_REQUEST_HEADERS);
			// When the context has no map yet, a new one is built here, which is why it must be
			// stored back into the context below.
			if (headers == null)
				headers = new HashMap<String, List<String>>();
			else {
				Iterator<String> iter = headers.keySet().iterator();
				while (iter.hasNext() && !foundi3header) {
					String headerName = iter.next();
					// This is an exact match, unlike the prefix match in extractColor. An existing
					// header of that name is kept and not overwritten.
					if (headerName.toLowerCase().equals(I3HEADER)) {
						foundi3header = true;
					}
				}
			}
			if (!foundi3header) {
				String color = Logger.getOutgoingColor();
				headers.put(I3HEADER, Collections.singletonList(color));
				lmc.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
				trace.log(TraceLevel.DEBUG, this, "After color injection. Color: " + color);
			}

		} catch (Throwable t) {
			trace.log(TraceLevel.WARNING, this, "Exception while injecting JaxWS color in HTTP Color injectot", t);
		}

	}

	/**
	 * Skips null entries: for example, [null, "abc"] gives "abc". An empty or all-null list gives
	 * null, which extractColor passes on to Logger as is.
	 */
	private static <T> String firstNonNull(List<T> lst) {
		Iterator<T> itr = lst.iterator();
		while (itr.hasNext()) {
			T elm = itr.next();
			if (elm != null)
				return elm.toString();
		}
		return null;
	}

}
