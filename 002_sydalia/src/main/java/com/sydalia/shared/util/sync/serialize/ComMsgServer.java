package com.sydalia.shared.util.sync.serialize;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Base for servers exchanging serialized objects. The request root is decoded and passed to
 * recieve, and the result is encoded back as the reply.
 */
public abstract class ComMsgServer implements ServerClassInterface {

	protected abstract Object recieve(Object msg) throws Exception;

	/**
	 * @see com.sydalia.shared.util.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.util.communication.ServerClassDataInterface)
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws Exception {
		Document inDoc = data.getXml();
		// Create the message.
		Object msg = ClassFactoryHelper.decode(inDoc.getRootElement(), false);

		// send the object for requested class implementation
		Object resp = recieve(msg);

		// handle the returned xml to stream
		Element e = ClassFactoryHelper.encode(resp, false);
		// The reply replaces the request document; exceptions from decoding or recieve propagate
		// before any reply is set.
		Document outDoc = new Document(e);
		data.putXml(outDoc);

	}
}
