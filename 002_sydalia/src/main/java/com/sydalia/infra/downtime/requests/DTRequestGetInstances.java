/*
 * Appends the XML list of instances, built for the requesting user, to the output.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTInstances;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestGetInstances extends DTRequest {
	public void doWork() throws PssInternalException {
		Element instances = new DTInstances().toXML(m_userId);
		m_output.addContent(instances);
	}
}
