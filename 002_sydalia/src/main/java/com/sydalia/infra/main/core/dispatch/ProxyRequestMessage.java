/*
 * Wraps one request for a proxy together with its ClientRequestorParameters, as a serializable
 * unit that can be queued and written to a backup file. The message is either a JAXB message
 * object or a JDOM Document, and m_isJaxbMessage records which one so that toString can cast it
 * correctly. The public constructors choose the flag from their parameter type. The constructors
 * that take codes build parameters with the default timeout.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.MessageObjectInterface;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.Serializable;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;

public class ProxyRequestMessage implements Serializable{
	
	private static final long serialVersionUID = 4670932082686392301L;

	private Object m_message;
	private ClientRequestorParameters m_clientRequestorParameters;
	/**
	 * True means m_message is a MessageObjectInterface and false means it is a Document. Callers
	 * of getMessage must check this flag before casting.
	 */
	private boolean m_isJaxbMessage = true;
	
	
	public ProxyRequestMessage(
			ClientRequestorParameters requestorParameters, 
			MessageObjectInterface message){
		this(requestorParameters, message, true);
	}
	
	public ProxyRequestMessage(
			ClientRequestorParameters requestorParameters, 
			Document message){
		this(requestorParameters, message, false);
	}

	/**
	 * Private so that the flag can only be set together with a message of the matching type.
	 */
	private ProxyRequestMessage(
			ClientRequestorParameters requestorParameters, 
			Object message,
			boolean isJaxbMessage){
		m_message = message;
		m_clientRequestorParameters = requestorParameters;
		m_isJaxbMessage = isJaxbMessage;
	}
	
	public ProxyRequestMessage(String messageCode, ProductCode productCode, InstallationCode installationCode, MessageObjectInterface message){
		this (
			new ClientRequestorParameters(
				messageCode, 
				productCode,
				installationCode), 
			message
		);
	}
	public ProxyRequestMessage(String messageCode, ProductCode productCode, InstallationCode installationCode, Document message){
		this (
			new ClientRequestorParameters(
				messageCode, 
				productCode,
				installationCode), 
			message
		);
	}
	
	public ClientRequestorParameters getClientRequestorParameters() {
		return m_clientRequestorParameters;
	}
	
	public Object getMessage() {
		return m_message;
	}
	
	public boolean isJaxbMessage() {
		return m_isJaxbMessage;
	}
	
	/**
	 * JAXB messages are marshalled to a JDOM result before printing. A marshalling failure yields
	 * a short text holding the error instead of throwing.
	 */
	public String toString(){
		if (isJaxbMessage()){
			JDOMResult result = new JDOMResult();
			try {
				JaxbContext.getInstance().marshal((MessageObjectInterface)getMessage(), result);
			} catch (PssInternalException e) {
				return new StringBuffer()
					.append("Message could not be printed: ")
					.append(e.getMessage())
					.toString();
			}
			return new XMLOutputter().outputString(result.getDocument());
		}
		return new XMLOutputter().outputString((Document)getMessage());
	}
}
