package com.sydalia.javaperf.heatseeker.policy;

import java.util.Collection;

/**
 * Contract for a policy run over a collection of class models; the enabled flag is held by the
 * implementation.
 */
public interface IPolicy {
	
	public void setEnabled(boolean val);
	public boolean getEnabled();
	
	public void execute(Collection classMap) throws Exception;
	
	/**
	 * Calculates the minimal overhead for the given class models.
	 */
	public void min_overhead(Collection classMap) throws Exception;
}
