package com.sydalia.shared.util.requests;

import java.io.InputStream;

import org.jdom.Element;

/**
 * An xml request that also reads the binary stream sent after the request.
 */
public interface InterfaceRequestXmlAndStream extends InterfaceRequestXml {

	/**
	 * in is the binary stream sent after the request element. The inherited two-argument doWork
	 * must still be implemented.
	 */
	public void doWork(Element request, InputStream in, Element response) throws Throwable;
}
