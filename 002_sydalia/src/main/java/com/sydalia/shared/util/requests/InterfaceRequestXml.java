package com.sydalia.shared.util.requests;

import org.jdom.Element;

/**
 * A request that answers with xml: doWork reads the request element and adds its answer to the
 * response element.
 */
public interface InterfaceRequestXml extends InterfaceRequestBinaryStream {

	/**
	 * The caller supplies the response element; doWork adds to it rather than making one.
	 */
	public void doWork(Element request, Element response) throws Throwable;
}
