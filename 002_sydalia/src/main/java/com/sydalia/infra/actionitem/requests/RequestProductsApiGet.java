/*
 * Loads action-item data for the request through an ActionItemManager built from it and writes
 * that data into the response element; getReturnedStream gives null, so no separate stream is
 * returned.
 */
package com.sydalia.infra.actionitem.requests;

import com.sydalia.shared.util.actionitem.ActionItemManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * This class is responsible for handling the "products-api-get" request.
 * 
 */
public class RequestProductsApiGet implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "products-api-get";
	
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	public void doWork(Element request, Element response) throws Throwable {
		new ActionItemManager(request).loadAndDump(request, response);
	}

}
