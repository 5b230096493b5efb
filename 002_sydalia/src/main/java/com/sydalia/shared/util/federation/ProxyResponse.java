package com.sydalia.shared.util.federation;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Document;

/**
 * The answer of one proxy to a federation request: the xml it returned, or the error that kept
 * it from answering. Unless in stream mode, the answer is read as soon as it arrives.
 */
public class ProxyResponse {
	private Throwable m_error;
	private InputStream m_in;
	private Document m_xml;
	private int m_proxyId;

	public ProxyResponse(Throwable error, InputStream in, int proxyId, boolean streamMode) throws PssInternalException {
		m_error = error;
		m_in = in;
		m_proxyId = proxyId;
		// Outside stream mode the answer is parsed here, so a malformed reply fails the
		// constructor rather than a later read.
		if (error == null && !streamMode) {
			getResponseAsXml();
		}
	}

	public int getProxyId() {
		return m_proxyId;
	}

	/**
	 * @return the error that kept the proxy from answering, or null when it answered
	 */
	public Throwable getError() {
		return m_error;
	}

	/**
	 * @throws InfraException when the proxy did not answer
	 */
	public synchronized Document getResponseAsXml() throws PssInternalException {
		// Each call throws a new InfraException around the same error.
		if (m_error != null) {
			throw new InfraException(m_error, "no response from proxy " + m_proxyId);
		}
		// The stream is parsed only once. The method is synchronized, so threads asking together
		// all get the one kept document.
		if (m_xml == null) {
			m_xml = new XmlBuilder(m_in).getDocument();
		}
		return m_xml;
	}
}
