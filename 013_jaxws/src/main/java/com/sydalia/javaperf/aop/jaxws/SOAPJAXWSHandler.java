/*
 * Carries the color across JAX-WS calls in a SOAP header element named i3_header in its own
 * namespace, acting as a SOAP handler whose header set announces that element to the runtime.
 * Through the shared base, outbound messages get the element added to the envelope header. Inbound
 * messages have its text read and handed to Logger as the incoming color. Exceptions are logged at
 * ERROR and not rethrown.
 */
package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * A SOAP handler for JAXWS
 *
 */
public class SOAPJAXWSHandler extends PreciseJAXWSHandler implements SOAPHandler<SOAPMessageContext> {

	private static final QName PRECISE_HEADER = new QName("http://javaperf.sydalia.com", "i3_header");
	private static final Set<QName> PRECISE_HEADERS;
	static {
		Set<QName> headers = new HashSet<QName>();
		headers.add(PRECISE_HEADER);
		PRECISE_HEADERS = Collections.unmodifiableSet(headers);
	}

	private static final Trace trace = Trace.getInstance(SOAPJAXWSHandler.class);

	@Override
	public Set<QName> getHeaders() {
		// The same unmodifiable one-element set is returned on every call, naming the only header
		// this handler declares it processes.
		return PRECISE_HEADERS;
	}

	@Override
	public void close(MessageContext messagecontext) {
		super.close0(messagecontext);
	}

	@Override
	public boolean handleFault(SOAPMessageContext lmc) {
		return super.handleFault0(lmc);
	}

	@Override
	public boolean handleMessage(SOAPMessageContext lmc) {
		return super.handleMessage0(lmc);
	}

	@Override
	public void injectColor(MessageContext mc) {
		if (Logger.getOutgoingColor() == null)
			return;
		SOAPMessageContext smc = (SOAPMessageContext) mc;
		try {
			SOAPEnvelope env = smc.getMessage().getSOAPPart().getEnvelope();
			SOAPHeader header = env.getHeader();
			// A message without a header section gets one here, so the element can be added below.
			if (header == null) {
				header = env.addHeader();
			}

			// The name is built from the QName's local part and namespace with the prefix precise.
			// extractColor builds the same name for its lookup.
			Name preciseHeaderName = env.createName(PRECISE_HEADER.getLocalPart(), "precise", PRECISE_HEADER.getNamespaceURI());
			Iterator preciseHeadersItr = header.getChildElements(preciseHeaderName);
			// An element that is already present is left as is, so a color added earlier is
			// neither duplicated nor replaced.
			if ((preciseHeadersItr != null) && (preciseHeadersItr.hasNext())) {
				return; // already existing
			}

			SOAPHeaderElement preciseHeader = header.addHeaderElement(preciseHeaderName);
			// With mustUnderstand false, a receiver without this handler processes the message
			// instead of faulting on the unknown header.
			preciseHeader.setMustUnderstand(false);
			preciseHeader.addTextNode(Logger.getOutgoingColor());

		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Error while injecting color in Jax WS SOAP handler", e);
		}
	}

	@Override
	public void extractColor(MessageContext mc) {
		SOAPMessageContext smc = (SOAPMessageContext) mc;
		try {
			SOAPEnvelope env = smc.getMessage().getSOAPPart().getEnvelope();
			SOAPHeader header = env.getHeader();
			if (header == null) {
				return;
			}

			Name preciseHeaderName = env.createName(PRECISE_HEADER.getLocalPart(), "precise", PRECISE_HEADER.getNamespaceURI());
			Iterator preciseHeadersItr = header.getChildElements(preciseHeaderName);
			if ((preciseHeadersItr == null) || (!preciseHeadersItr.hasNext()))
				return;

			// Only the first matching element is read; any further ones are ignored.
			SOAPHeaderElement preciseHeader = (SOAPHeaderElement) preciseHeadersItr.next();

			String color = preciseHeader.getValue();

			// Surrounding whitespace is trimmed. A missing or blank value leaves the incoming
			// color as it was.
			if ((color != null) && (color.trim().length() != 0))
				Logger.setIncomingColor(color.trim());

		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Error while injecting color in Jax WS SOAP handler", e);
		}
	}
}
