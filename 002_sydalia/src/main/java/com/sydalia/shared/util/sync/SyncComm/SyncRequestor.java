package com.sydalia.shared.util.sync.SyncComm;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.serialize.ClassFactoryHelper;

import org.jdom.Document;

/**
 * Sends a sync message to the handler of the other side and returns its answer; both travel as
 * xml written by ClassFactoryHelper.
 */
public class SyncRequestor {
	private String m_serviceId;
	private String m_alias;
	private boolean m_convert;

	/**
	 * @param convert send the row values as plain strings, for a destination that converts them
	 */
	public SyncRequestor(String serviceId, String alias, boolean convert) {
		m_serviceId = serviceId;
		m_alias = alias;
		m_convert = convert;
	}

	/**
	 * The answer is rebuilt with the classes it was written with. Only the encoding of this
	 * message depends on m_convert.
	 */
	public Object send(Object message) throws PssInternalException {
		// A new requestor is made for every send, so this object keeps no connection between
		// calls.
		ClientRequestor requestor = new ClientRequestor(m_serviceId, m_alias);
		ClientData data = new ClientData(new Document(ClassFactoryHelper.encode(message, m_convert)));
		Document answer = requestor.sendAndReceive(data).getReturnedXml();
		return ClassFactoryHelper.decode(answer.getRootElement(), m_convert);
	}
}
