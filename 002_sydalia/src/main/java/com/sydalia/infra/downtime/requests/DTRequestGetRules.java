/*
 * Returns the rule list for the requesting user, filtered by instance or technology, as XML
 * appended to the output.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.rule.DTRules;
import com.sydalia.shared.util.exception.PssInternalException;

public class DTRequestGetRules extends DTRequest {
	
	public void doWork() throws PssInternalException {
		DTRules rules = new DTRules(m_userId);
		String instanceId = m_input.getChildText("instance-id");
		String technologyCode = m_input.getChildText("technology-code");
		// The instance id takes precedence over the technology code; with neither, all rules are
		// loaded.
		if(instanceId != null)
			rules.loadByInstance(instanceId);
		else if(technologyCode != null)
			rules.loadByTechnology(technologyCode);
		else
			rules.loadAll();
		
		m_output.addContent(rules.toXML());
	}

}
