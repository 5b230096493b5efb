/*
 * Updates a rule by deleting it and then adding the same input as a new rule, both inside a single
 * critical section.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.util.exception.PssInternalException;

public class DTRequestUpdateRule extends DTRequestDeleteRule {
	public void doWorkWithMonitor() throws PssInternalException {
		deleteRule();
		
		// add new rule request
		DTRequestAddNewRule add = new DTRequestAddNewRule();
		add.setData(m_input, m_output, m_userId);
		// Calls doWorkWithMonitor directly rather than doWork, so the monitor is not entered a
		// second time.
		add.doWorkWithMonitor(); 
	}				 
}
