package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * One downtime request: reads its input element and adds its answer to its output element.
 */
public abstract class DTRequest {
	protected Element m_input;
	protected Element m_output;
	protected int m_userId;
	
	/**
	 * Must run before doWork, which reads these fields.
	 */
	public void setData(Element input, Element output, int userId) {
		m_input = input;
		m_output = output;
		m_userId = userId;
	}
	
	/**
	 * Adds the request's answer as content of m_output.
	 */
	public abstract void doWork() throws PssInternalException;
}
