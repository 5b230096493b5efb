/*
 * Base for server classes that take one XML document and answer with another. serverClassFunction
 * reads the request document, passes it to the subclass's recieve, and stores the document it
 * returns as the reply. An exception from recieve propagates, and then no reply is stored.
 */
package com.sydalia.shared.util.sync.serialize;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import org.jdom.Document;

public abstract class ComXMLServer implements ServerClassInterface {

	protected abstract Document recieve(Document req) throws Exception;

	/**
	 * @see com.sydalia.shared.util.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.util.communication.ServerClassDataInterface)
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws Exception {
		Document req = data.getXml();

		// send the object for requested class implementation
		Document resp = recieve(req);

		// The reply is whatever recieve returned, with nothing added or checked.
		data.putXml(resp);
	}
}
