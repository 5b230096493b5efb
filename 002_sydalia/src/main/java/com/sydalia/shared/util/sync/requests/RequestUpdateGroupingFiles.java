/*
 * Handles the copy-grouping-files request by calling SyncFilesHandler.handleDimTables. The request
 * content is ignored, no reply element is written, and no stream is returned.
 */
package com.sydalia.shared.util.sync.requests;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.core.SyncFilesHandler;

import java.io.InputStream;

import org.jdom.Element;

public class RequestUpdateGroupingFiles implements InterfaceRequestXml {

	/**
	 * request code.
	 */
	public static final String REQUEST_CODE = "copy-grouping-files";

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Exception {
		return null;
	}

	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
	 */
	public void doWork(Element requestElem, Element returnedElem) throws Throwable {
		// The argument is fixed at false whatever the request holds.
		SyncFilesHandler.handleDimTables(false);
	}

}
