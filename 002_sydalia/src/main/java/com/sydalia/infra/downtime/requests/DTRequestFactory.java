/*
 * Maps a request type string to a new request object and hands it the shared input and output
 * elements plus the user id, so each request is ready before its doWork runs.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestFactory {
	private Element m_input;
	private Element m_output;
	
	public DTRequestFactory(Element input, Element output) {
		m_input = input;
		m_output = output;
	}
	
	/**
	 * Builds the instance first and then calls setData, so any request returned already holds the
	 * input, the output and the user id.
	 */
	public DTRequest getRequest(String type, int userId) throws PssInternalException {
		DTRequest request = getRequestInstance(type);
		request.setData(m_input, m_output, userId);
		return request;
	}
	
	/**
	 * Matching is exact and case-sensitive; any other string, such as "Get-Calendar", ends in an
	 * InfraException that names the type.
	 */
	private DTRequest getRequestInstance(String type) throws PssInternalException {
		DTRequest request;
		
		if(type.equals("get-all-instances")) 
			request = new DTRequestGetInstances();
		else if(type.equals("get-rules-list")) {
			request = new DTRequestGetRules();
		}
		else if(type.equals("get-calendar"))
			request = new DTRequestGetCalendar();
		else if(type.equals("add-new-rule"))
			request = new DTRequestAddNewRule();
		else if(type.equals("delete-rule"))
			request = new DTRequestDeleteRule();
		else if(type.equals("update-rule"))
			request = new DTRequestUpdateRule();
		else
			throw new InfraException(null,"unknown request type(" + type + ")");
		
		return request;
	}
}
