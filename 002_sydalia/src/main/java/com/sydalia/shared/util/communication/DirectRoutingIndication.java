/*
 * Tells one server's listener, reached by full name and port, to create or delete its indication
 * that disables direct routing. Both public methods build and send the same one-element request
 * and differ only in its flag.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.services.RequestDisableDirectRout;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Creates or deletes, on a server's listener, the indication that disables direct routing from it.
 */
public class DirectRoutingIndication
{
	private String m_serverFullName;

	private int m_port;

	public DirectRoutingIndication(String serverFullName, int port)
	{
		m_serverFullName = serverFullName;
		m_port = port;
	}

	public void createIndication() throws PssInternalException
	{
		send(true);
	}

	public void deleteIndication() throws PssInternalException
	{
		send(false);
	}

	private void send(boolean disable) throws PssInternalException
	{
		Element root = new Element("root");
		// The request holds a single element whose text is "true" to create the indication and
		// "false" to delete it.
		root.addContent(new Element(RequestDisableDirectRout.DISABLE).setText(Boolean.toString(disable)));
		ClientRequestor requestor = new ClientRequestor(RequestDisableDirectRout.SERVICE_ID, m_serverFullName, m_port);
		requestor.sendAndReceive(new ClientData(new Document(root))).getReturnedXml();
	}
}
