package com.sydalia.infra.main.core.dispatch;

import java.io.Serializable;

/**
 * A request that a proxy hands to the main's dispatcher queue: the proxy to send it to and the
 * message. It travels serialized.
 */
public class RequestDispatcherParameters implements Serializable
{
	/**
	 * Changing this makes instances serialized before unreadable; the request message must itself
	 * be serializable.
	 */
	private static final long serialVersionUID = 1L;

	private Integer m_proxyId;
	private ProxyRequestMessage m_requestMessage;

	public Integer getProxyId()
	{
		return m_proxyId;
	}

	public void setProxyId(Integer proxyId)
	{
		m_proxyId = proxyId;
	}

	public ProxyRequestMessage getRrequestMessage()
	{
		return m_requestMessage;
	}

	public void setRequestMessage(ProxyRequestMessage requestMessage)
	{
		m_requestMessage = requestMessage;
	}
}
