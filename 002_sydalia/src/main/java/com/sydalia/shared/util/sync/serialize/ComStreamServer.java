package com.sydalia.shared.util.sync.serialize;

import com.sydalia.shared.loader.LoadBuilder;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import org.jdom.Document;

/**
 * this class should be used for file send request, can be used by any client.
 *
 */
public abstract class ComStreamServer implements ServerClassInterface {

	protected abstract void recieve(Document inDoc, LoadBuilder lb) throws Exception;

	/**
	 * @see com.sydalia.shared.util.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.util.communication.ServerClassDataInterface)
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws Exception {
		Document inDoc = data.getXml();

		// The subclass writes its reply through lb onto the data's output stream.
		LoadBuilder lb = new LoadBuilder(data.getOutputStream());

		recieve(inDoc, lb);
		// Flushed only after recieve returns; if it throws, buffered output is not flushed.
		lb.flushStream();
	}
}
