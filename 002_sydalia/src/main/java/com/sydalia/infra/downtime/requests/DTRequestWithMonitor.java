/*
 * Runs the subclass's work between DTMonitor.enterCritical and leaveCritical, so rule-changing
 * requests do not overlap.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTMonitor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class DTRequestWithMonitor extends DTRequest {
	public final void doWork() throws PssInternalException {
		DTMonitor.enterCritical();
		
		try {
			doWorkWithMonitor(); 
			DTMonitor.leaveCritical();
		}
		catch(Throwable e) {
			DTMonitor.leaveCritical();
			throw new InfraException(e,"error in request");
		}
	}
	
	public abstract void doWorkWithMonitor() throws PssInternalException; 
		 
}
